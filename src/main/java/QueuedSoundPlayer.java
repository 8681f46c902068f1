/*
 * Plays MIDI sounds one at a time through a shared singleton. getPlayer creates a Player from
 * NAME.mid once and caches it by name. play starts a player at once when nothing is playing;
 * otherwise it keeps the player as pending and stops the current one. playerUpdate runs when a
 * player ends, stops, closes or fails: it frees that player, then starts the pending one or
 * replays the player held in nonLoopingPlayer. Nothing sounds while enabled is false.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class QueuedSoundPlayer implements PlayerListener
{
    private Player current = null;
    private Player pending = null;
    private int pendingLoop;
    public static boolean enabled = false;
    public static Player nonLoopingPlayer = null;

    // singleton
    private static QueuedSoundPlayer instance = null;

    /**
     * Parallel arrays: players[i] was created for names[i].
     */
    private Player[] players = new Player[0];
    private String[] names = new String[0];
    
    public int volume = 100;
    public boolean active = true;
    public boolean paused = false;

   private QueuedSoundPlayer() { }

   public static final QueuedSoundPlayer getInstance()
   {
      if (instance == null) instance = new QueuedSoundPlayer();
      return instance;
   }

    public final void handle(int x, int action)
    {
    }

    public static final void setEnabled(boolean avail)
    {
       enabled = avail;
    }
    
  private Player findPlayer(String name)
  {
     for (int i = 0; i < names.length; i++)
        if (name.compareTo(names[i]) == 0)
           return players[i];

     return null;
  }
  
  private void register(String name, Player player)
  {
     // Grows both arrays by one for each new name; with two players cached, l is 2, the arrays
     // become length 3 and the new pair goes to index 2.
     int l = players.length;
     Player[] newPlayers = new Player[l + 1];
     String[] newNames = new String[l + 1];
     System.arraycopy(players, 0, newPlayers, 0, l);
     System.arraycopy(names, 0, newNames, 0, l);
     players = newPlayers; names = newNames;
     players[l] = player; 
     names[l] = name;
  }
  
    public final Object getPlayer(String name)
    {
        // A failure in createPlayer, such as a missing resource, skips register, so nothing is
        // cached and null is returned.
        try
        {
           Player p = findPlayer(name);

           if (p == null)
           {
              p = Manager.createPlayer(
                     Runtime.getRuntime().getClass().
                         getResourceAsStream(name + ".mid"),
                     "audio/midi");

              // The listener lets playerUpdate start the queued sound once this one finishes.
              p.addPlayerListener(this);

              register(name, p);
           }
           
            return p; 
        }
        catch (Exception e) { }

        return null;
    }

    public final synchronized void play(Object o, int loop)
    {
        if (enabled)
        {
            try
            {
                if (current == null)
                {
                    // Clearing pending matters when playerUpdate calls this with the pending
                    // player, so a later event does not start it again.
                    pending = null;
                    ((Player)o).prefetch();
                    ((Player)o).setLoopCount(1);
                    ((Player)o).setMediaTime(0);

                    try
                    {
                       VolumeControl vol = (VolumeControl)
                          ((Player)o).getControl("VolumeControl");
                       vol.setLevel(volume);	
                    }
                    catch (Exception e) {}
	
                    ((Player)o).start();
                    nonLoopingPlayer = null;
          
                    // The loop count set above is always 1, so a loop of zero or less instead
                    // marks the player for replay by playerUpdate after each END_OF_MEDIA.
                    if (loop <= 0)
                        nonLoopingPlayer = (Player) o;

                    current = (Player)o;		
                }
                else
                {
                    // Only the latest request waits; an earlier pending player is replaced.
                    // Stopping the current player fires the STOPPED event that starts this one.
                    pending = (Player)o;
                    pendingLoop = loop;
                    stop();
                }
            }
            catch (Exception e) { }
        }
    }

    public final void stop()
    {
        if (current != null) try
        {
            current.stop();
            // Clearing nonLoopingPlayer keeps playerUpdate from replaying the sound that was just
            // stopped.
            nonLoopingPlayer = null;
        }
        catch (Exception e) {}
        return;
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (
                event == PlayerListener.CLOSED ||
                event == PlayerListener.END_OF_MEDIA ||
                event == PlayerListener.STOPPED ||
                event == PlayerListener.ERROR
           )
        {
            if (current != null)
            {
                int state = current.getState();

                // Only a player left PREFETCHED is deallocated, which releases what prefetch
                // acquired.
                if (state == Player.PREFETCHED)
                {
                    try
                    {
                        current.deallocate();
                    }
                    catch (Exception e) {}
                }
            }

            current = null;

            // Replay happens only when the marked player reached its end and nothing is pending;
            // otherwise the pending player starts.
            if (nonLoopingPlayer != null && event == PlayerListener.END_OF_MEDIA && pending == null)
                play(nonLoopingPlayer, 0);
            else if (pending != null)
                play(pending, pendingLoop);
        }
    }
}
