/*
 * Tests downloading and installing levels against a local HTTP server. Before each test,
 * GameServer serves the stub level files on a free port, and proxyHost points the game at it.
 * travel() steps the hero onto a trigger tile and waits until the target level is playing.
 * serveLevel2 swaps in a server of the test that sends level 2's package late, with a spoiled
 * check value or with trailing padding, to reach the loading screen's error and cancel paths.
 * clearDownloads removes installed data through the title's hold-zero action, so those cases start
 * with nothing downloaded.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

public class DownloadTest extends GameTest {
	/**
	 * The message the loading screen is expected to show both when the answer is oversized and
	 * when no server answers.
	 */
	static final String BUSY = "\u670d\u52a1\u5668\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
	HttpServer server;

	@Before
	public void serverAndNewGame() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server's address.
		server = GameServer.start(0, new File("stubs/levels"));
		GameScreen.proxyHost = "127.0.0.1:" + server.getAddress().getPort();
		restartNewGame();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Steps on a trigger tile that leads to another level, and waits for that level. */
	static void travel(int x, int y, int level) throws InterruptedException {
		synchronized (engine) {
			engine.placeOnTile(engine.sprites[0], x, y);
		}
		// The level number alone is not enough: the loading screen must be gone and the hero alive
		// again; 15 seconds leaves room for the download.
		waitFor(() -> engine.currentLevel == level && engine.screens.isEmpty() && engine.sprites[0].alive, 15000);
	}

	static String loadingError() throws Exception {
		// Screen type 3 is the loading screen; its private hasError and errorMessage fields are
		// read by reflection.
		waitFor(() -> top() != null && top().screenType == 3 && (Boolean) field(top(), "hasError"), 15000);
		return (String) field(top(), "errorMessage");
	}

	static void clearDownloads() throws InterruptedException {
		synchronized (engine) {
			engine.clearScreens();
			engine.setScreen(new GameScreen((byte) 1), true);
		}
		// A 60-frame hold of 0 on a fresh title, then the left soft key, clears the downloads;
		// record 2 must then be gone.
		hold(num(0), 60);
		press(SOFT_LEFT);
		assertNull(GameEngine.readRecord((byte) 2));
	}

	@Test
	public void level2IsDownloadedInstalledAndPlayedAndASecondVisitNeedsNoServer() throws Exception {
		// Tile (7,22) of level 1 leads to level 2: record 2 must hold the download, slot 0 of the
		// installed map must name level 2, and the hero must land on (2,2) of a 12-column level.
		travel(7, 22, 2);
		assertNotNull(GameEngine.readRecord((byte) 2));
		assertEquals(2, GameEngine.readLevel(GameEngine.readInstalledMap(), 0));
		assertEquals(2, engine.tileX(engine.sprites[0]));
		assertEquals(2, engine.tileY(engine.sprites[0]));
		assertEquals(12, engine.columnCount);

		// (4,15) of level 2 leads back to level 1 at x 13; with the server stopped, the next trip
		// to level 2 can only come from the stored record.
		travel(4, 15, 1);
		assertEquals(13, engine.tileX(engine.sprites[0]));
		server.stop(0);
		travel(7, 22, 2);
	}

	@Test
	public void clearingDownloadsMakesTheNextVisitDownloadAgain() throws Exception {
		travel(7, 22, 2);
		clearDownloads();
		titleEntry(1); // continue: the save was made on the way, on the trigger tile
		press(FIRE);
		// The continued game puts the hero back on the trigger tile of level 1, so this only waits
		// for level 1; stepping off to (7,21) and back re-enters the trigger, which must download
		// again.
		travel(7, 22, 1);
		synchronized (engine) {
			engine.placeOnTile(engine.sprites[0], 7, 21);
		}
		frames(2);
		travel(7, 22, 2);
		assertNotNull(GameEngine.readRecord((byte) 2));
	}

	@Test
	public void aWrongCheckValueGivesTheFormatMessage() throws Exception {
		// The package's byte 8 is flipped, which spoils the check value: the error must begin with
		// the expected format message, and nothing may be stored.
		HttpServer broken = serveLevel2(false, 0, 0);
		try {
			assertTrue(loadingError().startsWith("\u5730\u56fe\u683c\u5f0f\u4e0d\u6b63\u786e"));
			assertNull(GameEngine.readRecord((byte) 2));
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void aPackageOf30000BytesGivesTheBusyMessage() throws Exception {
		// 30000 zero bytes follow the package; the game must report BUSY and store nothing.
		HttpServer big = serveLevel2(true, 0, 30000);
		try {
			assertEquals(BUSY, loadingError());
			assertNull(GameEngine.readRecord((byte) 2));
		} finally {
			big.stop(0);
		}
	}

	@Test
	public void theRightSoftKeyCancelsTheDownload() throws Exception {
		// The answer comes after 2 seconds; cancelling shows the title at once, and sleeping 2.5
		// seconds checks that the late answer does not reopen anything.
		HttpServer slow = serveLevel2(true, 2000, 0);
		try {
			waitFor(() -> top() != null && top().screenType == 3, 5000);
			press(SOFT_RIGHT);
			assertEquals(1, top().screenType);
			Thread.sleep(2500);
			assertEquals("the cancelled download leaves the title", 1, top().screenType);
			assertEquals(1, engine.screens.size());
		} finally {
			slow.stop(0);
		}
	}

	/**
	 * Without downloaded data, points the game at a server of this test that answers after delay
	 * with level 2's package, its check value right or wrong, followed by padding bytes, and steps
	 * on the way to level 2.
	 */
	HttpServer serveLevel2(boolean checkValueRight, int delay, int padding) throws Exception {
		clearDownloads();
		newGame();
		// Bound to the loopback address with port 0 and the default backlog.
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", exchange -> {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			byte[] pack = GameServer.pack(2, new File("stubs/levels/2"));
			// XOR with 0 leaves the byte as it is; XOR with 1 flips its lowest bit.
			pack[8] ^= checkValueRight ? 0 : 1;
			exchange.getResponseHeaders().set("wansaddr", "http://game.example/wans/map?level=");
			// The declared length counts the leading 4-byte int, the package and the padding, e.g.
			// a padding of 30000 adds exactly 30000.
			exchange.sendResponseHeaders(200, pack.length + 4 + padding);
			DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
			out.writeInt(1);
			out.write(pack);
			out.write(new byte[padding]);
			out.close();
		});
		own.start();
		// Replaces the address set in setup; setup's server keeps running until the @After method
		// stops it.
		GameScreen.proxyHost = "127.0.0.1:" + own.getAddress().getPort();
		synchronized (engine) {
			// Stepping onto (7,22) starts the trip directly, because travel() would wait for a
			// success that these cases never reach.
			engine.placeOnTile(engine.sprites[0], 7, 22);
		}
		return own;
	}

	@Test
	public void withoutTheServerTheBusyMessageLeadsBackToTheTitle() throws Exception {
		clearDownloads();
		newGame();
		// No server answers, so the loading fails with BUSY, and the left soft key must leave a
		// single title screen.
		server.stop(0);
		synchronized (engine) {
			engine.placeOnTile(engine.sprites[0], 7, 22);
		}
		assertEquals(BUSY, loadingError());
		press(SOFT_LEFT);
		assertEquals(1, top().screenType);
		assertEquals(1, engine.screens.size());
	}
}
