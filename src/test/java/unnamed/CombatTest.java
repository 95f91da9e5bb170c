/*
 * Exercises combat in a fresh game, restarted before each test. face() kills every sprite except
 * the hero and one enemy, then places both on chosen tiles under the engine lock. The tests then
 * drive the running loop with key presses and frame waits. They check the rewards for a kill, the
 * energy cost of skills, how each enemy type moves, and that the hero's death leads back to the
 * title.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CombatTest extends GameTest {
	/**
	 * Sprite slots of enemies in the starting level; slot 0 is always the hero.
	 */
	static final int SWORDSMAN = 3;
	static final int ARCHER = 5;
	static final int THIEF = 6;

	@Before
	public void newGameInTheWorld() throws Exception {
		restartNewGame();
	}

	/** Leaves only the hero and that enemy, each on its tile. */
	static Sprite face(int enemy, int heroX, int heroY, int x, int y) {
		// The kills and placements run under the engine's monitor, so they happen as one step for
		// any other code that locks the engine.
		synchronized (engine) {
			// Starts at 1 to spare the hero and skips empty slots; the chosen enemy is made alive
			// afterwards even if it had died earlier.
			for (int i = 1; i < engine.sprites.length; i++) {
				if (engine.sprites[i] != null && i != enemy) {
					engine.sprites[i].alive = false;
				}
			}
			engine.placeOnTile(engine.sprites[0], heroX, heroY);
			engine.placeOnTile(engine.sprites[enemy], x, y);
			engine.sprites[enemy].alive = true;
			return engine.sprites[enemy];
		}
	}

	/**
	 * Distance in tiles where a diagonal step counts as one, e.g. tiles (2,12) and (6,12) are 4
	 * apart, (4,12) and (5,13) are 1 apart.
	 */
	static int distance(Sprite a, Sprite b) {
		return Math.max(Math.abs(engine.tileX(a) - engine.tileX(b)), Math.abs(engine.tileY(a) - engine.tileY(b)));
	}

	@Test
	public void killingAnEnemyGivesExperienceMoneyAndALevel() throws Exception {
		Sprite enemy = face(SWORDSMAN, 4, 12, 5, 13);
		// (5,13) is one tile south-east of the hero's (4,12), so the swing reaches the enemy.
		engine.sprites[0].setDirection((byte) 1, true); // SE, towards it
		enemy.cooldown = 100; // sealed, it stays
		// An attack of 100 makes the kill quick; hp 1 makes the refill on levelling up visible.
		GameEngine.att[6] = 100;
		GameEngine.hp = 1;
		int money = GameEngine.money;
		// At most 10 swings of 12 frames each, stopping as soon as the enemy dies.
		for (int i = 0; i < 10 && enemy.alive; i++) {
			press(FIRE);
			frames(12);
		}
		assertFalse(enemy.alive);
		assertEquals(5, GameEngine.experience);
		assertEquals(money + 10, GameEngine.money);
		assertEquals(2, GameEngine.level);
		assertEquals(5, GameEngine.freePoints);
		assertEquals("refilled", GameEngine.att[4], GameEngine.hp);
		// Any sprite of type 6 counts as the damage number shown on the hit.
		boolean number = false;
		for (int i = 0; i < engine.sprites.length; i++) {
			number |= engine.sprites[i] != null && engine.sprites[i].type == 6;
		}
		assertTrue("a damage number", number);
	}

	@Test
	public void aSkillCostsEnergyAndIsRefusedWithout() throws Exception {
		GameScreen.QUICK_SKILL_A = 0;
		// Below the cost the key is refused: energy stays 5 and the hero does not wait; from 20 a
		// cast leaves 20 - 6 = 14.
		GameEngine.energy = 5; // skill 0 costs 6
		press(num(7));
		assertEquals(5, GameEngine.energy);
		assertFalse(engine.sprites[0].waiting);
		GameEngine.energy = 20;
		press(num(7));
		assertEquals(14, GameEngine.energy);
		assertTrue(engine.sprites[0].waiting);
	}

	@Test
	public void enemiesApproachHoldOrFleeByTheirState() throws Exception {
		Sprite hero = engine.sprites[0];
		Sprite swordsman = face(SWORDSMAN, 2, 12, 6, 12);
		// All three start 4 tiles east of the hero's column: the swordsman must come nearer, the
		// archer must not move at all, and the thief, placed only 2 tiles away, must end farther
		// than 2.
		frames(60);
		assertTrue(distance(hero, swordsman) < 4);

		Sprite archer = face(ARCHER, 2, 12, 6, 12);
		int x = archer.posX;
		int y = archer.posY;
		frames(40);
		assertEquals(x, archer.posX);
		assertEquals(y, archer.posY);

		Sprite thief = face(THIEF, 4, 12, 6, 12);
		frames(40);
		assertTrue(distance(hero, thief) > 2);
	}

	@Test
	public void theHerosDeathReturnsToTheTitle() throws Exception {
		face(SWORDSMAN, 4, 12, 5, 13);
		GameEngine.hp = 1;
		// With hp 1 and these two attributes at zero the swordsman ends the hero; the test waits
		// for the resulting queued action, then confirm must bring the title (screen type 1).
		GameEngine.att[7] = 0;
		GameEngine.att[9] = 0;
		waitFor(() -> !GameScreen.actionQueue.isEmpty(), 15000);
		assertEquals(0, GameEngine.hp);
		assertTrue(engine.stage != 0);
		press(FIRE);
		frames(2);
		assertEquals(1, top().screenType);
	}
}
