/*
 * Tests play in level 1 after a new game: the start position, walking and blocking, the camera,
 * saving and continuing, attribute points, equipment, skill keys and the bag. The left soft key
 * opens the in-game menu, and digit keys pick its entries. RIGHT turns to the entries for saving
 * and exiting, which exitToTitle uses to leave for the title.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WorldTest extends GameTest {
	@Before
	public void newGameInTheWorld() throws Exception {
		restartNewGame();
	}

	static void exitToTitle() throws InterruptedException {
		// Menu, next page, entry 4, then the left soft key confirms the exit question.
		press(SOFT_LEFT);
		press(RIGHT);
		press(num(4));
		assertTrue(top().confirmExit);
		press(SOFT_LEFT);
		assertEquals(1, top().screenType);
	}

	@Test
	public void newGameStartsAtTheMapStart() throws Exception {
		Sprite hero = engine.sprites[0];
		assertEquals(1, engine.currentLevel);
		// A new game starts at tile (5,4) of level 1, at level 1, with hp full at att[4].
		assertEquals(5, engine.tileX(hero));
		assertEquals(4, engine.tileY(hero));
		assertEquals(GameEngine.att[4], GameEngine.hp);
		assertEquals(1, GameEngine.level);
	}

	@Test
	public void walkingStopsAtABlockedTile() throws Exception {
		Sprite hero = engine.sprites[0];
		hold(LEFT, 60); // north-west, into the wall of the map's corner
		assertEquals(3, hero.direction);
		int x = hero.posX;
		int y = hero.posY;
		// After 60 frames the hero stands stopped near the corner, at posX below 120 and posY
		// below 28.
		assertTrue(x < 120 && y < 28);
		hold(LEFT, 20);
		assertEquals(x, hero.posX);
		assertEquals(y, hero.posY);
		// The one-tile strip at the hero's feet, checked in its facing direction, is reported
		// free, so the hero stops before entering a blocked tile.
		assertFalse(engine.isBlocked(hero.posX, hero.posY + hero.getHeight() - engine.tileHeight, hero.posX + hero.getWidth(),
				hero.posY + hero.getHeight(), hero.direction));
		hold(RIGHT, 20);
		// RIGHT walks away from the corner, so both coordinates grow.
		assertTrue(hero.posX > x && hero.posY > y);
		assertEquals("the camera follows", Math.max(0, hero.posX + 12 - 88), GameEngine.cameraX);
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception {
		hold(RIGHT, 10);
		Sprite hero = engine.sprites[0];
		int x = hero.posX;
		int y = hero.posY;
		GameEngine.money = 321;
		GameEngine.inventory[5] = GameScreen.generateItem((byte) 10, (byte) 3);
		int item = GameEngine.inventory[5];
		press(SOFT_LEFT);
		press(RIGHT);
		// Menu, next page, entry 1 saves; the message sits at index 1 of the queued action, and
		// the left soft key dismisses it.
		press(num(1));
		assertEquals("\u6e38\u620f\u4fdd\u5b58\u6210\u529f", ((Object[]) GameScreen.actionQueue.elementAt(0))[1]);
		press(SOFT_LEFT);
		assertTrue(GameScreen.actionQueue.isEmpty());
		assertNotNull(GameEngine.readRecord((byte) 1));

		// Changes made after the save must be undone by continue, which restores the position, the
		// money and bag slot 5.
		GameEngine.money = 0;
		GameEngine.inventory[5] = 0;
		hold(DOWN, 10);
		exitToTitle();
		titleEntry(1);
		press(FIRE);
		waitFor(() -> engine.screens.isEmpty(), 5000);
		hero = engine.sprites[0];
		assertEquals(x, hero.posX);
		assertEquals(y, hero.posY);
		assertEquals(321, GameEngine.money);
		assertEquals(item, GameEngine.inventory[5]);
	}

	@Test
	public void attributePointsRaiseTheStatsOnConfirm() throws Exception {
		// Two free points; on the attribute screen (type 5) RIGHT spends one on strength, and
		// confirming adds 1 to strength and 4 to max hp.
		GameEngine.freePoints = 2;
		short strength = GameEngine.att[0];
		short maxHp = GameEngine.att[4];
		press(SOFT_LEFT);
		press(num(1));
		assertEquals(5, top().screenType);
		press(RIGHT);
		press(SOFT_LEFT);
		assertTrue(engine.screens.isEmpty());
		assertEquals(strength + 1, GameEngine.att[0]);
		assertEquals(maxHp + 4, GameEngine.att[4]);
		assertEquals(1, GameEngine.freePoints);
	}

	@Test
	public void equipmentWearsAWeaponFromTheBag() throws Exception {
		int spear = GameEngine.inventory[2];
		assertEquals(1, GameScreen.getItemType(spear));
		short attack = GameEngine.att[6];
		press(SOFT_LEFT);
		press(num(2));
		// In the equipment screen the spear (type 1, from bag slot 2) moves into eq[1] and must
		// leave every bag slot.
		press(DOWN); // the weapon slot
		press(RIGHT);
		press(SOFT_LEFT);
		assertEquals(spear, GameEngine.eq[1]);
		for (int i = 0; i < 16; i++) {
			assertTrue(GameEngine.inventory[i] != spear);
		}
		assertTrue("the weapon adds to attack", GameEngine.att[6] > attack);
		assertTrue(engine.screens.isEmpty());
	}

	@Test
	public void boundSkillIsCastWithItsQuickKey() throws Exception {
		press(SOFT_LEFT);
		press(num(3));
		press(RIGHT); // skill 0 on key 7
		press(SOFT_LEFT);
		assertEquals(0, GameScreen.QUICK_SKILL_A);
		// Energy starts full at att[5]; skill 0 costs 6.
		GameEngine.energy = GameEngine.att[5];
		press(num(7));
		assertEquals(GameEngine.att[5] - 6, GameEngine.energy);
	}

	@Test
	public void bagUsesAPotionAndSaysWhatChanged() throws Exception {
		// From hp 10 a potion gives +5, making 15, and the bag shows the expected detail text.
		GameEngine.hp = 10;
		int potions = GameScreen.getItemCount(GameEngine.inventory[0]);
		press(SOFT_LEFT);
		press(num(4));
		press(FIRE);
		press(FIRE);
		assertEquals(15, GameEngine.hp);
		assertEquals(potions - 1, GameScreen.getItemCount(GameEngine.inventory[0]));
		assertEquals("\u751f\u547d +5", field(top(), "detailText"));
		press(FIRE);
		press(SOFT_RIGHT);
		assertTrue(engine.screens.isEmpty());
		// Key 1 in the world uses the quick hp item for another 5, making 20.
		press(num(1)); // the quick hp item
		assertEquals(20, GameEngine.hp);
	}
}
