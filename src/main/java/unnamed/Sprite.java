/*
 * Sprite plays two roles. A sheet sprite is cut from an image into 4444 ARGB pixel frames. An
 * actor points at a sheet through source and animates by stepping through frameSequence. update
 * advances one step and dispatches by type: the player waits out action poses, enemies run chase,
 * and types 3 to 6 animate and count down their lives. Movement goes through advance, which turns
 * accumulated ticks into diagonal steps and checks each sub-step against the engine's map and
 * other sprites. paint draws the current frame, or text, relative to the engine camera.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public static final int[] TRANSFORMS = { 0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.ROTATE_180 };
	/**
	 * Each entry is a short[] of one frame's pixels, filled by the image constructor; cells that
	 * were not requested stay null.
	 */
	public Object[] frames;
	/**
	 * In a sheet sprite this first holds the number of frame columns; in an actor it is the
	 * position within frameSequence.
	 */
	public byte frameIndex;
	public byte[] slots;
	public byte type;
	public boolean alive = true;
	public short damage;
	/**
	 * Each entry packs a frame number in its high byte and a transform code in its low bits, as
	 * decoded by drawFrame.
	 */
	public short[] tileIndices;
	/**
	 * In a sheet sprite posX and posY hold the frame width and height, which actors read back
	 * through getWidth and getHeight; in an actor they are the world position in pixels.
	 */
	public short posX;
	public short posY;
	public byte offsetX;
	public byte offsetY;
	public byte width;
	public byte height;
	public byte direction;
	public byte levelIndex;
	public byte speed;
	public boolean waiting;
	public boolean aggressive;
	public boolean pendingMove;
	public byte frameSequence[];
	public boolean flagged;
	public byte flags;
	public byte timer;
	public byte cooldown;
	public byte tick;
	public byte team;
	public byte groupKey;
	public byte aiState;
	/**
	 * The sheet an actor draws from and takes its size from; it stays null for text popups.
	 */
	public Sprite source;
	private String text;
	public int textColor;

	/**
	 * Cuts the image into w by h cells in row-major order, so the cell at column x and row y lands
	 * at index y times columns plus x. A 96 by 48 image with 24 by 24 cells gives 4 columns, 2
	 * rows and 8 frames. When wanted is given, it must have an entry for every cell, and only
	 * cells marked true get pixels.
	 */
	public Sprite(Image image, short w, short h, short tileIndex[], boolean wanted[]) {
		posX = w;
		posY = h;
		frameIndex = (byte) (image.getWidth() / posX);
		tileIndices = tileIndex;
		int rowCount = image.getHeight() / h;
		frames = new Object[frameIndex * rowCount];
		DirectGraphics graphics = DirectUtils.getDirectGraphics(image.getGraphics());
		// Running cell index across all rows, not the row number.
		int row = 0;
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < frameIndex; x++) {
				if (wanted == null || wanted[row]) {
					frames[row] = new short[w * h];
					graphics.getPixels((short[]) frames[row], 0, w, x * w, y * h, w, h, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
				row++;
			}
		}
		System.gc();
	}

	/**
	 * Type 6 takes a String to show as text; every other type takes the sheet sprite to draw from.
	 */
	public Sprite(byte type, Object content) {
		this.type = type;
		if (type == 6) {
			text = (String) content;
			width = (byte) GameScreen.font.stringWidth(text);
			height = (byte) GameScreen.font.getHeight();
		} else {
			source = (Sprite) content;
		}
		offsetX = 0;
		offsetY = 0;
		// For text these re-read the stored size; for other types they copy the sheet's frame
		// size. Both are kept in bytes, so getWidth reads a text width back as 0 to 255.
		width = (byte) getWidth();
		height = (byte) getHeight();
	}

	/**
	 * Records the other sprite's groupKey in the first free slot, marked -1, and reports whether
	 * it was newly added. A key already present before that free slot, or a full array, gives
	 * false. Only the first free slot is filled here, so taken slots stay packed at the front
	 * while nothing else writes slots; stopping at a free slot therefore still sees every earlier
	 * claim.
	 */
	public final boolean claimSlot(Sprite sprite) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == sprite.groupKey) {
				return false;
			}
			if (slots[i] == -1) {
				slots[i] = sprite.groupKey;
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests this sprite's offset box against the given box with inclusive edges, so boxes that
	 * only touch still count as overlapping.
	 */
	private boolean overlaps(int x, int y, int w, int h) {
		int posX = this.posX + offsetX;
		int posY = this.posY + offsetY;
		int endX = posX + width;
		int endY = posY + height;
		// Player and enemy boxes shrink toward the side they face
		if ((type == 0) || (type == 1)) {
			// The box collapses to a half-width edge on the facing side. A 24 by 32 box at 0,0
			// facing NE becomes x 12 to 24 along y 0; facing SW, it becomes x 0 to 12 along y 32.
			switch (direction) {
				case 0: { // NE
					posX = ((posX + endX) / 2);
					endY = posY;
					break;
				}
				case 1: { // SE
					posX = ((posX + endX) / 2);
					posY = endY;
					break;
				}
				case 2: { // SW
					endX = ((posX + endX) / 2);
					posY = endY;
					break;
				}
				case 3: { // NW
					endX = ((posX + endX) / 2);
					endY = posY;
					break;
				}
			}
		}
		if (!((endY < y) || (posY > y + h) || (endX < x) || (posX > x + w))) {
			return true;
		}
		return false;
	}

	/**
	 * Dead sprites never collide. Only the caller's box is shrunk for players and enemies, so
	 * a.collidesWith(b) can differ from b.collidesWith(a).
	 */
	public final boolean collidesWith(Sprite collider, boolean perPixel) {
		if (!alive || !collider.alive) {
			return false;
		}

		int otherX = collider.posX + collider.offsetX;
		int otherY = collider.posY + collider.offsetY;

		return overlaps(otherX, otherY, collider.width, collider.height);
	}

	public final void setBounds(int x, int y, int w, int h) {
		offsetX = (byte) x;
		offsetY = (byte) y;
		width = (byte) w;
		height = (byte) h;
	}

	/**
	 * Must be called on a sheet sprite; frame is an index into tileIndices, not into frames.
	 */
	public final void drawFrame(DirectGraphics graphics, int frame, int x, int y) {
		// High byte: frame number, low three bits: transform
		byte frameIndex = (byte) (tileIndices[frame] >> 8);
		// TRANSFORMS has four entries, so the low bits must be 0-3: none, flip vertical, flip
		// horizontal, rotate 180.
		int transform = TRANSFORMS[tileIndices[frame] & 0x7];
		// Here posX and posY are the frame size, used as scan length, width and height of the
		// pixel block.
		graphics.drawPixels((short[]) frames[frameIndex], true, 0, posX, x, y, posX, posY, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Text popups have no frames, so they count a fixed ten steps per cycle, which update uses to
	 * time their life.
	 */
	public final int frameCount() {
		if (type == 6) {
			return 10;
		}
		return frameSequence.length;
	}

	/**
	 * Actors report the frame size of their sheet; text reports its own stored height.
	 */
	public final short getHeight() {
		if (type == 6) {
			return height;
		} else {
			return source.posY;
		}
	}

	public final int tileCount() {
		return tileIndices.length;
	}

	public final short getWidth() {
		if (type == 6) {
			return (short) (width & 255);
		} else {
			return source.posX;
		}
	}

	/**
	 * Turns movement accumulated over calls into a step. Types 5 and 6 only animate and drift up
	 * one pixel per call, ignoring cooldown.
	 */
	public final void advance() {
		int speedFactor;
		if ((type == 5) || (type == 6)) {
			nextFrame();
			move(0, -1);
			return;
		}
		if (cooldown > 0) {
			return;
		}
		// Ticks accumulate until a step is taken, so slower sprites move less often rather than by
		// smaller amounts.
		tick++;
		if (speed < 0) {
			speedFactor = 0;
		} else {
			// Speed 2 gives 1 at tick 1, 2 at tick 2 and 3 at tick 3. An enemy at difficulty 1 and
			// speed 2 gets tick times 12 over 10, which is also 3 at tick 3.
			speedFactor = (tick * speed) / 2;
			if ((type == 1) && (GameScreen.prefDifficulty != 0)) {
				speedFactor = (tick * (speed * 5 + GameScreen.prefDifficulty * 2)) / 10;
			}
		}
		if ((flags & 2) != 0) {
			// Flag bit 2 makes the step half as large again, so 3 becomes 4.
			speedFactor = (speedFactor * 3) / 2;
		}
		// Players and enemies keep their ticks until the step reaches 3 pixels, because tick is
		// reset only once a step is taken.
		if (((type == 0) || (type == 1)) && (speedFactor < 3)) {
			return;
		}
		// Diagonal step: twice as far across as up or down
		int verticalMove = speedFactor;
		// A step of 3 facing NE becomes 6 right and 3 up. A direction outside 0 to 3 moves as SE.
		int horizontalMove = speedFactor + speedFactor;

		switch (direction) {
			case 0: // NE
			{
				verticalMove = -verticalMove;
				break;
			}
			case 2: // SW
			{
				horizontalMove = -horizontalMove;
				break;
			}
			case 1: // SE
			{
				break;
			}
			case 3: // NW
			{
				horizontalMove = -horizontalMove;
				verticalMove = -verticalMove;
				break;
			}
		}
		tick = 0;

		nextFrame();
		// Players and enemies move horizontally, then vertically, in sub-steps of at most 4 and 3
		// pixels. Each sub-step is checked on its own, so an obstacle narrower than the whole step
		// still stops the sprite.
		if ((type == 0) || (type == 1)) {
			int step = 4;
			if (horizontalMove < 0) {
				step = -step;
			}
			while ((horizontalMove * step) > 0) {
				// Shrinks the last sub-step to the remainder: 6 moves as 4 then 2, and -6 as -4
				// then -2.
				if (((horizontalMove < 0) && ((horizontalMove - step) > 0)) || ((horizontalMove > 0) && ((horizontalMove - step) < 0))) {
					step = horizontalMove;
				}
				move(step, 0);
				int currentX = posX;
				int rightX = currentX + getWidth();
				// Collision uses only the bottom band of the sprite, one tile high, as its
				// footprint.
				int topY = posY + getHeight() - GameEngine.engine.tileHeight;
				int bottomY = posY + getHeight();
				// Map edges push the sprite back inside. A blocked tile or another sprite undoes
				// the sub-step, while the remaining distance is still used up.
				if (currentX < 0) {
					move(-currentX, 0);
				} else if (rightX >= GameEngine.engine.mapWidth) {
					move(GameEngine.engine.mapWidth - rightX, 0);
				} else if (GameEngine.engine.isBlocked(currentX, topY, rightX, bottomY, direction) || GameEngine.engine.hitsOtherSprite(this)) {
					move(-step, 0);
				}
				horizontalMove -= step;
			}
			step = 3;
			if (verticalMove < 0) {
				step = -step;
			}
			while ((verticalMove * step) > 0) {
				if (((verticalMove < 0) && ((verticalMove - step) > 0)) || ((verticalMove > 0) && ((verticalMove - step) < 0))) {
					step = verticalMove;
				}
				move(0, step);
				int currentX = posX;
				int rightX = currentX + getWidth();
				int topY = posY + getHeight() - GameEngine.engine.tileHeight;
				int bottomY = posY + getHeight();
				// Same checks vertically: the footprint's top is kept at or below 0 and its bottom
				// inside the map height.
				if (topY < 0) {
					move(0, -topY);
				} else if (bottomY >= GameEngine.engine.mapHeight) {
					move(0, GameEngine.engine.mapHeight - bottomY);
				} else if (GameEngine.engine.isBlocked(currentX, topY, rightX, bottomY, direction) || GameEngine.engine.hitsOtherSprite(this)) {
					move(0, -step);
				}
				verticalMove -= step;
			}
		} else {
			// Other types move the whole step at once with no map or sprite checks.
			move(horizontalMove, verticalMove);
		}
	}

	/**
	 * Player timing. While waiting in an action pose, it counts timer up to 30 over speed, or 60
	 * over 3 times speed with flag bit 2; speed 3 gives 10 or 6 updates. Speed must not be zero.
	 * When the wait ends, the walk animation is restored.
	 */
	public final void updateWaiting() {
		if (waiting) {
			int waitThreshold;
			if ((flags & 2) == 0) {
				waitThreshold = 30 / speed;
			} else {
				waitThreshold = (30 * 2) / (speed * 3);
			}
			if (timer >= waitThreshold) {
				waiting = false;
				setDirection(direction, true);
			}
		} else {
			// Otherwise cooldown counts down, and a queued move runs once and is then cleared.
			if (cooldown > 0) {
				cooldown--;
			}
			if (pendingMove) {
				advance();
				pendingMove = false;
			}
		}
	}

	/**
	 * timer counts every update and is the clock for the waiting thresholds in updateWaiting and
	 * chase.
	 */
	public final void update() {
		timer++;
		switch (type) {
			case 0: // Player
			{
				updateWaiting();
				break;
			}
			case 1: // Enemy
			{
				chase();
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6: // Text popup
			{
				// frameIndex is back at 0 once an animation cycle wraps. aiState then serves as
				// the count of cycles left, and the sprite dies when that count reaches 0.
				advance();
				if (frameIndex == 0) {
					aiState--;
					if (aiState <= 0) {
						alive = false;
					}
					// Speed -1 circles: turn to the next direction after each animation cycle
					if (speed == -1) {
						// Each corner shifts the sprite by two tiles. The four shifts (NE to SE,
						// SE to SW, SW to NW and NW to NE) add up to zero, so the sprite is back
						// at its start after four cycles.
						switch (direction) {
							case 0: // NE to SE
							{
								direction = 1;
								posY += 2 * GameEngine.engine.tileHeight;
								break;
							}
							case 1: // SE to SW
							{
								direction = 2;
								posX -= 2 * GameEngine.engine.tileWidth;
								break;
							}
							case 2: // SW to NW
							{
								direction = 3;
								posY -= 2 * GameEngine.engine.tileHeight;
								break;
							}
							case 3: // NW to NE
							{
								direction = 0;
								posX += 2 * GameEngine.engine.tileWidth;
								break;
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Enemy decision step, run once per update. It waits out a wind-up, attacks or casts when the
	 * chased sprite is in sight, and otherwise walks along the path map or wanders.
	 */
	public final void chase() {
		if (waiting) {
			int waitThreshold;
			if ((flags & 2) == 0) {
				// Wind-up length shrinks with speed and difficulty. An aggressive sprite at speed
				// 2 and difficulty 1 gets 40 over 3, which is 13 updates, or 80 over 9, which is
				// 8, with flag bit 2. Speed plus difficulty must not be zero.
				waitThreshold = (aggressive ? 40 : 30) / (speed + GameScreen.prefDifficulty);
			} else {
				waitThreshold = ((aggressive ? 40 : 30) * 2) / ((speed + GameScreen.prefDifficulty) * 3);
			}
			if (timer >= waitThreshold) {
				waiting = false;
				setDirection(direction, true);
				return;
			}
			// A non-aggressive wait blocks everything else. An aggressive one keeps evaluating,
			// casts nothing until the wait ends, and is dropped if no attack applies.
			if (!aggressive) {
				return;
			}
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// The first sprite of the world is the one being chased
		Sprite chaseTarget = GameEngine.engine.sprites[0];
		// Tile positions use the horizontal centre and a point 4 pixels above the feet.
		int targetTileX = (chaseTarget.posX + chaseTarget.getWidth() / 2) / GameEngine.engine.tileWidth;
		int targetTileY = (chaseTarget.posY + chaseTarget.getHeight() - 4) / GameEngine.engine.tileHeight;
		int selfTileX = (posX + getWidth() / 2) / GameEngine.engine.tileWidth;
		int selfTileY = (posY + getHeight() - 4) / GameEngine.engine.tileHeight;
		// Squared distances are compared, so no root is needed. 3 tiles across and 4 down give 25,
		// which is inside a sight range of 6 because 25 is below 36. The range byte is read as 0
		// to 255.
		int distSq = (targetTileX - selfTileX) * (targetTileX - selfTileX) + (targetTileY - selfTileY) * (targetTileY - selfTileY);
		int sightRange = GameEngine.engine.sightRanges[levelIndex] & 255;
		if ((team != chaseTarget.team) && (distSq < sightRange * sightRange)) {
			// -2: no attack, -1: plain attack, otherwise the skill to use
			byte skill = -2;
			if (aiState != 3) { // not fleeing
				int dx = selfTileX - targetTileX;
				int dy = selfTileY - targetTileY;
				if (dx < 0) {
					dx = -dx;
				}
				if (dy < 0) {
					dy = -dy;
				}
				// closeEnough means diagonally adjacent. The second test means lying on a diagonal
				// through the target within three tiles, the same tile included.
				boolean closeEnough = (dx == 1) && (dy == 1);
				boolean nearOrtho = (dx == dy) && (dy < 4);
				short mask = GameEngine.engine.skillMasks[levelIndex];
				short bit = 1;
				byte[] candidates = new byte[17];
				int count = 0;
				// Skill i is available when bit i of the level's mask is set. Only bits 0 to 13
				// are read, and skills 6, 8 and 9 never pass the shape test here. A skill also
				// needs findSkillTarget to find a target.
				for (byte skillIndex = 0; skillIndex < 14; skillIndex++) {
					if ((mask & bit) != 0) {
						boolean shapeFits = false;
						switch (skillIndex) {
							case 0:
							case 2:
							case 3:
							case 4:
							case 5:
							case 11:
							case 12:
								shapeFits = closeEnough;
								break;
							case 1:
							case 13:
								shapeFits = nearOrtho;
								break;
							case 7:
							case 10:
								shapeFits = true;
								break;
							default:
								break;
						}
						if (shapeFits && (GameEngine.engine.findSkillTarget(this, skillIndex, false) != -1)) {
							candidates[count++] = skillIndex;
						}
					}
					bit <<= 1;
				}
				if (count > 0 || closeEnough) {
					// A roll below count picks that candidate. Any higher roll leaves skill at -2,
					// which falls back to a plain attack only when diagonally adjacent.
					int roll;
					// Each candidate has a one in five chance
					if (count > 0 && (roll = GameScreen.randomRange(0, count * 5 - 1)) < count) {
						skill = candidates[roll];
					}
					if ((skill == -2) && closeEnough) {
						skill = -1;
					}
					// Facing changes only when the target lies strictly diagonal; the same row or
					// column keeps the current direction.
					if (skill != -2) {
						// Face the target
						if (selfTileX < targetTileX && selfTileY < targetTileY) {
							setDirection((byte) 1, false);
						} else if (selfTileX > targetTileX && selfTileY < targetTileY) {
							setDirection((byte) 2, false);
						} else if (selfTileX < targetTileX && selfTileY > targetTileY) {
							setDirection((byte) 0, false);
						} else if (selfTileX > targetTileX && selfTileY > targetTileY) {
							setDirection((byte) 3, false);
						}
					}
				}
			}
			// No attack chosen: drop any wind-up and move instead, unless cooldown holds the
			// sprite still.
			if (skill == -2) {
				waiting = false;
				aggressive = false;
				if (cooldown > 0) {
					return;
				}
				// Pick the best neighbouring tile: lowest value when approaching, highest when fleeing
				int fallbackX = selfTileX;
				int fallbackY = selfTileY;
				// aiState 1 accepts path values from 2 up to below 20, and aiState 3 accepts any
				// value above 1. With other states no tile qualifies and the sprite stays put.
				byte fallbackScore = (aiState == 1 ? (byte) 20 : (byte) 0);
				int dirX = targetTileX > selfTileX ? -1 : 1;
				int dirY = targetTileY > selfTileY ? -1 : 1;
				if (aiState == 3) {
					dirX = -dirX;
					dirY = -dirY;
				}
				// The scan starts on the side nearest the target, or furthest from it when
				// fleeing. Strict comparisons keep the first of equal tiles, so ties go to that
				// side.
				for (int y = selfTileY - dirY; y != selfTileY + dirY + dirY; y += dirY) {
					for (int x = selfTileX - dirX; x != selfTileX + dirX + dirX; x += dirX) {
						byte pathValue;
						if ((y >= 0) && (x >= 0) && (y < GameEngine.engine.rowCount) && (x < GameEngine.engine.columnCount)
								&& (pathValue = GameEngine.pathMap[y][x]) > 1
								&& ((aiState == 1 && pathValue < fallbackScore) || (aiState == 3 && pathValue > fallbackScore))) {
							fallbackScore = pathValue;
							fallbackX = x;
							fallbackY = y;
						}
					}
				}
				// Position of the chosen tile in the 3x3 block around this sprite; 4 is the centre
				int cell = (fallbackY - selfTileY + 1) * 3 + (fallbackX - selfTileX + 1);
				if (aiState == 2) { // holds its place
					cell = 4;
				}
				// Tiles map to facings: up-left and left turn NW, up and up-right NE, right and
				// down-right SE, down-left and down SW. A tile one right and one down gives cell 8
				// and SE.
				switch (cell) {
					case 0:
					case 3:
						setDirection((byte) 3, false);
						break;
					case 1:
					case 2:
						setDirection((byte) 0, false);
						break;
					case 5:
					case 8:
						setDirection((byte) 1, false);
						break;
					case 6:
					case 7:
						setDirection((byte) 2, false);
						break;
					default:
						break;
				}
				if (cell != 4) {
					advance();
				}
				return;
			}
			// An attack first starts an aggressive wind-up. The skill is cast on a later update
			// once the wait has ended, and it is re-chosen then.
			if (!aggressive) {
				setAggressive(true);
				return;
			}
			if (!waiting) {
				GameEngine.engine.castSkill(this, skill);
				return;
			}
		} else {
			// Wander: step or turn at random
			int wanderRoll = GameScreen.randomRange(0, 9);
			// Rolls 0 to 4 take a step, 5 turns to a random direction, and any other roll stands
			// still.
			if (wanderRoll < 5) {
				advance();
			} else if (wanderRoll == 5) {
				setDirection((byte) GameScreen.randomRange(0, 3), false);
			}
		}
	}

	/**
	 * No bounds check is made here; advance clamps afterwards. Positions are shorts, so very large
	 * moves wrap.
	 */
	public final void move(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	/**
	 * Wraps to 0 at frameCount, which update treats as the end of a cycle.
	 */
	public final void nextFrame() {
		++frameIndex;
		if (frameIndex >= frameCount()) {
			frameIndex = 0;
		}
	}

	/**
	 * Uses the raw position and sheet size without the collision offset, inclusive at the edges.
	 */
	public final boolean intersects(int x, int y, int w, int h) {
		if (posY + getHeight() < y || posY > y + h || posX + getWidth() < x || posX > x + w) {
			return false;
		}
		return true;
	}

	/**
	 * Dead sprites draw nothing, and everything is drawn relative to the engine camera.
	 */
	public final void paint(Graphics graphics) {
		if (!alive) {
			return;
		}
		if (type == 6) {
			graphics.setFont(GameScreen.font);
			GameScreen.drawShadowText(graphics, text, posX - GameEngine.cameraX, posY - GameEngine.cameraY, textColor);
			return;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// frameSequence entries index the source sheet's tileIndices, which then pick the pixel
		// frame and transform.
		byte frameIndex = frameSequence[this.frameIndex];
		source.drawFrame(dg, frameIndex, posX - GameEngine.cameraX, posY - GameEngine.cameraY);
		if (type == 0) {
			short width = getWidth();
			// att[4] and [5] must be nonzero. Hp 30 of 60 on a 24-pixel sprite gives a
			// 12-pixel bar.
			int hpWidth = (GameEngine.hp * width) / GameEngine.att[4];
			if (hpWidth > width) {
				hpWidth = width;
			}
			int mpWidth = (GameEngine.energy * width) / GameEngine.att[5];
			if (mpWidth > width) {
				mpWidth = width;
			}
			// The red hp bar sits 8 pixels above the sprite and the blue energy bar 4 above, each
			// 3 pixels tall.
			graphics.setColor(0xff0000);
			graphics.fillRect(posX - GameEngine.cameraX, posY - GameEngine.cameraY - 8, hpWidth, 3);
			graphics.setColor(0xff);
			graphics.fillRect(posX - GameEngine.cameraX, posY - GameEngine.cameraY - 4, mpWidth, 3);
		}
	}

	/**
	 * Starts a wait with timer at 0. Aggressive shows the walk sequence for the facing, through a
	 * forced setDirection that also resets tick; otherwise the action sequence for the facing is
	 * shown.
	 */
	public final void setAggressive(boolean aggressive) {
		waiting = true;
		this.aggressive = aggressive;
		timer = 0;
		if (this.aggressive) {
			setDirection(direction, true);
		} else {
			switch (direction) {
				case 0: // NE
				{
					setFrameSequence(GameEngine.actionNE);
					break;
				}
				case 2: // SW
				{
					setFrameSequence(GameEngine.actionSW);
					break;
				}
				case 1: // SE
				{
					setFrameSequence(GameEngine.actionSE);
					break;
				}
				case 3: // NW
				{
					setFrameSequence(GameEngine.actionNW);
					break;
				}
			}
		}
	}

	/**
	 * Leaves the animation running when the facing is unchanged, unless forced. Resetting timer
	 * restarts any wait count, and resetting tick discards movement built up for advance.
	 */
	public final void setDirection(byte direction, boolean forceUpdate) {
		if ((direction != this.direction) || forceUpdate) {
			this.direction = direction;
			switch (this.direction) {
				case 0: // NE
				{
					setFrameSequence(GameEngine.walkNE);
					break;
				}
				case 2: // SW
				{
					setFrameSequence(GameEngine.walkSW);
					break;
				}
				case 1: // SE
				{
					setFrameSequence(GameEngine.walkSE);
					break;
				}
				case 3: // NW
				{
					setFrameSequence(GameEngine.walkNW);
					break;
				}
			}
			timer = 0;
			tick = 0;
		}
	}

	/**
	 * Restarting at 0 keeps frameIndex inside a new sequence that may be shorter than the old one.
	 */
	public final void setFrameSequence(byte frameSequence[]) {
		this.frameSequence = frameSequence;
		frameIndex = 0;
	}

	/**
	 * Values outside the short range are truncated.
	 */
	public final void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}
}
