/*
 * Tests the scripted events of level 1: dialogs, the elder's choice, the shop, an in-level trigger
 * and a villager's walk. GameScreen.actionQueue holds pending actions as Object arrays whose first
 * element is a Byte kind. action() reads the kind of the head entry, and the tests wait for it to
 * change to follow a script step by step. The elder is reached by standing at (7,4) facing
 * direction 0 and confirming; talkToTheElder then pages through his dialog to his choice.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EventTest extends GameTest {
	/**
	 * Sprite slots of the elder and the villager.
	 */
	static final int ELDER = 1;
	static final int VILLAGER = 2;

	@Before
	public void newGameInTheWorld() throws Exception {
		restartNewGame();
	}

	static int action() {
		// 0 means the queue is empty; otherwise it is the Byte kind at index 0 of the head entry.
		return GameScreen.actionQueue.isEmpty() ? 0 : ((Byte) ((Object[]) GameScreen.actionQueue.elementAt(0))[0]).intValue();
	}

	/** Talks to the elder from the tile south-west of him, and waits for his dialog to show. */
	static void startTheElderDialog() throws InterruptedException {
		synchronized (engine) {
			engine.placeOnTile(engine.sprites[0], 7, 4);
			engine.sprites[0].setDirection((byte) 0, true);
		}
		press(FIRE);
		waitFor(() -> action() == 1, 2000);
		frames(1);
	}

	/** Through the elder's dialog, page by page, to his choice. */
	static void talkToTheElder() throws InterruptedException {
		startTheElderDialog();
		// At most 10 confirms, stopping once the head is no longer a dialog; kind 8 is then the
		// choice.
		for (int i = 0; i < 10 && action() == 1; i++) {
			press(FIRE);
		}
		waitFor(() -> action() == 8, 2000);
	}

	@Test
	public void dialogPagesThenCloses() throws Exception {
		startTheElderDialog();
		Object[] dialog = (Object[]) GameScreen.actionQueue.elementAt(0);
		int pages = 1;
		int next;
		// dialog[4] packs page numbers: bits 16 to 23 hold the next page (0 when none), bits 24
		// and up the shown page, e.g. 0x01020000 shows page 1 with page 2 next, and a confirm must
		// make the shown page 2.
		while ((next = ((Integer) dialog[4]).intValue() >> 16 & 0xFF) != 0) {
			press(FIRE);
			assertSame(dialog, GameScreen.actionQueue.elementAt(0));
			assertEquals("confirm shows the next page", next, ((Integer) dialog[4]).intValue() >>> 24);
			frames(1);
			pages++;
		}
		assertTrue(pages >= 2);
		// After the last page, confirm must remove this dialog from the head of the queue.
		press(FIRE);
		assertNotSame(dialog, GameScreen.actionQueue.isEmpty() ? null : GameScreen.actionQueue.elementAt(0));
	}

	@Test
	public void choiceBranchesBothWays() throws Exception {
		talkToTheElder();
		// Option 2 passes through kind 2 to an empty queue with no screen open; option 1 opens
		// screen type 9, the shop.
		press(num(2));
		waitFor(() -> action() == 2, 2000);
		waitFor(() -> action() == 0, 4000);
		frames(2);
		assertTrue(engine.screens.isEmpty());

		talkToTheElder();
		press(num(1));
		waitFor(() -> top() != null && top().screenType == 9, 2000);
	}

	@Test
	public void shopBuysWithItsRefusalsAndSells() throws Exception {
		talkToTheElder();
		press(num(1));
		waitFor(() -> top() != null && top().screenType == 9, 2000);
		press(FIRE); // buy
		// With 15 money one buy leaves 5, so a potion costs 10; the second buy is refused with the
		// expected message, and the right soft key dismisses it.
		GameEngine.money = 15;
		int potions = GameScreen.getItemCount(GameEngine.inventory[0]);
		press(FIRE);
		assertEquals(potions + 1, GameScreen.getItemCount(GameEngine.inventory[0]));
		assertEquals(5, GameEngine.money);
		press(FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\u3002", field(top(), "message"));
		press(SOFT_RIGHT);

		GameEngine.money = 10000;
		// The item id sits in the top byte, as the >>> 24 reads show, so this is a stack of item 1
		// with a count of 99, which the next buy must refuse.
		GameEngine.inventory[0] = GameScreen.makeStack(1 << 24, 99);
		press(FIRE);
		assertEquals("\u7269\u54c1\u5df2\u8fbe\u5230\u6700\u5927\u6570\u91cf\u3002", field(top(), "message"));
		press(SOFT_RIGHT);
		// Items in slots 3 to 15 leave no free slot, so buying the fourth entry is refused and the
		// money stays at 10000.
		for (int i = 3; i < 16; i++) {
			GameEngine.inventory[i] = GameScreen.generateItem((byte) 8, (byte) 0);
		}
		press(DOWN);
		press(DOWN);
		press(DOWN); // the helmet
		press(FIRE);
		assertEquals("\u7269\u54c1\u5df2\u6ee1\u3002", field(top(), "message"));
		assertEquals(10000, GameEngine.money);
		press(SOFT_RIGHT);

		press(SOFT_RIGHT); // to the chooser
		press(DOWN);
		press(FIRE); // sell
		// Selling one potion from the 99 leaves 98 and adds 5, giving 10005.
		press(FIRE);
		assertEquals(98, GameScreen.getItemCount(GameEngine.inventory[0]));
		assertEquals(10005, GameEngine.money);
	}

	@Test
	public void theMixedRestoreItemStacksWhenBoughtAndSold() throws Exception {
		// A shop with one entry, item 7 at 50: 100 money buys exactly two, which must stack into
		// one slot.
		GameEngine.shopItemIds = new byte[] { 7 };
		GameEngine.shopQualities = new byte[] { 0 };
		GameEngine.shopPrices = new int[] { 50 };
		GameEngine.money = 100;
		synchronized (engine) {
			engine.setScreen(new GameScreen((byte) 9), true);
		}
		press(FIRE); // buy
		press(FIRE);
		press(FIRE);
		assertEquals(0, GameEngine.money);
		assertEquals(2, GameScreen.getItemCount(GameEngine.inventory[3]));

		press(SOFT_RIGHT); // to the chooser
		press(DOWN);
		press(FIRE); // sell
		// Three DOWNs select bag slot 3; selling one of the two leaves a count of 1 with item id 7
		// still in the top byte.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(1, GameScreen.getItemCount(GameEngine.inventory[3]));
		assertEquals(7, GameEngine.inventory[3] >>> 24);
	}

	@Test
	public void triggerMovesTheHeroWithinTheLevel() throws Exception {
		synchronized (engine) {
			// Tile (13,11) is a trigger: the queue shows kind 9, then the loading screen (type 3),
			// then kind 2, and the hero ends at (3,12) of the same level with no screen open.
			engine.placeOnTile(engine.sprites[0], 13, 11);
		}
		waitFor(() -> action() == 9, 2000);
		waitFor(() -> top() != null && top().screenType == 3, 4000);
		waitFor(() -> action() == 2, 4000);
		Sprite hero = engine.sprites[0];
		assertEquals(3, engine.tileX(hero));
		assertEquals(12, engine.tileY(hero));
		assertEquals(1, engine.currentLevel);
		assertTrue(engine.screens.isEmpty());
	}

	@Test
	public void villagerWalksWithTheCameraAndTurns() throws Exception {
		Sprite villager = engine.sprites[VILLAGER];
		int x = villager.posX;
		synchronized (engine) {
			// Talking here, facing direction 0, starts the villager's walk (kind 4) and then a
			// dialog; by then the villager must stand farther east.
			engine.placeOnTile(engine.sprites[0], 11, 10);
			engine.sprites[0].setDirection((byte) 0, true);
		}
		press(FIRE);
		waitFor(() -> action() == 4, 3000);
		waitFor(() -> action() == 1, 3000);
		assertTrue(villager.posX > x);
		press(FIRE);
		waitFor(() -> action() == 0, 3000);
		frames(2);
		// The camera follows the hero again: cameraX = max(0, posX + 12 - 88), e.g. posX 100 gives
		// 24 and posX 60 gives 0.
		assertEquals(Math.max(0, engine.sprites[0].posX + 12 - 88), GameEngine.cameraX);
	}
}
