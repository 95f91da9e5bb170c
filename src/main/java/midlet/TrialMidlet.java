/*
 * Starts the game and gates it behind a launch-based trial check. The constructor creates the game
 * canvas, shows it and starts it on its own thread before startApp runs. Once the check has
 * passed, a static flag makes startApp skip it. startApp then resumes the canvas only when
 * pauseApp had paused it.
 */
package midlet;

import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameEngine;
import unnamed.GameScreen;

public class TrialMidlet extends MIDlet {
	private static boolean isMasTrialStarted;
	public static boolean paused;
	public static TrialMidlet instance;
	public GameEngine canvas;

	public final void startAfterTrialCheck() throws MIDletStateChangeException {
		if (canvas != null) {
			if (paused) {
				paused = false;
				canvas.resumeGame(0, 0);
			}
		}
		paused = false;
	}

	static {
		isMasTrialStarted = false;
	}

	protected void startApp() throws MIDletStateChangeException {
		if (!isMasTrialStarted) {
			// An expired trial returns without resuming and leaves the flag false, so every later
			// startApp checks again.
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				return;
			} else {
				isMasTrialStarted = true;
				TrialOnLaunches.setIsCheckedExpiration();
			}
		}
		startAfterTrialCheck();
	}

	public final void pauseApp() {
		if (canvas != null) {
			canvas.pauseGame(0);
		}
		paused = true;
		// The music preference is switched off on each pause and is not restored on resume here.
		GameScreen.prefMusic = false;
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas = null;
	}

	public TrialMidlet() {
		instance = this;
		canvas = new GameEngine(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}
}
