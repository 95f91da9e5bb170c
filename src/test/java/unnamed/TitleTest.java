/*
 * Tests the title screen kept from the launch. atTitle requires the title in front with entry 0
 * selected, so each test must leave it that way. With six entries, LEFT from 0 gives 5, so several
 * tests end by stepping until the selection wraps back to 0, e.g. titleEntry(2) followed by
 * titleEntry(4) gives 6, which wraps to 0. The tests cover the launch check, menu wrapping,
 * settings, help paging, clearing downloads, music, and pause and resume.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.brabetix.billing.midp.TrialOnLaunches;

import midlet.TrialMidlet;

public class TitleTest extends GameTest {
	@Before
	public void atTitle() throws Exception {
		assertEquals(1, top().screenType);
		assertEquals(0, field(top(), "selectedIndex"));
	}

	@Test
	public void launchPassesTrialToTitleAndALaterLaunchIsRefused() throws Exception {
		Display display = Display.getDisplay(TrialMidlet.instance);
		assertSame(engine, display.getCurrent());
		// This launch is recorded, so the next check refuses and shows the message instead.
		assertTrue(TrialOnLaunches.expirationOnLaunches(TrialMidlet.instance));
		// After the refusal another displayable is current and frameTime stops; putting the engine
		// back lets later tests run.
		waitFor(() -> display.getCurrent() != engine, 2000);
		long held = engine.frameTime;
		Thread.sleep(200);
		assertEquals("the game does not go on", held, engine.frameTime);
		display.setCurrent(engine);
		frames(1);
	}

	@Test
	public void titleMenuMovesBothWaysAndWraps() throws Exception {
		press(LEFT);
		assertEquals(5, field(top(), "selectedIndex"));
		// DOWN moves like RIGHT: 5 wraps to 0, then RIGHT gives 1; the closing UP brings the
		// selection back to 0.
		press(DOWN);
		press(RIGHT);
		assertEquals(1, field(top(), "selectedIndex"));
		// On entry 1 with no save, the left soft key only raises noSaveData, and FIRE clears it.
		press(SOFT_LEFT);
		assertTrue("continue without a save", top().noSaveData);
		press(FIRE);
		assertFalse(top().noSaveData);
		press(UP);
	}

	@Test
	public void settingsConfirmedAreKeptAndBackDropsThem() throws Exception {
		boolean music = GameScreen.prefMusic;
		titleEntry(2);
		press(FIRE);
		assertTrue(top().settingsOpen);
		// RIGHT on the first row flips music; three rows down, RIGHT leaves difficulty at 1.
		press(RIGHT); // music
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(RIGHT); // difficulty
		press(SOFT_LEFT);
		assertFalse(top().settingsOpen);
		assertEquals(!music, GameScreen.prefMusic);
		assertEquals(1, GameScreen.prefDifficulty);
		// Confirming writes record 0: byte 0 is 1 when music is now on, and byte 3 holds the
		// difficulty.
		byte[] state = GameEngine.readRecord((byte) 0);
		assertEquals(music ? 0 : 1, state[0]);
		assertEquals(1, state[3]);

		// Reopening the settings, flipping music and leaving with the right soft key must keep the
		// stored value.
		press(FIRE);
		press(RIGHT);
		press(SOFT_RIGHT);
		assertFalse(top().settingsOpen);
		assertEquals(!music, GameScreen.prefMusic);
		titleEntry(4);
	}

	@Test
	public void helpPagesUpAndDownAndBackCloses() throws Exception {
		titleEntry(3);
		press(FIRE);
		assertTrue(top().showHelp);
		// DOWN scrolls a whole page of visibleRows, UP at 0 stays at 0, and closing releases
		// helpText.
		int rows = (Integer) field(top(), "visibleRows");
		assertTrue(top().helpText.length > rows);
		press(UP);
		assertEquals(0, field(top(), "scrollOffset"));
		press(DOWN);
		assertEquals(rows, field(top(), "scrollOffset"));
		press(UP);
		assertEquals(0, field(top(), "scrollOffset"));
		press(SOFT_RIGHT);
		assertFalse(top().showHelp);
		assertNull(top().helpText);
		titleEntry(3);
	}

	@Test
	public void holdingZeroThenConfirmClearsDownloadedData() throws Exception {
		// Installs a small downloaded level so that there is something to clear.
		assertTrue(GameEngine.install(new byte[] { 0, 2 }, new String[] { "tiles.png" }, new Object[] { new byte[] { 1 } },
				new byte[] { 0, 2 }));
		// A single 30-frame hold does not open the confirmation; the second hold does.
		hold(num(0), 30);
		assertFalse(top().confirmClear);
		hold(num(0), 30);
		assertTrue(top().confirmClear);
		press(SOFT_LEFT);
		assertFalse(top().confirmClear);
		// After confirming, the level record, the installed map and the "dir" and "file" stores
		// must all be gone.
		assertNull(GameEngine.readRecord((byte) 2));
		assertNull(GameEngine.readInstalledMap());
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			assertFalse(stores[i].equals("dir") || stores[i].equals("file"));
		}
	}

	@Test
	public void musicPlaysWhileOnAndStopsWhenTurnedOff() throws Exception {
		GameScreen.prefMusic = true;
		// With music on, playSound starts the player; turning music off in the settings and
		// confirming must release it to null.
		engine.playSound(0, 0);
		assertEquals(Player.STARTED, engine.music.getState());
		titleEntry(2);
		press(FIRE);
		press(RIGHT);
		press(SOFT_LEFT);
		assertNull(engine.music);
		titleEntry(4);
	}

	@Test
	public void pauseHoldsTheGameAndResumeGoesOn() throws Exception {
		// Pausing through the emulator's MIDlet access freezes frameTime; startApp makes it
		// advance again.
		MIDletBridge.getMIDletAccess(TrialMidlet.instance).pauseApp();
		long held = engine.frameTime;
		Thread.sleep(300);
		assertEquals(held, engine.frameTime);
		MIDletBridge.getMIDletAccess(TrialMidlet.instance).startApp();
		frames(2);
		assertTrue(engine.frameTime > held);
	}
}
