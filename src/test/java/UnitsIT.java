/*
 * Checks four unit kinds on level 1's middle lane: one yields bamboo, one slows, one disarms and
 * one blasts other lanes. Cards are unlocked by hand in card selection and fill four tray slots,
 * and each is then placed with Game.place while walker fields are forced so its effect shows
 * within a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Each kind of unit acts in its own way (level 1, middle lane). */
public class UnitsIT {

	@Test
	public void unitsCollectBambooSlowDisarmAndBlast() throws Exception {
		Game.toMainMenu();
		// The mode screen and then the level list pick level 1, and RIGHT_SOFT leaves its help for
		// card selection.
		Game.menu(0);
		Game.tap(Game.FIRE);
		Game.tap(Game.FIRE);
		Game.tap(Game.RIGHT_SOFT);
		boolean[] unlocked = (boolean[]) Game.get("plantUnlocked");
		// Unlocking these card indices lets the key walk below pick them, filling slots 0 to 3
		// with the producer, the monk, the ice unit and the bomb, as placed below.
		unlocked[1] = unlocked[5] = unlocked[6] = unlocked[14] = true;
		for (int key : new int[] {Game.RIGHT, Game.FIRE, Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE, Game.LEFT,
				Game.UP, Game.FIRE, Game.LEFT_SOFT})
			Game.tap(key);
		Game.waitFor("phase", 3);
		Game.set("sunCount", Integer.valueOf(1000));
		Game.set("elapsedTicks", Long.valueOf(1));

		Game.place(0, 0);
		int sun = Game.num("sunCount");
		Game.frames(20);
		// Twenty frames after placing at column 0, the unit's bamboo has been collected: 25 more.
		assertEquals("collected", sun + 25, Game.num("sunCount"));

		Game.place(1, 2);
		Object walker = Game.spawn();
		Game.set(walker, "health", Integer.valueOf(100));
		// Waits up to 100 frames for a shot from the ice unit at column 1 to set slowTimer.
		for (int i = 0; i < 100 && Game.num(walker, "slowTimer") == 0; i++)
			Game.frames(1);
		assertTrue("slowed by ice", Game.num(walker, "slowTimer") > 0);

		// A kind 3 walker with 28 health is moved just ahead of the monk at column 5; after 20
		// frames it is disarmed and left in the lane with at most 8 health.
		Game.set(walker, "level", Integer.valueOf(2));
		Game.set(walker, "health", Integer.valueOf(28));
		Game.set(walker, "pixelX", Integer.valueOf(257));
		Game.place(5, 1);
		Game.frames(20);
		assertEquals("disarmed by the monk", Boolean.TRUE, Game.get(walker, "disarmed"));
		assertTrue("and spared", Game.walkers(2).contains(walker) && Game.num(walker, "health") <= 8);

		Object other = Game.spawn();
		// The second walker is moved from lane 2's vector into lane 0's, so only an effect that
		// reaches other lanes can hurt it.
		Game.walkers(2).remove(other);
		((Vector<Object>) Game.walkers(0)).add(other);
		Game.set(other, "health", Integer.valueOf(500));
		// The bomb at column 6 takes 99 from the 500 health (500 → 401) and then leaves its cell
		// empty.
		Game.place(6, 3);
		for (int i = 0; i < 40 && Game.unit(2, 6) != null; i++)
			Game.frames(1);
		assertEquals("the bomb reaches other lanes", 401, Game.num(other, "health"));
		assertNull("a one-shot unit", Game.unit(2, 6));
	}
}
