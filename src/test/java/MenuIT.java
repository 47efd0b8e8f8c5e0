/*
 * Checks the in-game menu (8), help (7), gallery (17), shop (18) and quit (11) screens, reading
 * the text pages that TextUtil keeps in static fields and the record from Game.saved. TextUtil is
 * reached through Game.type because the game's classes load in the emulator's class loader. Each
 * test starts where the one before left the game, and f ends the MIDlet, so the name-ascending
 * order is required.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {

	/**
	 * The open screen's text split into pages of lines; it is null once that screen closes.
	 */
	private static String[][] pages() throws Exception {
		return (String[][]) Game.get(Game.type("TextUtil"), "pages");
	}

	private static int page() throws Exception {
		return Game.num(Game.type("TextUtil"), "pageIndex");
	}

	/** Picks a row of the in-game menu (8). */
	private static void pick(int row) throws Exception {
		// Presses at most five DOWNs and reads the row back after each tap.
		for (int i = 0; i < 5 && Game.num("settingsIndex") != row; i++)
			Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
	}

	@Test
	public void a_inGameMenuReachesItsScreensAndComesBack() throws Exception {
		Game.toMainMenu();
		Game.battle(1);
		// LEFT_SOFT in play opens the menu, and UP from the first row lands on row 4.
		Game.tap(Game.LEFT_SOFT);
		assertEquals(8, Game.screen());
		Game.tap(Game.UP);
		assertEquals(4, Game.num("settingsIndex"));
		// Row 0 resumes the battle, and LEFT_SOFT reopens the menu.
		pick(0);
		assertEquals(0, Game.screen());
		Game.tap(Game.LEFT_SOFT);
		// Rows 1 to 4 open these screens in turn, and each closes with RIGHT_SOFT back to screen
		// 8.
		int[] screens = {4, 17, 7, 16};
		for (int row = 1; row <= 4; row++) {
			pick(row);
			assertEquals(screens[row - 1], Game.screen());
			Game.tap(Game.RIGHT_SOFT);
			assertEquals(8, Game.screen());
		}
		// The cursor is still on row 4, whose FIRE and LEFT_SOFT leave the battle for the main
		// menu.
		Game.tap(Game.FIRE);
		Game.tap(Game.LEFT_SOFT);
		assertEquals(3, Game.screen());
	}

	@Test
	public void b_helpTurnsItsPagesAndReturns() throws Exception {
		Game.menu(4);
		assertEquals(7, Game.screen());
		// Help has two pages: DOWN turns to page 1, FIRE on the last page stays there, and UP
		// turns back.
		Game.tap(Game.DOWN);
		assertEquals(1, page());
		Game.tap(Game.FIRE);
		assertEquals("the last page", 1, page());
		Game.tap(Game.UP);
		assertEquals(0, page());
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
		assertNull(pages());
	}

	/** Full pages of (320 - 50) / line height lines, none wider than 220 px, from its first line to its last. */
	@Test
	public void c_helpTextIsSplitIntoFullPagesOfLinesThatFit() throws Exception {
		Game.menu(4);
		String[][] pages = pages();
		Font font = (Font) Game.get(Game.type("Fonts"), "font");
		// Lines per page are 270 px (320 less 50) divided by the font height; a 15 px font gives
		// 18.
		int lines = 270 / font.getHeight();
		assertTrue(pages.length > 1);
		assertEquals("关于：", pages[0][0]);
		for (int p = 0; p < pages.length; p++) {
			// Every page but the last is exactly full, and the last may be shorter.
			assertTrue(p == pages.length - 1 ? pages[p].length <= lines : pages[p].length == lines);
			for (String line : pages[p])
				assertTrue(line, font.stringWidth(line) <= 220);
		}
		String[] last = pages[pages.length - 1];
		// The last line ends with the help text's final sentence, so no text is dropped.
		assertTrue(last[last.length - 1].endsWith("点击屏幕右下角暂停。"));
		Game.tap(Game.RIGHT_SOFT);
	}

	@Test
	public void d_galleryDescribesUnlockedCardsOnly() throws Exception {
		Game.menu(3);
		assertEquals(17, Game.screen());
		// RIGHT moves to a card that is still locked, which shows a fixed line in place of its
		// description.
		assertTrue(pages()[0][0].startsWith("你廉价的"));
		Game.tap(Game.RIGHT);
		assertEquals("未知熊猫", pages()[0][0]);
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
	}

	@Test
	public void e_shopSellsEachItemOnceForEnoughCoinsAndSaves() throws Exception {
		Game.menu(2);
		assertEquals(18, Game.screen());
		boolean[] unlocked = (boolean[]) Game.get("plantUnlocked");
		// FIRE with too few coins leaves item 14 locked; with 3500 coins LEFT_SOFT buys it for
		// 3000, leaving 500.
		Game.tap(Game.FIRE);
		assertFalse("no coins", unlocked[14]);
		Game.set("coins", Integer.valueOf(3500));
		Game.tap(Game.LEFT_SOFT);
		assertTrue(unlocked[14]);
		assertEquals(500, Game.num("coins"));
		// The purchase is saved at once: byte i of the record flags card index i, and bytes 15 to
		// 18 hold the coins as a big-endian int.
		byte[] saved = Game.saved();
		assertEquals(1, saved[14]);
		assertEquals(500, ByteBuffer.wrap(saved).getInt(15));
		// A second try with 3000 coins spends nothing, since the item is already owned.
		Game.set("coins", Integer.valueOf(3000));
		Game.tap(Game.FIRE);
		assertEquals("bought once", 3000, Game.num("coins"));
		Game.tap(Game.DOWN);
		assertEquals(1, Game.num("shopIndex"));
		assertTrue(pages()[0][0].startsWith("一次可以发出4颗"));
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
	}

	@Test
	public void f_quitAsksThenEndsTheMIDlet() throws Exception {
		Game.toMainMenu();
		// Row 5 asks first; RIGHT_SOFT declines, and LEFT_SOFT on the second ask confirms.
		Game.menu(5);
		assertEquals(11, Game.screen());
		Game.tap(Game.RIGHT_SOFT);
		assertEquals(3, Game.screen());
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Game.menu(5);
		Game.tap(Game.LEFT_SOFT);
		// The second gives the MIDlet time to end before its running flag and the emulator's
		// current MIDlet are checked.
		Thread.sleep(1000);
		assertEquals(Boolean.FALSE, Game.get("running"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
