/*
 * Checks start-up: the music prompt (screen -2), loading (2) with every image and animation set
 * filled, and the main menu (3) with six rows that wrap. It also checks that taps shorter than a
 * frame still count. a needs a freshly started game on the prompt, and b works from the menu that
 * a leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT {

	@Test
	public void a_startsOnTheMusicPromptLoadsAndReachesTheMainMenu() throws Exception {
		Game.start();
		assertEquals(-2, Game.screen());
		// RIGHT_SOFT declines music, and three frames are enough for loading to fill the fields
		// checked next.
		Game.tap(Game.RIGHT_SOFT);
		Game.frames(3);
		assertEquals(2, Game.screen());
		for (String image : new String[] {"backgroundImage", "groundImage", "menuImage", "numImage", "numSmallImage",
				"shadeImage", "fingerImage", "goImage", "iceImage", "titleImage", "plantSheet", "zombieSheet",
				"specialImage", "cardBlankImage", "cardPlantImage", "cardUnknownImage", "cardAltImage",
				"sunshineFrameImage"})
			assertNotNull(image, Game.get(image));
		// Four bullet animation sets plus the unit, walker and special sets must each have parsed
		// sequences.
		Object[] sheets = (Object[]) Game.get("bulletAnimSets");
		for (Object sheet : new Object[] {Game.get("plantAnimSet"), Game.get("zombieAnimSet"),
				Game.get("specialAnimSet"), sheets[0], sheets[1], sheets[2], sheets[3]})
			assertNotNull(Game.get(sheet, "sequences"));
		Game.tap(Game.FIRE);
		assertEquals(3, Game.screen());
		Game.tap(Game.DOWN);
		assertEquals(1, Game.num("menuRow"));
		// UP twice from row 1 goes 1 → 0 → 5, wrapping at six rows.
		Game.tap(Game.UP);
		Game.tap(Game.UP);
		assertEquals(5, Game.num("menuRow"));
	}

	/** Each key pressed and released within one frame counts as one press. */
	@Test
	public void b_quickTapsAreNotLost() throws Exception {
		Game.toMainMenu();
		int row = Game.num("menuRow");
		// Press and release arrive back to back with no frame between, and each of the four must
		// still move the cursor: (row + 4) mod 6, so row 5 ends on 3.
		for (int i = 0; i < 4; i++) {
			Game.display().keyPressed(Game.DOWN);
			Game.display().keyReleased(Game.DOWN);
			Game.frames(2);
		}
		assertEquals((row + 4) % 6, Game.num("menuRow"));
	}
}
