/*
 * Shared base of the tests. launch() boots the game once and keeps the static engine for all test
 * classes. The helpers drive the real game thread only through key events and frame waits.
 * frames() counts updates by watching engine.frameTime change. press and hold wrap keyPressed and
 * keyReleased in frame waits so that an update sees each key, and top() returns the last of
 * engine.screens, the screen in front. restartNewGame and newGame bring any state back to a new
 * game with no screen open.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import midlet.TrialMidlet;

/**
 * Starts the game as the host does (MicroEmulator's Headless, records in memory), once per test
 * class, and sends keys to the engine.
 */
public abstract class GameTest {
	/**
	 * Key codes as the engine receives them: negative codes for soft keys and directions, num()
	 * for digits.
	 */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static GameEngine engine;

	@BeforeClass
	public static void launch() throws Exception {
		// The static engine outlives each test class in the same JVM, so the emulator starts only
		// once and later classes reuse the running game.
		if (engine != null) {
			return;
		}
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "176", "208", "--appclassloader", "system",
				"midlet.TrialMidlet", "--propertiesjad", "game.jad" });
		engine = GameEngine.engine;
		// Ready once the title, screen type 1, is in front.
		waitFor(() -> top() != null && top().screenType == 1, 10000);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 10 ms and fails the test with an AssertionError once past the deadline.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Lets n updates pass. */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Each step needs frameTime to change from the value just seen, so n = 3 waits for
			// three separate updates; a stalled loop fails after 2 seconds.
			long seen = engine.frameTime;
			waitFor(() -> engine.frameTime != seen, 2000);
		}
	}

	static void press(int keyCode) throws InterruptedException {
		hold(keyCode, 1);
	}

	static void hold(int keyCode, int updates) throws InterruptedException {
		// The key stays down for the given number of updates and is released with one more update
		// after it, so the next press starts from a released key.
		engine.keyPressed(keyCode);
		frames(updates);
		engine.keyReleased(keyCode);
		frames(1);
	}

	static GameScreen top() {
		return engine.screens.isEmpty() ? null : (GameScreen) engine.screens.lastElement();
	}

	static boolean destroyed() {
		return TrialMidlet.instance.canvas == null;
	}

	/** A private field of the game's own classes, read as the screen shows it. */
	static Object field(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared in the owner's own class, not inherited
			// ones.
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves the title's selection to entry n, from entry 0. */
	static void titleEntry(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			press(RIGHT);
		}
	}

	/** Whatever runs, back to a new title screen and from there into a new game. */
	static void restartNewGame() throws InterruptedException {
		synchronized (engine) {
			engine.clearScreens();
			engine.setScreen(new GameScreen((byte) 1), true);
		}
		newGame();
	}

	/** From the title: a new game, confirming the question when a save exists. */
	static void newGame() throws InterruptedException {
		press(SOFT_LEFT);
		// Without a save the loading may already be over, leaving no screen.
		if (top() != null && top().confirmDelete) {
			press(SOFT_LEFT);
		}
		// Loading is over when every screen has closed.
		waitFor(() -> engine.screens.isEmpty(), 5000);
	}

	static int num(int n) {
		return Canvas.KEY_NUM0 + n;
	}
}
