/*
 * Plays the event sounds, with vibration and backlight flashes, for seven kinds of event. All the
 * players are loaded once, when the object is built, from the file names in Main.soundSettings.
 * Each play method picks its own level slot in the sound, vibrate and light settings (online 0,
 * offline 1, buzz 2, message 3, conference 4, notify 5, disconnect 6) and hands them to
 * playPlayer. A missing or failed player silences only the sound; vibration and flashing still
 * follow their own settings.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    /**
     * These initializers call createPlayer, so Main.soundSettings must be set before a SoundPlayer
     * is built. A file that cannot be loaded leaves its field null.
     */
    private Player messageSound = createPlayer(Main.soundSettings.messageSound);
    private Player notifySound = createPlayer(Main.soundSettings.notifySound);
    private Player conferenceSound = createPlayer(Main.soundSettings.conferenceSound);
    private Player buzzSound = createPlayer(Main.soundSettings.buzzSound);
    private Player onlineSound = createPlayer(Main.soundSettings.onlineSound);
    private Player offlineSound = createPlayer(Main.soundSettings.offlineSound);
    private Player disconnectSound = createPlayer(Main.soundSettings.disconnectSound);

    /**
     * Closes and drops the players. Later play calls skip the sound but still vibrate and flash.
     */
    public final void release()
    {
        // Every non-null player is closed before its field is cleared.
        Player[] all = { messageSound, notifySound, conferenceSound, buzzSound, onlineSound, offlineSound, disconnectSound };
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] != null) all[i].close();
        }
        messageSound = null;
        notifySound = null;
        conferenceSound = null;
        buzzSound = null;
        onlineSound = null;
        offlineSound = null;
        disconnectSound = null;
    }

    public final void playMessage()
    {
        playPlayer(messageSound, Main.soundSettings.level3,
            Main.vibrateSettings.level3, Main.lightSettings.level3);
    }

    public final void playNotify()
    {
        playPlayer(notifySound, Main.soundSettings.level5,
            Main.vibrateSettings.level5, Main.lightSettings.level5);
    }

    public final void playConference()
    {
        playPlayer(conferenceSound, Main.soundSettings.level4,
            Main.vibrateSettings.level4, Main.lightSettings.level4);
    }

    public final void playBuzz()
    {
        playPlayer(buzzSound, Main.soundSettings.level2,
            Main.vibrateSettings.level2, Main.lightSettings.level2);
    }

    public final void playOnline()
    {
        playPlayer(onlineSound, Main.soundSettings.level0,
            Main.vibrateSettings.level0, Main.lightSettings.level0);
    }

    public final void playOffline()
    {
        playPlayer(offlineSound, Main.soundSettings.level1,
            Main.vibrateSettings.level1, Main.lightSettings.level1);
    }

    public final void playDisconnect()
    {
        playPlayer(disconnectSound, Main.soundSettings.level6,
            Main.vibrateSettings.level6, Main.lightSettings.level6);
    }

    // Plays the sound, then vibrates and flashes the backlight as configured
    private void playPlayer(Player player, int volume, int ms, int flash)
    {
        // Sound needs a player, the global sound switch and a positive volume. Vibration and
        // backlight below are checked separately, even when the player is null.
        if(player != null)
        {
            if(Main.soundEnabled && volume > 0)
            {
                try
                {
                    // The volume is set before each start, so a change in settings takes effect on
                    // the next play. A player without VolumeControl plays at its current level.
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
        // ms is passed straight to Display.vibrate as a duration in milliseconds. 0 skips
        // vibration.
        if(Main.vibrateEnabled && ms > 0)
        {
            Main.display.vibrate(ms);
        }
        // No flash while Main.longBacklight is set.
        if(Main.lightEnabled && flash > 0 && !Main.longBacklight)
        {
            Main.display.flashBacklight(flash);
        }
    }

    private Player createPlayer(String fileName)
    {
        // The MIME type is chosen from the lower-cased extension, compared with a leading dot:
        // ".mid", ".wav" and ".jts". For any other extension, type stays null when passed to
        // Manager.createPlayer.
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
            // Realizing here does the loading up front, so a bad file is caught now and logged
            // instead of failing at play time.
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
