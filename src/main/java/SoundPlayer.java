/*
 * Plays MIDI resources through one shared instance, keeping up to three Players in the parallel
 * players and playerNames arrays with the current one in slot 0 and older ones behind it. play
 * throttles requests, reuses a cached Player for the name or creates one from a stream held by
 * getResourceStream, then shifts the slots so that Player sits at the front. playerUpdate sets
 * paused when the front player stops, which lets play restart the same resource. Nothing sounds
 * until setEnabled(true) is called.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener
{
    private static SoundPlayer sInstance = null;


    /**
     * Checked first in play; while false every request is dropped.
     */
    private static boolean enabled = false;
    /**
     * Time of the last accepted play request, used to drop requests that arrive within 100 ms of
     * it.
     */
    private static long lastPlayTime = 0;
    /**
     * True when the front player has stopped, ended, closed or failed, so its resource may be
     * started again.
     */
    private static boolean paused = false;

    /**
     * Slot 0 is the playing resource; higher slots are older cached players, and a null name marks
     * an empty slot.
     */
    private final static String[] playerNames = new String[3];
    private final static Player[] players = new Player[3];

    private static String[] resourceNames = new String[0];
    private static java.io.InputStream[] resourceStreams = new java.io.InputStream[0];

    public int volume = 100; // 0..100
    public boolean active = true;
    public boolean ready = true;
    // false where the device has no vibrator
    public boolean canVibrate = Display.getDisplay(AppMIDlet.instance).vibrate(0);


    private SoundPlayer() {
    }

    public static final SoundPlayer getInstance() {
        if (sInstance == null)
            sInstance = new SoundPlayer();

        return sInstance;
    }

    public final void vibrate(int msTime, int intensity){
         Display.getDisplay(AppMIDlet.instance).vibrate(msTime);
    }

    public static final void setEnabled(boolean enable)
    {
        enabled = enable;
        
    }

    /**
     * Matches by identity with the stored String, not by equals, and empties the slot it takes so
     * play can move the Player to the front.
     */
    private Player takePlayer(String resName)
    {
        int a;
        for (a = 0; a < playerNames.length; a++) {
            if (resName == playerNames[a]) {
                Player ret = players[a];
                playerNames[a] = null;
                players[a] = null;
                return ret;
            }
        }
        return null;
    }

    public final java.io.InputStream getResourceStream(String name) {
        int a;

        for (a = 0; a < resourceNames.length; a++) {
            // Cached by name. Each miss grows both arrays by one entry.
            if (name.equals(resourceNames[a]))
                return resourceStreams[a];
        }
        // Worked case: two cached names give l = 2, so both arrays grow to three and the new
        // stream goes in index 2.
        int l = resourceNames.length;
        String[] names = new String[l+1];
        java.io.InputStream[] streams = new java.io.InputStream[l+1];
        
        System.arraycopy(resourceNames, 0, names, 0, l);
        System.arraycopy(resourceStreams, 0, streams, 0, l);
        
        names[l] = name;
        streams[l] = Runtime.getRuntime().getClass().getResourceAsStream(name);
        resourceNames = names;
        resourceStreams = streams;
        return streams[l];
    }

    /**
     * Returns the name unchanged; play casts it back to String.
     */
    public final Object asObject(String resname) {
        return resname;
    }


    /**
     * Only the front player is stopped; errors are swallowed so play can continue.
     */
    public final void stopPlayer() {
        try {
            if (players[0] != null)
                players[0].stop();
        }
        catch (Exception e) {

        }

    }

    public final void play(Object resname, int repeat) {
        if (!enabled)
            return;

        try {
            long t = System.currentTimeMillis();
            String resName = (String)resname;
            // For example, a request 60 ms after the last accepted one is ignored.
            if ((t-lastPlayTime) < 100) {
                return;
            }
            if ((playerNames[0] != null) && (playerNames[0].compareTo(resName) == 0)) {
                if (!paused)
                    return;
            }
            lastPlayTime = t;

            // Runs even when the same resource will be restarted, so it begins again from time
            // zero.
            stopPlayer();
            
            if (!((playerNames[0] != null) && (playerNames[0].compareTo(resName) == 0))) {
                Player player = takePlayer(resName);
                   if (player == null) {
                    // A new Player needs a free slot, so the oldest entry is closed when the last
                    // slot is occupied.
                    int j = playerNames.length - 1;
                    if (playerNames[j] != null) {
                        players[j].close();
                        playerNames[j] = null;
                        players[j] = null;

                    }
                    player = Manager.createPlayer(getResourceStream(resName + ".mid"), "audio/midi");
                    player.addPlayerListener(this);
                }
                if (playerNames[0] != null) {
                    players[0].deallocate();
                }
                // Finds the first empty slot, which takePlayer or the eviction above guarantees,
                // then shifts every entry before it back by one.
                int b = 0;
                while(playerNames[b] != null)
                    b++;
                for (int a = b; a > 0; a--) {
                    playerNames[a] = playerNames[a - 1];
                    players[a] = players[a-1];
                }
                playerNames[0] = resName;
                players[0] = player;
            }

            paused = false;

            // A positive repeat plays once; zero or less loops 99 times.
            players[0].setLoopCount(repeat > 0 ? 1 : 99);
            players[0].prefetch();
            players[0].setMediaTime(0);
            players[0].start();

            // Volume is set after start; a device without VolumeControl just plays at its default
            // level.
            try {
            ((VolumeControl)((Controllable)players[0]).getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e1) {
           }

        }
        catch (Exception e) {
            // A front player that failed to start can be tried again.
            paused = true;
        }
    }

    public final void playerUpdate(Player p, String s, Object o) {
        // Any of these events from the front player lets its resource be replayed.
        if ((p == players[0]) && ((s == PlayerListener.CLOSED) ||
            (s == PlayerListener.END_OF_MEDIA) ||
            (s == PlayerListener.STOPPED) ||
            (s == PlayerListener.ERROR)))
            paused = true;
    }

}
