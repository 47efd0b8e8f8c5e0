/*
 * Drives level 1 and level 2 battles through the Game helper, which starts one emulated game per
 * JVM and reads and forces walker, unit and canvas fields by name. Frame waits stand in for a
 * clock. The name-ascending order is needed because b starts from the battle that a leaves
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1, where walkers and units share the middle lane. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleIT {

	@Test
	public void a_walkersSpawnWalkAreShotAndDieAndAttackUnitsUntilTheyDie() throws Exception {
		Game.toMainMenu();
		Game.battle(1);
		// Level 1 spawns every 600 frames; Game.spawn forces the next spawn by setting spawnTimer
		// to spawnInterval - 1.
		assertEquals(600, Game.num("spawnInterval"));
		Object walker = Game.spawn();
		// The level field counts kinds from 0, so kind 1 reads 0 and kind 8 reads 7.
		assertEquals("kind 1 in level 1", 0, Game.num(walker, "level"));
		int x = Game.num(walker, "pixelX");
		Game.frames(6);
		assertTrue("walks left", Game.num(walker, "pixelX") < x);

		// Enough bamboo for the first card, placed at column 4 of row 2, with the walker cut to 2
		// health so a few shots kill it.
		Game.set("sunCount", Integer.valueOf(100));
		Game.place(4, 0);
		Game.set(walker, "health", Integer.valueOf(2));
		for (int i = 0; i < 200 && Game.walkers(2).contains(walker); i++)
			Game.frames(1);
		assertEquals("shot dead and removed", 0, Game.walkers(2).size());

		walker = Game.spawn();
		Game.set(walker, "health", Integer.valueOf(100));
		// Health 100 keeps the walker alive while it stands at the unit, and x 225 puts it close
		// enough to start attacking (state 2) within three frames.
		Game.set(walker, "pixelX", Integer.valueOf(225));
		Game.frames(3);
		assertEquals("attacks", 2, Game.num(walker, "state"));
		for (int i = 0; i < 200 && Game.unit(2, 4) != null; i++)
			Game.frames(1);
		assertNull("the unit dies", Game.unit(2, 4));
		// Once the unit is gone, 15 frames let the walker go back to walking (state 1).
		Game.frames(15);
		assertEquals("walks on", 1, Game.num(walker, "state"));
	}

	@Test
	public void b_timedWavesShowTheWarningAndSpawnTheirList() throws Exception {
		// LEFT_SOFT opens the in-game menu, four DOWNs reach its fifth row, FIRE picks it and
		// LEFT_SOFT answers the prompt, which lands on the main menu (screen 3).
		Game.tap(Game.LEFT_SOFT);
		for (int i = 0; i < 4; i++)
			Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		Game.tap(Game.LEFT_SOFT);
		assertEquals(3, Game.screen());
		Game.set("unlockedLevel", Integer.valueOf(2));
		Game.battle(2);
		// The clock is set just short of level 2's first timed wave, so the warning banner shows
		// within three frames.
		Game.set("elapsedTicks", Long.valueOf(3599));
		Game.frames(3);
		assertTrue("warning banner", Game.num("warningTimer") > 0);
		int walkers = 0;
		// Polls for up to 60 frames and stops in the first frame that has any walker of level 7 in
		// the five lanes; exactly one must be there then.
		for (int i = 0; i < 60 && walkers == 0; i++) {
			Game.frames(1);
			for (int row = 0; row < 5; row++)
				for (Object walker : Game.walkers(row))
					if (Game.num(walker, "level") == 7)
						walkers++;
		}
		assertEquals("the wave's first walker, kind 8", 1, walkers);
	}
}
