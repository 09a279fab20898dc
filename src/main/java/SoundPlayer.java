import java.io.InputStream;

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
    private Player messageSound = createPlayer(Main.colorSetA.newSound);
    private Player alertSound = createPlayer(Main.colorSetA.notifySound);
    private Player sendSound = createPlayer(Main.colorSetA.newSoundAlt);
    private Player typingSound = createPlayer(Main.colorSetA.buzzSound);
    private Player onlineSound = createPlayer(Main.colorSetA.onlineSound);
    private Player offlineSound = createPlayer(Main.colorSetA.offlineSound);
    private Player awaySound = createPlayer(Main.colorSetA.disconnectSound);

    /**
     * Closes and drops the players. Later play calls skip the sound but still vibrate and flash.
     */
    public final void release()
    {
        Player[] all = { messageSound, alertSound, sendSound, typingSound, onlineSound, offlineSound, awaySound };
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] != null) all[i].close();
        }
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
        playPlayer(messageSound, Main.colorSetA.level3,
            Main.colorSetB.level3, Main.colorSetC.level3);
    }

    public final void playAlert()
    {
        playPlayer(alertSound, Main.colorSetA.level5,
            Main.colorSetB.level5, Main.colorSetC.level5);
    }

    public final void playSend()
    {
        playPlayer(sendSound, Main.colorSetA.level4,
            Main.colorSetB.level4, Main.colorSetC.level4);
    }

    public final void playTyping()
    {
        playPlayer(typingSound, Main.colorSetA.level2,
            Main.colorSetB.level2, Main.colorSetC.level2);
    }

    public final void playOnline()
    {
        playPlayer(onlineSound, Main.colorSetA.level0,
            Main.colorSetB.level0, Main.colorSetC.level0);
    }

    public final void playOffline()
    {
        playPlayer(offlineSound, Main.colorSetA.level1,
            Main.colorSetB.level1, Main.colorSetC.level1);
    }

    public final void playAway()
    {
        playPlayer(awaySound, Main.colorSetA.level6,
            Main.colorSetB.level6, Main.colorSetC.level6);
    }

    // Plays the sound, then vibrates and flashes the backlight as configured
    private void playPlayer(Player player, int volume, int ms, int flash)
    {
        if(player != null)
        {
            // A volume of 0 means silent for this event even when sound is enabled.
            if(Main.showStatusText && volume > 0)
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
        if(Main.showAvatars && ms > 0)
        {
            Main.display.vibrate(ms);
        }
        if(Main.logChats && flash > 0 && !Main.backlightOn)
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
        InputStream in = null;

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
                in = getClass().getResourceAsStream(fileName), type);
            realized.realize();
        }
        catch(Exception ex)
        {
            // a player that does not realize is closed and left null, and its stream closed
            if (realized != null) realized.close();
            realized = null;
            try
            {
                if (in != null) in.close();
            }
            catch(Exception e)
            {
            }
            CommonUtils.log(
                new StringBuffer("Error ").append(
                    toString()).append(
                    ", LoadPlayer:").append(fileName).toString());
        }
        return realized;
    }
}
