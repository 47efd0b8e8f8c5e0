/*
 * Walks the campaign from the main menu through the mode screen (5), level select (13), level 1's
 * help (7) and card selection into play. Keys go through Game.tap, which holds each key for two
 * frames, and state is forced with Game.set and read with Game.num. Each test starts on the screen
 * the previous one leaves: b in card selection, and c and d on the level 1 lawn, so the
 * name-ascending order is required.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Picking a campaign level, choosing cards, and placing and removing units on level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignIT {

	@Test
	public void a_levelSelectStaysWithinTheUnlockedLevelsAndLevelOneShowsHelpFirst() throws Exception {
		Game.toMainMenu();
		// With three levels unlocked, the level list has both an upper and a lower bound to press
		// against.
		Game.set("unlockedLevel", Integer.valueOf(3));
		Game.menu(0);
		assertEquals(5, Game.screen());
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
		Game.menu(0);
		Game.tap(Game.FIRE);
		assertEquals(13, Game.screen());
		// The list opens on the highest unlocked level, 3, and UP cannot go past it.
		assertEquals(3, Game.num("selectedLevel"));
		Game.tap(Game.UP);
		assertEquals(3, Game.num("selectedLevel"));
		// Three DOWNs from 3 stop at the floor: 3 → 2 → 1 → 1.
		for (int i = 0; i < 3; i++)
			Game.tap(Game.DOWN);
		assertEquals(1, Game.num("selectedLevel"));
		Game.tap(Game.UP);
		assertEquals(2, Game.num("selectedLevel"));
		Game.tap(Game.DOWN);
		// Back on level 1, whose pick shows help first; RIGHT_SOFT leaves help for card selection
		// (screen 0, phase 0).
		Game.tap(Game.LEFT_SOFT);
		assertEquals(7, Game.screen());
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(0, Game.screen());
		assertEquals(1, Game.num("level"));
		assertEquals(0, Game.num("phase"));
	}

	@Test
	public void b_cardSelectionTakesUnlockedCardsIntoPackedSlotsAndStarts() throws Exception {
		((boolean[]) Game.get("plantUnlocked"))[1] = true;
		int[] slots = (int[]) Game.get("plantSlots");
		// Keys are sent only after the card panel has slid to y 0.
		Game.waitFor("panelY", 0);
		assertEquals(0, Game.num("panelY"));
		Game.tap(Game.LEFT_SOFT);
		assertEquals("no card chosen", 0, Game.num("phase"));
		// LEFT from index 0 wraps to 14, the last card, which is still locked.
		Game.tap(Game.LEFT);
		assertEquals(14, Game.num("cursorIndex"));
		Game.tap(Game.FIRE);
		assertEquals("locked card", 0, slots[0]);
		Game.tap(Game.DOWN);
		assertEquals(0, Game.num("cursorIndex"));
		Game.tap(Game.FIRE);
		// Slots hold card index + 1 and stay packed: after picking index 0 and then index 1, the
		// slots read 1, 2; dropping index 0 shifts index 1 down, giving 2, 0.
		Game.tap(Game.RIGHT);
		Game.tap(Game.FIRE);
		assertEquals(2, slots[1]);
		Game.tap(Game.LEFT);
		Game.tap(Game.FIRE);
		assertEquals(2, slots[0]);
		assertEquals(0, slots[1]);
		// RIGHT_SOFT backs out of card selection to the mode screen.
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(5, Game.screen());

		// FIRE twice goes back through the mode screen and the level list to level 1, RIGHT_SOFT
		// leaves help, FIRE picks a card and LEFT_SOFT starts the battle.
		Game.tap(Game.FIRE);
		Game.tap(Game.FIRE);
		Game.tap(Game.RIGHT_SOFT);
		Game.tap(Game.FIRE);
		Game.tap(Game.LEFT_SOFT);
		// Phase rises through earlier values before reaching 3, play.
		assertTrue(Game.num("phase") > 0);
		Game.waitFor("phase", 3);
		assertEquals(3, Game.num("phase"));
	}

	@Test
	public void c_unitsArePlacedPaidForAndRemovedAndBambooGrows() throws Exception {
		Game.tap(Game.UP);
		assertEquals("level 1 keeps the middle row", 2, Game.num("cursorRow"));
		// Six RIGHTs reach column 6, far enough that the lawn scrolls to a negative offset.
		for (int i = 0; i < 6; i++)
			Game.tap(Game.RIGHT);
		assertEquals(6, Game.num("cursorCol"));
		assertTrue("the lawn scrolls", Game.num("mapOffsetX") < 0);
		// With 150 bamboo, the first FIRE opens placing mode and the second places slot 0's card
		// for 100 (150 → 50), starting a cooldown longer than 150 frames.
		Game.set("sunCount", Integer.valueOf(150));
		Game.tap(Game.FIRE);
		assertEquals(1, Game.num("placingMode"));
		Game.tap(Game.FIRE);
		assertNotNull(Game.unit(2, 6));
		assertEquals(0, Game.num("placingMode"));
		assertEquals(50, Game.num("sunCount"));
		assertTrue(((int[]) Game.get("plantCooldownLeft"))[0] > 150);

		// FIRE on an occupied cell opens the tray on slot 9, the remove card, and the next FIRE
		// removes the unit.
		Game.tap(Game.FIRE);
		assertEquals("an occupied cell opens on the remove card", 9, Game.num("selectSlot"));
		Game.tap(Game.FIRE);
		assertNull(Game.unit(2, 6));

		// FIRE reopens placing mode and RIGHT_SOFT cancels it.
		Game.tap(Game.FIRE);
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(0, Game.num("placingMode"));

		// Moving the clock to 399 and letting three frames pass grants 25 bamboo: 50 → 75.
		Game.set("elapsedTicks", Long.valueOf(399));
		Game.frames(3);
		assertEquals(75, Game.num("sunCount"));
	}

	@Test
	public void d_placementIsRefusedForTooLittleBambooACooldownOrAnOccupiedCell() throws Exception {
		// The array is the game's own, so writing 0 into it ends card 1's cooldown at once.
		int[] cooldown = (int[]) Game.get("plantCooldownLeft");
		cooldown[0] = 0;
		// 99 is one short of the cost of 100 seen in c, so the second FIRE places nothing and
		// placing mode stays open.
		Game.set("sunCount", Integer.valueOf(99));
		Game.tap(Game.FIRE);
		Game.tap(Game.FIRE);
		assertNull("too little bamboo", Game.unit(2, 6));
		assertEquals(1, Game.num("placingMode"));

		// With 300 bamboo, the next FIRE places through the still-open placing mode, leaving 200.
		Game.set("sunCount", Integer.valueOf(300));
		Game.tap(Game.FIRE);
		Object unit = Game.unit(2, 6);
		assertNotNull(unit);
		// The card is now cooling down, so nothing is placed at column 7; RIGHT_SOFT cancels.
		Game.tap(Game.RIGHT);
		Game.tap(Game.FIRE);
		Game.tap(Game.FIRE);
		assertNull("cooling down", Game.unit(2, 7));
		Game.tap(Game.RIGHT_SOFT);

		// With the cooldown cleared, LEFT returns to occupied column 6, FIRE opens the tray on
		// slot 9 and RIGHT wraps it to slot 0; the placement is refused, keeping the same unit and
		// 200 bamboo.
		cooldown[0] = 0;
		Game.tap(Game.LEFT);
		Game.tap(Game.FIRE);
		Game.tap(Game.RIGHT);
		assertEquals(0, Game.num("selectSlot"));
		Game.tap(Game.FIRE);
		assertSame("occupied", unit, Game.unit(2, 6));
		assertEquals(200, Game.num("sunCount"));
	}
}
