/*
 * Follows the background Player, held in the player field of the canvas's bgMusic object, through
 * the music prompt, the music screen (4) and pausing (12). STARTED means playing, and PREFETCHED
 * means stopped but ready. a expects the music prompt, so it needs a freshly started game, and b
 * plays level 1 from the main menu that a leaves with music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicIT {

	private static int playerState() throws Exception {
		return ((Player) Game.get(Game.get("bgMusic"), "player")).getState();
	}

	@Test
	public void a_musicIsStartedAndStoppedFromThePromptAndTheMusicScreen() throws Exception {
		Game.start();
		// LEFT_SOFT on the prompt turns music on, unlike toMainMenu's RIGHT_SOFT.
		Game.tap(Game.LEFT_SOFT);
		Game.waitFor("screen", 2);
		assertEquals(2, Game.screen());
		assertEquals(Player.STARTED, playerState());
		Game.tap(Game.FIRE);
		// Row 1 opens the music screen; RIGHT_SOFT there stops the music and returns, and
		// LEFT_SOFT starts it again.
		Game.menu(1);
		assertEquals(4, Game.screen());
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
		assertEquals(Player.PREFETCHED, playerState());
		Game.menu(1);
		Game.tap(Game.LEFT_SOFT);
		assertEquals(3, Game.screen());
		assertEquals(Player.STARTED, playerState());
	}

	@Test
	public void b_pauseStopsTheMusicAndAnyKeyResumesBoth() throws Exception {
		Game.battle(1);
		// RIGHT_SOFT in play pauses and stops the player; any key, here DOWN, resumes both.
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(12, Game.screen());
		assertEquals(Player.PREFETCHED, playerState());
		Game.tap(Game.DOWN);
		assertEquals(0, Game.screen());
		assertEquals(Player.STARTED, playerState());

		// The emulator suspends the MIDlet as a phone would: the game goes to its pause screen and
		// stops the music, and startApp leaves it paused until a key is pressed.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		Game.frames(2);
		assertEquals(12, Game.screen());
		assertEquals(Player.PREFETCHED, playerState());
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Game.frames(2);
		assertEquals(12, Game.screen());
		Game.tap(Game.FIRE);
		assertEquals(0, Game.screen());
		assertTrue((Boolean) Game.get("musicPlaying"));
		assertEquals(Player.STARTED, playerState());
	}
}
