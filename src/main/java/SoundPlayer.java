import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one Player per event, created and realized when this object is constructed. A file that
 * fails to load leaves its player null; that event then only vibrates or flashes.
 */
public final class SoundPlayer
{
    private Player messageSound = createPlayer(Main.soundSettings.messageFile);
    private Player alertSound = createPlayer(Main.soundSettings.alertFile);
    private Player sendSound = createPlayer(Main.soundSettings.sendFile);
    private Player typingSound = createPlayer(Main.soundSettings.typingFile);
    private Player onlineSound = createPlayer(Main.soundSettings.onlineFile);
    private Player offlineSound = createPlayer(Main.soundSettings.offlineFile);
    private Player awaySound = createPlayer(Main.soundSettings.awayFile);

    /**
     * Drops the players only. Later play calls skip the sound but still vibrate and flash.
     */
    public final void release()
    {
        messageSound = null;
        alertSound = null;
        sendSound = null;
        typingSound = null;
        onlineSound = null;
        offlineSound = null;
        awaySound = null;
    }

    public final void playMessage()
    {
        playPlayer(messageSound, Main.soundSettings.messageLevel,
            Main.vibrateSettings.messageLevel, Main.flashSettings.messageLevel);
    }

    public final void playAlert()
    {
        playPlayer(alertSound, Main.soundSettings.alertLevel,
            Main.vibrateSettings.alertLevel, Main.flashSettings.alertLevel);
    }

    public final void playSend()
    {
        playPlayer(sendSound, Main.soundSettings.sendLevel,
            Main.vibrateSettings.sendLevel, Main.flashSettings.sendLevel);
    }

    public final void playTyping()
    {
        playPlayer(typingSound, Main.soundSettings.typingLevel,
            Main.vibrateSettings.typingLevel, Main.flashSettings.typingLevel);
    }

    public final void playOnline()
    {
        playPlayer(onlineSound, Main.soundSettings.onlineLevel,
            Main.vibrateSettings.onlineLevel, Main.flashSettings.onlineLevel);
    }

    public final void playOffline()
    {
        playPlayer(offlineSound, Main.soundSettings.offlineLevel,
            Main.vibrateSettings.offlineLevel, Main.flashSettings.offlineLevel);
    }

    public final void playAway()
    {
        playPlayer(awaySound, Main.soundSettings.awayLevel,
            Main.vibrateSettings.awayLevel, Main.flashSettings.awayLevel);
    }

    // Plays the sound, then vibrates and flashes the backlight as configured
    private void playPlayer(Player player, int volume, int ms, int flash)
    {
        if(player != null)
        {
            // A volume of 0 means silent for this event even when sound is enabled.
            if(Main.soundEnabled && volume > 0)
            {
                try
                {
                    // MMAPI accepts the short control name and assumes the
                    // javax.microedition.media.control package.
                    Control vc = ((Controllable)player).getControl("VolumeControl");

                    if(vc != null)
                    {
                        try
                        {
                            VolumeControl vc2 =
                                (VolumeControl)vc;
                            if((vc2 != null))
                            {
                                vc2.setLevel(volume);
                            }
                        }
                        catch(Exception ex)
                        {
                            CommonUtils.log(
                                new StringBuffer("Error ").append(
                                    toString()).append(
                                    ", PlaySound:Volume not found").toString());
                        }
                    }
                    // Without a volume control the sound still plays at the player's current
                    // level.
                    player.start();
                }
                catch(Exception ex)
                {
                    CommonUtils.log(
                        new StringBuffer("Error ").append(
                            toString()).append(
                            ", PlaySound:").append(player).toString());
                }
            }
        }
        // Vibration and flash run even when the player is null or sound is off. Both values are
        // durations in milliseconds.
        if(Main.vibrateEnabled && ms > 0)
        {
            Main.display.vibrate(ms);
        }
        if(Main.flashEnabled && flash > 0 && !Main.suppressFlash)
        {
            Main.display.flashBacklight(flash);
        }
    }

    /**
     * Returns null when loading or realizing fails. An unrecognised extension passes a null
     * content type, which leaves the type for Manager to work out.
     */
    private Player createPlayer(String fileName)
    {
        // Compared with a leading dot, so "ring.MID" becomes ".mid".
        String ext = CommonUtils.extensionOf(fileName).toLowerCase();
        String type = null;
        Player realized = null;

        if(ext.equals(".mid"))
        {
            type = "audio/midi";
        }
        else if(ext.equals(".wav"))
        {
            type = "audio/x-wav";
        }
        else if(ext.equals(".jts"))
        {
            type = "audio/x-tone-seq";
        }
        try
        {
            realized = Manager.createPlayer(
                getClass().getResourceAsStream(fileName), type);
            realized.realize();
        }
        catch(Exception ex)
        {
            CommonUtils.log(
                new StringBuffer("Error ").append(
                    toString()).append(
                    ", LoadPlayer:").append(fileName).toString());
        }
        return realized;
    }
}
