import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1, where walkers and units share the middle lane. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleIT {

	static Vector<?> lane(String lanes, int row) throws Exception {
		return ((Vector<?>[]) Game.get(lanes))[row];
	}

	/** Lets the next automatic spawn come at once and returns the new walker, in any lane. */
	static Object spawn() throws Exception {
		Vector<Object> walkers = new Vector<Object>();
		for (int row = 0; row < 5; row++)
			walkers.addAll(lane("zombieLanes", row));
		Game.set("spawnTimer", Integer.valueOf(Game.num("spawnInterval") - 1));
		for (int i = 0; i < 20; i++) {
			Game.frames(1);
			for (int row = 0; row < 5; row++)
				for (Object walker : lane("zombieLanes", row))
					if (!walkers.contains(walker))
						return walker;
		}
		return null;
	}

	/** Moves the lawn cursor to a column and places the card of a tray slot there. */
	static void place(int col, int slot) throws Exception {
		for (int i = 0; i < 9 && Game.num("cursorCol") != col; i++)
			Game.tap(Game.num("cursorCol") < col ? Game.RIGHT : Game.LEFT);
		Game.tap(Game.FIRE);
		for (int i = 0; i < slot; i++)
			Game.tap(Game.RIGHT);
		Game.tap(Game.FIRE);
	}

	static Object unit(int col) throws Exception {
		return ((Object[][]) Game.get("plantGrid"))[2][col];
	}

	@Test
	public void a_walkersSpawnWalkAreShotAndDieAndAttackUnitsUntilTheyDie() throws Exception {
		Game.toMainMenu();
		Game.battle(1);
		assertEquals(600, Game.num("spawnInterval"));
		Object walker = spawn();
		assertEquals("kind 1 in level 1", 0, Game.num(walker, "level"));
		int x = Game.num(walker, "pixelX");
		Game.frames(6);
		assertTrue("walks left", Game.num(walker, "pixelX") < x);

		Game.set("sunCount", Integer.valueOf(100));
		place(4, 0);
		Game.set(walker, "maxHealth", Integer.valueOf(2));
		for (int i = 0; i < 200 && lane("zombieLanes", 2).contains(walker); i++)
			Game.frames(1);
		assertEquals("shot dead and removed", 0, lane("zombieLanes", 2).size());

		walker = spawn();
		Game.set(walker, "maxHealth", Integer.valueOf(100));
		Game.set(walker, "pixelX", Integer.valueOf(225));
		Game.frames(3);
		assertEquals("attacks", 2, Game.num(walker, "damage"));
		for (int i = 0; i < 200 && unit(4) != null; i++)
			Game.frames(1);
		assertNull("the unit dies", unit(4));
		Game.frames(15);
		assertEquals("walks on", 1, Game.num(walker, "damage"));
	}

	@Test
	public void b_timedWavesShowTheWarningAndSpawnTheirList() throws Exception {
		Game.tap(Game.LEFT_SOFT);
		for (int i = 0; i < 4; i++)
			Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		Game.tap(Game.LEFT_SOFT);
		assertEquals(3, Game.screen());
		Game.set("unlockedLevel", Integer.valueOf(2));
		Game.battle(2);
		Game.set("elapsedTicks", Long.valueOf(3599));
		Game.frames(3);
		assertTrue("warning banner", Game.num("warningTimer") > 0);
		int walkers = 0;
		for (int i = 0; i < 60 && walkers == 0; i++) {
			Game.frames(1);
			for (int row = 0; row < 5; row++)
				for (Object walker : lane("zombieLanes", row))
					if (Game.num(walker, "level") == 7)
						walkers++;
		}
		assertEquals("the wave's first walker, kind 8", 1, walkers);
	}
}
