/*
 * Checks the 28-byte progress record, which holds the unlocked level as a big-endian int at byte
 * 19 and a byte per card index. The first start writes level 1, winning level 1 saves card index 1
 * and level 2, and starting level 1 again brings the hand-reset fields back to the saved values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ProgressIT {

	@Test
	public void theFirstRunWritesDefaultsAndProgressIsSavedAndReadBack() throws Exception {
		Game.start();
		assertEquals(28, Game.saved().length);
		assertEquals("unlocked level", 1, ByteBuffer.wrap(Game.saved()).getInt(19));
		Game.toMainMenu();
		Game.battle(1);
		// 1200 ticks ends level 1 and leads to the win screen, 14.
		Game.set("elapsedTicks", Long.valueOf(1200));
		Game.waitFor("screen", 14);
		assertEquals("card 2", 1, Game.saved()[1]);
		assertEquals(2, ByteBuffer.wrap(Game.saved()).getInt(19));
		Game.tap(Game.RIGHT_SOFT);

		boolean[] unlocked = (boolean[]) Game.get("plantUnlocked");
		unlocked[1] = false;
		Game.set("unlockedLevel", Integer.valueOf(1));
		Game.battle(1);
		assertTrue(unlocked[1]);
		assertEquals(2, Game.num("unlockedLevel"));
	}
}
