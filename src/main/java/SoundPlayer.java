/*
 * Wraps one media Player loaded from a class-path resource, and plays it once or in a loop, either
 * directly or from its own thread, then rewinds and releases it. The constructor loads the player,
 * and every other method first checks for a null player, so a resource that failed to load turns
 * all later calls into no-ops.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer extends Thread {
    public Player player;
    public boolean repeat = false;
	public boolean enabled = true;

	public SoundPlayer(String file, String type) {
        player = loadPlayer(file, type);
    }

    // Returns null when the resource cannot be loaded as media
    public Player loadPlayer(String file, String type) {
        Player player = null;

        try {
            player = Manager.createPlayer("0".getClass().getResourceAsStream(
                            file), type);
            player.realize();
            player.setLoopCount(-1);
            player.prefetch();
        } catch (MediaException me) {
        } catch (IOException ex) {
        }
        return player;

    }

    public void play(boolean repeat) {

        if (player == null) {
            return;
        }

        try {
            if (player.getState() == Player.STARTED) {

                player.stop();
            }
            // A loop count of -1 repeats forever and 1 plays once; the player is stopped first
            // because the loop count cannot be set while it is started.
            player.setLoopCount(repeat ? -1 : 1);
            player.start();
        } catch (MediaException me) {
            me.printStackTrace();
        }

    }

    /**
     * Uses the repeat field, so set it before calling start().
     */
    public void run() {
        play(repeat);
    }

    public void rewind() {
        try {
            if (player == null) {
            	
            	return;
            }
            player.stop();
            player.setMediaTime(0);
        } catch (MediaException me) {
        }
    }

    public void release() {
        if (player == null) {
            return;
        }
        player.deallocate();
        player.close();
    }
}
