/*
 * Loads a MIDI resource into a Player that loops without end and logs the player's events to
 * standard output. The constructor registers itself as listener, then realizes and prefetches the
 * player, but never starts it. On any failure player stays null, so callers must check it first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Wrapper around a looping MIDI player that logs the events it receives
 * in playerUpdate().
 */
public class MidiPlayer implements PlayerListener {

	Player player;

	// wrapper constructor that prepares the player, ready to receive data
	public MidiPlayer(String Fname) {

		InputStream inputStream = this.getClass().getResourceAsStream(Fname);
		// A missing resource ends construction here, with player left null.
		if (inputStream == null) {
			System.out.println("Error happens: InputStream not found " + Fname);
			return;
		}

		try {

			player = Manager.createPlayer(inputStream, "audio/midi");
			if (player == null) {
				System.out.println("Error handler happens: InputStream "+Fname);
			} else {
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				// A loop count of -1 makes the media restart at its end indefinitely.
				player.setLoopCount(-1);
				System.out.println("Realized Player: " + Fname);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(ex);
		} catch (MediaException me) {
			me.printStackTrace();
			System.out.println(me);
		}

		if (player != null)
			player.getControl("VolumeControl");
	}

	public final void playerUpdate(Player player, java.lang.String event,
			java.lang.Object eventData) {
		// Only these six events print a line; any other event is ignored.
		if (event == PlayerListener.STARTED) {
			System.out.println("MySound Player STARTED");
		} else if (event == PlayerListener.CLOSED) {
			System.out.println("MySound Player CLOSED");
		} else if (event == PlayerListener.END_OF_MEDIA) {
			System.out.println("MySound Player END_OF_MEDIA");
		} else if (event == PlayerListener.ERROR) {
			System.out.println("MySound Player ERROR");
		} else if (event == PlayerListener.VOLUME_CHANGED) {
			System.out.println("MySound Player VOLUME_CHANGED");
		} else if (event == PlayerListener.DURATION_UPDATED) {
			System.out.println("MySound Player DURATION_UPDATED");
		}
	}
}
