/*
 * Loses battles on purpose by moving a fresh walker to the lawn's left edge and checks what
 * follows. A retry returns to card selection, survival counts kills and saves the best, and a wave
 * cut short leaves nothing behind. Tests share one game and run in name order: b starts on the
 * main menu that a leaves, and c starts on the loss screen that b leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossIT {

	/** Lets a new walker pass the lawn's left edge. */
	private static void lose() throws Exception {
		// At x 86 the walker crosses the edge while the helper waits for the loss screen, 15.
		Game.set(Game.spawn(), "pixelX", Integer.valueOf(86));
		Game.waitFor("screen", 15);
		assertEquals(15, Game.screen());
	}

	@Test
	public void a_aWalkerPassingTheLawnEndsTheBattle() throws Exception {
		Game.toMainMenu();
		Game.battle(1);
		lose();
		// LEFT_SOFT on the loss screen retries the level in card selection (phase 0); RIGHT_SOFT
		// on the second loss returns to the main menu.
		Game.tap(Game.LEFT_SOFT);
		assertEquals(0, Game.screen());
		assertEquals(0, Game.num("phase"));
		Game.play();
		lose();
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
	}

	@Test
	public void b_survivalSpawnsFasterCountsKillsAndSavesTheBest() throws Exception {
		Game.menu(0);
		// The second row of the mode screen is survival, level 31.
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		assertEquals(31, Game.num("level"));
		Game.play();
		// Survival shortens the interval at each spawn: 200 becomes 198.
		Game.set("spawnInterval", Integer.valueOf(200));
		Object walker = Game.spawn();
		assertEquals("below 200 frames in survival only", 198, Game.num("spawnInterval"));
		// A walker at 0 health counts as a kill within ten frames, raising both the kill count and
		// the best to 1.
		Game.set(walker, "health", Integer.valueOf(0));
		Game.frames(10);
		assertEquals(1, Game.num("killCount"));
		assertEquals(1, Game.num("bestKills"));
		lose();
		byte[] saved = Game.saved();
		// The best is saved as a big-endian int at byte 24 of the record.
		assertEquals(Game.num("bestKills"), ByteBuffer.wrap(saved).getInt(24));
	}

	@Test
	public void c_aWaveCutShortByALossDoesNotSpawnInTheNextBattle() throws Exception {
		Game.tap(Game.RIGHT_SOFT);
		Game.set("unlockedLevel", Integer.valueOf(2));
		Game.battle(2);
		// The clock is set just before level 2's first wave, and the wait until waveIndex is 1
		// makes the loss cut the wave short.
		Game.set("elapsedTicks", Long.valueOf(3599));
		Game.waitFor("waveIndex", 1);
		assertEquals(1, Game.num("waveIndex"));
		lose();
		Game.tap(Game.LEFT_SOFT);
		// After the retry, five frames pass with all five lanes empty.
		Game.play();
		Game.frames(5);
		for (int row = 0; row < 5; row++)
			assertEquals(0, Game.walkers(row).size());
	}
}
