/*
 * Stops a media player about five seconds after it reports it has started: the listener callback
 * stores the player and starts a thread, whose run sleeps five seconds and then stops it.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Stops a started player after five seconds.
 * 
 *
 */
public final class ToneStopper implements Runnable, PlayerListener {
	/** Current player */
   private Player player;
   /** Thread for stopping player */
   private Thread stopper;
    
    public final void run() {         
        try {
            /** Timed */
        	Thread.sleep(5000);
            /** Stop */
            if (player != null) {
                // Any exception thrown while sleeping or stopping is swallowed.
                player.stop();
            }
        } catch (Exception e) {}
    }
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Events other than STARTED are ignored; the event string is compared by reference.
        if (event == PlayerListener.STARTED) {
            this.player = player;
            this.stopper = new Thread(this);
            stopper.start();
        }
    }
}
