import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged game in MicroEmulator's headless mode, once per JVM, presses its keys and
 * reads its fields. The game's classes live in the emulator's class loader: fields are read by
 * reflection.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Object canvas;

	/** Starts the game's jar and waits for its canvas, on the music prompt. */
	static Object start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--rms", "memory", System.getProperty("game.jar")});
			for (int i = 0; i < 400 && canvas == null; i++) {
				Thread.sleep(50);
				if (MIDletBridge.getMIDletAccess() != null && display() != null)
					canvas = display().getCurrent();
			}
			frames(2);
		}
		return canvas;
	}

	/** Starts the game and goes through the music prompt (music off), loading and the title. */
	static void toMainMenu() throws Exception {
		if (start() != null && screen() == -2) {
			tap(RIGHT_SOFT);
			waitFor("screen", 2);
			tap(FIRE);
		}
	}

	/** On the main menu: moves the cursor down to a row and picks it. */
	static void menu(int row) throws Exception {
		for (int i = 0; i < 6 && num("menuRow") != row; i++)
			tap(DOWN);
		tap(FIRE);
	}

	/**
	 * From the main menu: picks a campaign level (at most unlockedLevel), leaves level 1's help,
	 * chooses the first card and starts, waiting for play (phase 3).
	 */
	static void battle(int level) throws Exception {
		menu(0);
		tap(FIRE);
		for (int i = 0; i < 30 && num("selectedLevel") > level; i++)
			tap(DOWN);
		tap(FIRE);
		if (level == 1)
			tap(RIGHT_SOFT);
		play();
	}

	/** In card selection: chooses the first card and starts, waiting for play (phase 3). */
	static void play() throws Exception {
		tap(FIRE);
		tap(LEFT_SOFT);
		waitFor("phase", 3);
	}

	/** Lets frames pass until a field of GameCanvas holds a value, for at most 200 frames. */
	static void waitFor(String name, int value) throws Exception {
		for (int i = 0; i < 200 && num(name) != value; i++)
			frames(1);
	}

	/** The walkers in a lane. */
	static Vector<?> walkers(int row) throws Exception {
		return ((Vector<?>[]) get("zombieLanes"))[row];
	}

	/** Lets the next automatic spawn come at once and returns the new walker, in any lane. */
	static Object spawn() throws Exception {
		Vector<Object> walkers = new Vector<Object>();
		for (int row = 0; row < 5; row++)
			walkers.addAll(walkers(row));
		set("spawnTimer", Integer.valueOf(num("spawnInterval") - 1));
		for (int i = 0; i < 20; i++) {
			frames(1);
			for (int row = 0; row < 5; row++)
				for (Object walker : walkers(row))
					if (!walkers.contains(walker))
						return walker;
		}
		return null;
	}

	/** In play: moves the lawn cursor to a column and places the card of a tray slot there. */
	static void place(int col, int slot) throws Exception {
		for (int i = 0; i < 9 && num("cursorCol") != col; i++)
			tap(num("cursorCol") < col ? RIGHT : LEFT);
		tap(FIRE);
		for (int i = 0; i < slot; i++)
			tap(RIGHT);
		tap(FIRE);
	}

	/** The unit in a cell of the lawn, or null. */
	static Object unit(int row, int col) throws Exception {
		return ((Object[][]) get("plantGrid"))[row][col];
	}

	/** The saved progress: record 1 of the record store game0. */
	static byte[] saved() throws Exception {
		return RecordStore.openRecordStore("game0", false).getRecord(1);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits for the frame loop to start n more frames (or about n frames' time if it stands). */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Object start = get("frameStartTime");
			for (int t = 0; t < 40 && start.equals(get("frameStartTime")); t++)
				Thread.sleep(5);
		}
		Thread.sleep(10);
	}

	/** Presses a key for two frames, then releases it and lets two frames pass. */
	static void tap(int key) throws Exception {
		display().keyPressed(key);
		frames(2);
		display().keyReleased(key);
		frames(2);
	}

	static int screen() throws Exception {
		return num("screen");
	}

	/** A field of GameCanvas, static or of the running canvas; other targets may be a Class. */
	static Object get(String name) throws Exception {
		return get(canvas, name);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		set(canvas, name, value);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	/** One of the game's classes, for its static fields. */
	static Class<?> type(String name) throws Exception {
		return canvas.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Object target, String name) throws Exception {
		Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
