/*
 * Wins levels by setting the battle clock to the level's entry in levelDurations and waiting for
 * the win screen (14), then checks the rewards. Winning level 1 gives a card and the next level,
 * levels 12 and 13 give coins instead of cards, and replaying an earlier level keeps the level
 * reached. The @Before step needs the game back on the main menu each time, and c relies on the
 * levels b unlocked, so the name order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinIT {

	@Before
	public void mainMenu() throws Exception {
		Game.toMainMenu();
		assertEquals(3, Game.screen());
	}

	/** Plays a level until its time is up, with every lane empty. */
	private static void win(int level) throws Exception {
		Game.battle(level);
		// levelDurations counts from 0, so level n reads entry n - 1.
		Game.set("elapsedTicks", Long.valueOf(((long[]) Game.get("levelDurations"))[level - 1]));
		Game.waitFor("screen", 14);
	}

	@Test
	public void a_winningLevelOneGrantsTheCardRaisesTheLevelAndPlaysTheNext() throws Exception {
		win(1);
		assertTrue(((boolean[]) Game.get("plantUnlocked"))[1]);
		assertEquals(2, Game.num("unlockedLevel"));
		// LEFT_SOFT on the win screen opens the next level's card selection, while RIGHT_SOFT
		// returns to the main menu.
		Game.tap(Game.LEFT_SOFT);
		assertEquals(0, Game.screen());
		assertEquals(2, Game.num("level"));
		Game.play();
		// 6001 ticks ends level 2, and the win raises the reached level to 3.
		Game.set("elapsedTicks", Long.valueOf(6001));
		Game.waitFor("screen", 14);
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
		assertEquals(3, Game.num("unlockedLevel"));
	}

	@Test
	public void b_levelsTwelveAndThirteenGiveCoinsNotShopCards() throws Exception {
		// Unlocking up to 13 lets both levels be picked from the list.
		Game.set("unlockedLevel", Integer.valueOf(13));
		for (int level = 12; level <= 13; level++) {
			int coins = Game.num("coins");
			win(level);
			// Each win adds 300 coins, and card indices 12 and 13 stay locked.
			assertEquals(coins + 300, Game.num("coins"));
			Game.tap(Game.RIGHT_SOFT);
		}
		boolean[] unlocked = (boolean[]) Game.get("plantUnlocked");
		assertFalse(unlocked[12]);
		assertFalse(unlocked[13]);
	}

	@Test
	public void c_replayingAnEarlierLevelKeepsTheLevelReached() throws Exception {
		int reached = Game.num("unlockedLevel");
		// After b the reached level is above 3.
		assertTrue(reached > 3);
		win(2);
		Game.tap(Game.RIGHT_SOFT);
		Game.menu(0);
		Game.tap(Game.FIRE);
		// The level list opens on the highest level reached, which winning level 2 does not
		// change.
		assertEquals(reached, Game.num("selectedLevel"));
	}
}
