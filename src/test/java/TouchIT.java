/*
 * Checks that a touch at (230, 300) acts as the right soft key and one at (10, 300) as the left,
 * each touch being a press and a release two frames apart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchIT {

	private static void touch(int x, int y) throws Exception {
		Game.display().pointerPressed(x, y);
		Game.frames(2);
		Game.display().pointerReleased(x, y);
		Game.frames(2);
	}

	@Test
	public void tapsInTheBottomCornersActAsTheSoftKeys() throws Exception {
		Game.start();
		// On the prompt the right corner declines music, leaving musicEnabled false.
		touch(230, 300);
		Game.frames(3);
		assertEquals(2, Game.screen());
		assertEquals(Boolean.FALSE, Game.get("musicEnabled"));
		touch(230, 300);
		assertEquals(3, Game.screen());
		Game.menu(4);
		assertEquals(7, Game.screen());
		touch(230, 300);
		assertEquals(3, Game.screen());
		Game.menu(2);
		// The left corner on the shop acts as LEFT_SOFT and keeps the screen at 18.
		touch(10, 300);
		assertEquals(18, Game.screen());
	}
}
