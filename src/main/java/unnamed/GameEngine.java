/*
 * Drives a MIDP canvas game from one thread: run calls update and paint every speedFactor
 * milliseconds. update gives each frame to queued GameScreen actions first, then to the top
 * screen, and to the world only when no screen is open. Key events set held and latched bit masks
 * that pressed reads or consumes. Preferences, the hero and level info live in record stores r0,
 * r1 and r2. Loading needs prepareLoad before finishLoading, and loadSprites before loadMap.
 * sprites holds the hero at 0, map characters below mapSpriteCount and effects after them, while
 * event scripts in the map block feed the action queue one step at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import midlet.TrialMidlet;

/**
 * Runs the game: the update and paint loop, keys, the screen stack, records, music, loading and
 * the world with its combat, enemy AI and scripted events.
 */
public final class GameEngine extends Canvas implements Runnable {
	/**
	 * Set by the constructor so static methods such as resetGame reach the running instance.
	 */
	public static GameEngine engine;
	public static int screenWidth;
	public static int screenHeight;
	public static int cameraX;
	public static int cameraY;
	/** Milliseconds per update. */
	public static int speedFactor = 50;
	/** Bits 4-15 level, bits 0-3 difficulty. */
	public static short saveHeader = 1 << 4;
	/**
	 * Hero attributes. Index 4 is maximum hp, 5 maximum energy, 6 attack power, 7 defence and 9
	 * dodge chance in percent, as read by castSkill, hit and maxHp.
	 */
	public static short[] att = new short[10];
	public static short hp;
	public static short energy;
	public static short level;
	public static short experience;
	public static short freePoints;
	public static int money;
	public static int[] eq = new int[4];
	/**
	 * Packed item ints. A zero entry is an empty slot, and useFirst keeps the filled ones packed
	 * to the front.
	 */
	public static int[] inventory = new int[16];
	public static byte[] shopItemIds = new byte[0];
	public static byte[] shopQualities = new byte[0];
	public static int[] shopPrices = new int[0];
	/** 0 blocked, otherwise 2 plus the walking distance from the hero's tile. */
	public static byte[][] pathMap;
	/**
	 * Frame sequences into the shared layout of every character sheet: frames 0-1 walk NE, 2-3 walk
	 * SE, 4 acts NE, 5 acts SE; the west-facing ones are the same frames flipped horizontally.
	 */
	public static byte[] walkNE = { 0, 1 };
	public static byte[] walkSE = { 2, 3 };
	public static byte[] walkNW = { 4, 5 };
	public static byte[] walkSW = { 6, 7 };
	public static byte[] actionNE = { 8 };
	public static byte[] actionSE = { 9 };
	public static byte[] actionNW = { 10 };
	public static byte[] actionSW = { 11 };
	/**
	 * One entry per frame number used by the sequences above; every sheet receives this table when
	 * loadSprites cuts it.
	 */
	private static final short[] SHEET_TILES = { 0, 256, 512, 768, 2, 258, 514, 770, 1024, 1280, 1026, 1282 };
	private static final byte[] EFFECT_FRAMES = { 0, 1, 2 };
	/**
	 * Energy the hero pays for skills 0-8, indexed by skill; castSkill never charges enemies.
	 */
	private static final byte[] SKILL_COSTS = { 6, 4, 5, 8, 6, 6, 6, 8, 5 };
	/** Tile offsets of the four directions NE, SE, SW, NW. */
	private static final int[] DIR_X = { 1, 1, -1, -1 };
	private static final int[] DIR_Y = { -1, 1, 1, -1 };
	/**
	 * Slots after the map's characters, kept for effects and floating texts. Spawns do nothing
	 * once every slot holds a living sprite.
	 */
	private static final int EFFECT_SLOTS = 16;
	private static final int HERO_SHEET = 0;
	private static final int EFFECT_SHEET = 5;

	public Sprite[] sprites;
	public int tileWidth;
	public int tileHeight;
	public int mapWidth;
	public int mapHeight;
	public int columnCount;
	public int rowCount;
	public byte[] sightRanges;
	public short[] skillMasks;
	public int currentLevel;
	public int stage;
	public long frameTime;
	/**
	 * Set from latchedKeys at the start of each update; when it is false at the end of the frame,
	 * update drops every latched press. updateWorld always clears it, so presses never outlive a
	 * world frame.
	 */
	public boolean keyPending;

	private final TrialMidlet midlet;
	final Vector screens = new Vector();
	private boolean paused;
	/**
	 * Bits of keys now down, cleared on release. latchedKeys keeps a press until pressed consumes
	 * it or the frame drops it.
	 */
	private int heldKeys;
	private int latchedKeys;
	Player music;
	private Hashtable files = new Hashtable();
	private Sprite[] sheets;
	private Image background;
	private byte[] tiles;
	/**
	 * The raw map block. Event scripts are read from it by byte offset, so it must stay the block
	 * loadMap parsed.
	 */
	private byte[] mapBlock;
	private int mapSpriteCount;
	private short[] spriteHp;
	/**
	 * Per-sprite index of the event that talking to that character starts; a negative value means
	 * none.
	 */
	private byte[] spriteEvent;
	/**
	 * frameTime after which a sprite's buff flags clear; one deadline covers all of a sprite's
	 * buffs.
	 */
	private long[] buffEnd;
	private short[] kindHp;
	private short[] kindAttack;
	private short[] kindDefence;
	private short[] kindExp;
	private short[] kindMoney;
	/**
	 * Byte offsets into mapBlock where each event script begins, found by skimming every step at
	 * load.
	 */
	private int[] eventStarts;
	/**
	 * Triples of tile x, tile y and event index; stepping onto that tile starts that event.
	 */
	private byte[] triggers;
	/**
	 * Offset of the running event's next step in mapBlock, or -1 when none runs. While it is set,
	 * heroInput is skipped.
	 */
	private int eventPos = -1;
	/**
	 * Tile that pathMap was filled from; -1 forces a refill on the next updatePaths.
	 */
	private int heroTile = -1;
	private int startX;
	private int startY;
	/** Where finishLoading places the hero; -1 for the map's start. */
	private int heroX = -1;
	private int heroY;
	/** Set by unloadMap on a move to another level: the state in memory is the one to load. */
	private boolean levelChange;
	private boolean heroMoving;
	private int moveTargetX;
	private int moveTargetY;

	/**
	 * Reads preferences from record 0 in the order writeState writes them; a short record leaves
	 * the fields not yet read at their defaults. Then it pushes screen 0 as the first screen.
	 */
	public GameEngine(TrialMidlet midlet) {
		this.midlet = midlet;
		engine = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		byte[] state = readRecord((byte) 0);
		if (state != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
				GameScreen.prefMusic = in.readBoolean();
				GameScreen.prefSound = in.readBoolean();
				GameScreen.prefVibration = in.readBoolean();
				GameScreen.prefDifficulty = in.readByte();
				GameScreen.sessionId = in.readInt();
			} catch (IOException e) {
			}
		}
		GameScreen.proxyHost = midlet.getAppProperty("Proxy-Host");
		GameScreen.userAgent = midlet.getAppProperty("User-Agent");
		setScreen(new GameScreen((byte) 0), true);
	}

	/**
	 * Loops while the MIDlet's current canvas is this engine. Once another canvas is set, the loop
	 * ends, releases the music and destroys the MIDlet.
	 */
	public void run() {
		while (TrialMidlet.instance.canvas == this) {
			long start = System.currentTimeMillis();
			// Nothing advances while the host has paused the game or shows something else, such as
			// the trial's message.
			if (!paused && isShown()) {
				// update runs under the same lock as paint, the key handlers and setScreen, so the
				// world is never drawn or keyed while half updated.
				synchronized (this) {
					frameTime = start;
					update();
				}
				repaint();
				serviceRepaints();
			}
			// Sleeps the rest of the frame so updates start every speedFactor ms. A frame that ran
			// long still sleeps 1 ms: a 70 ms frame at 50 gives rest -20 and sleeps 1.
			long rest = speedFactor - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		releaseMedia();
		midlet.notifyDestroyed();
	}

	/**
	 * Closes the music player; resumeGame builds a new one from the resource if music is on.
	 */
	public void pauseGame(int reason) {
		paused = true;
		stopSound(0);
	}

	public void resumeGame(int reason, int arg) {
		paused = false;
		playSound(0, 0);
	}

	/**
	 * Exactly one layer runs per frame: pending actions block the screens, and any open screen
	 * blocks the world.
	 */
	private void update() {
		keyPending = latchedKeys != 0;
		if (GameScreen.actionQueue.size() > 0) {
			GameScreen.processActions();
		} else if (screens.size() > 0) {
			((GameScreen) screens.lastElement()).update();
		} else {
			updateWorld();
		}
		// Latched presses carry into the next frame only while keyPending is still true here.
		if (!keyPending) {
			latchedKeys = 0;
		}
	}

	protected synchronized void paint(Graphics g) {
		// Walks down to the topmost opaque screen and paints from there upward; the world is drawn
		// only when no screen is opaque. With screens [A opaque, B, C], painting starts at A and
		// the world is skipped. Index 0 is never tested in the loop but in the check below.
		int top = screens.size() - 1;
		while (top > 0 && !((GameScreen) screens.elementAt(top)).isOpaque()) {
			top--;
		}
		if (top < 0 || !((GameScreen) screens.elementAt(top)).isOpaque()) {
			paintWorld(g);
		}
		for (int i = top < 0 ? 0 : top; i < screens.size(); i++) {
			((GameScreen) screens.elementAt(i)).paint(g);
		}
		// Queued actions draw over every screen.
		GameScreen.paintActions(g);
	}

	// ---------------------------------------------------------------- keys

	/** Game key codes for a key: 0-3 directions, 4 fire, 9/10 soft keys, 12-21 number keys. */
	private int keyBits(int keyCode) {
		// Number keys 1-9 take bits 12-20. Keys 2, 8, 4, 6 and 5 also act as up, down, left, right
		// and fire, so KEY_NUM6 gives 1 << 17 | 8.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			int bits = 1 << (12 + keyCode - KEY_NUM1);
			switch (keyCode) {
				case KEY_NUM2:
					return bits | 1;
				case KEY_NUM8:
					return bits | 2;
				case KEY_NUM4:
					return bits | 4;
				case KEY_NUM6:
					return bits | 8;
				case KEY_NUM5:
					return bits | 16;
			}
			return bits;
		}
		if (keyCode == KEY_NUM0) {
			return 1 << 21;
		}
		// The negative codes -6 and -7 are matched before getGameAction, so they never turn into a
		// direction.
		if (keyCode == -6) {
			return 1 << 9;
		}
		if (keyCode == -7) {
			return 1 << 10;
		}
		// getGameAction throws for codes it does not know; those, like unmapped codes, give no
		// bits.
		try {
			switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case DOWN:
					return 2;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				case FIRE:
					return 16;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		// Both masks are set, so a tap shorter than a frame is still seen through the latch after
		// keyReleased clears the held bit.
		heldKeys |= bits;
		latchedKeys |= bits;
		keyPending = latchedKeys != 0;
	}

	protected synchronized void keyReleased(int keyCode) {
		heldKeys &= ~keyBits(keyCode);
	}

	/** With consume, reports and takes a waiting press of code; without, whether it is held. */
	public boolean pressed(int code, boolean consume) {
		// code is a bit position from keyBits, for example 4 for fire or 12 for key 1.
		int bit = 1 << code;
		if (!consume) {
			return (heldKeys & bit) != 0;
		}
		if ((latchedKeys & bit) == 0) {
			return false;
		}
		latchedKeys &= ~bit;
		return true;
	}

	/**
	 * Drops every waiting press. Because keyPending is now false, update also clears latchedKeys
	 * at the end of the frame.
	 */
	public void finishAction() {
		latchedKeys = 0;
		keyPending = false;
	}

	// ---------------------------------------------------------------- screens

	/** Pushes a screen, or removes the top one for null. Presses not yet taken act on neither. */
	public synchronized void setScreen(GameScreen screen, boolean push) {
		latchedKeys = 0;
		if (screen != null) {
			screens.addElement(screen);
		} else if (screens.size() > 0) {
			((GameScreen) screens.lastElement()).releaseResources();
			screens.removeElementAt(screens.size() - 1);
		}
	}

	public synchronized void clearScreens() {
		// Pops one screen at a time so each releases its resources.
		while (screens.size() > 0) {
			setScreen(null, true);
		}
	}

	// ---------------------------------------------------------------- records

	public static byte[] readRecord(byte n) {
		// Each slot is its own store named r plus the number, holding one record. Any failure,
		// including a missing store, returns null.
		try {
			RecordStore store = RecordStore.openRecordStore("r" + n, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void clearRecord(byte n) {
		try {
			RecordStore.deleteRecordStore("r" + n);
		} catch (Exception e) {
		}
	}

	private static boolean writeRecord(int n, byte[] data) {
		// Deleting the store first makes the data always land as record 1, where readRecord looks.
		// A failed write leaves the slot empty.
		clearRecord((byte) n);
		try {
			RecordStore store = RecordStore.openRecordStore("r" + n, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void clearSave() {
		clearRecord((byte) 1);
	}

	public static void writeState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Field order must match the constructor's reads of record 0.
			out.writeBoolean(GameScreen.prefMusic);
			out.writeBoolean(GameScreen.prefSound);
			out.writeBoolean(GameScreen.prefVibration);
			out.writeByte(GameScreen.prefDifficulty);
			out.writeInt(GameScreen.sessionId);
		} catch (IOException e) {
		}
		writeRecord(0, bytes.toByteArray());
	}

	public boolean saveAll() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Sprite hero = sprites[0];
		try {
			// Field order must match prepareLoad. The record is 123 bytes: 7 for the header,
			// position and direction, 20 for att, 10 for the stats, 4 for money, 16 for eq, 64 for
			// the inventory and 2 for the quick skills.
			out.writeShort(saveHeader);
			out.writeShort(hero.posX);
			out.writeShort(hero.posY);
			out.writeByte(hero.direction);
			for (int i = 0; i < att.length; i++) {
				out.writeShort(att[i]);
			}
			out.writeShort(hp);
			out.writeShort(energy);
			out.writeShort(level);
			out.writeShort(experience);
			out.writeShort(freePoints);
			out.writeInt(money);
			for (int i = 0; i < eq.length; i++) {
				out.writeInt(eq[i]);
			}
			for (int i = 0; i < inventory.length; i++) {
				out.writeInt(inventory[i]);
			}
			out.writeByte(GameScreen.QUICK_SKILL_A);
			out.writeByte(GameScreen.QUICK_SKILL_B);
		} catch (IOException e) {
			return false;
		}
		return writeRecord(1, bytes.toByteArray());
	}

	/**
	 * Restores record 1, or sets up a new game without one. After a move to another level the
	 * state in memory is the one to load, so nothing is read.
	 */
	public void prepareLoad() throws IOException {
		// A level change keeps the hero's stats in memory and only carries its pixel position to
		// finishLoading.
		if (levelChange) {
			levelChange = false;
			heroX = sprites[0].posX;
			heroY = sprites[0].posY;
			return;
		}
		byte[] save = readRecord((byte) 1);
		if (save == null) {
			// A new game starts on level 1 (1 << 4) with the chosen difficulty in the low four
			// bits; difficulty 2 gives header 18.
			saveHeader = (short) (1 << 4 | GameScreen.prefDifficulty);
			att = new short[] { 10, 8, 6, 5, 0, 0, 0, 0, 0, 0 };
			// eq becomes a fresh array before applyEquipmentStats reads it. hp and energy then
			// start at att[4] and att[5] as they stand after that call.
			GameScreen.applyEquipmentStats(att, eq = new int[4]);
			hp = att[4];
			energy = att[5];
			level = 1;
			experience = 0;
			freePoints = 0;
			money = 100;
			inventory = new int[16];
			inventory[0] = GameScreen.makeStack(1 << 24, 5);
			inventory[1] = GameScreen.makeStack(4 << 24, 5);
			inventory[2] = GameScreen.generateItem((byte) 22, (byte) 1);
			GameScreen.QUICK_SKILL_A = -1;
			GameScreen.QUICK_SKILL_B = -1;
			// -1 makes finishLoading stand the hero on the map's start tile.
			heroX = -1;
			return;
		}
		// A record shorter than saveAll writes ends in an EOFException that reaches the caller.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
		saveHeader = in.readShort();
		heroX = in.readShort();
		heroY = in.readShort();
		// sprites[0] must already exist here, although the new-game branch never touches sprites.
		sprites[0].setDirection(in.readByte(), true);
		for (int i = 0; i < att.length; i++) {
			att[i] = in.readShort();
		}
		hp = in.readShort();
		energy = in.readShort();
		level = in.readShort();
		experience = in.readShort();
		freePoints = in.readShort();
		money = in.readInt();
		for (int i = 0; i < eq.length; i++) {
			eq[i] = in.readInt();
		}
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = in.readInt();
		}
		GameScreen.QUICK_SKILL_A = in.readByte();
		GameScreen.QUICK_SKILL_B = in.readByte();
	}

	/** Loads the level of saveHeader, places the hero and leaves only the loading screen. */
	public synchronized void finishLoading() throws IOException {
		// Order matters: loadMap rebuilds sprites but reuses the old hero, so the hero is placed
		// only afterwards, and then the camera and path map follow it. All screens but the last
		// pushed are released.
		initWorld();
		// Difficulty comes from the header's low four bits, so a header read from a save overrides
		// the preference.
		setDifficulty(saveHeader & 0xF);
		loadMap();
		Sprite hero = sprites[0];
		if (heroX < 0) {
			placeOnTile(hero, startX, startY);
		} else {
			hero.setPosition(heroX, heroY);
		}
		activate(hero, true);
		updatePaths();
		while (screens.size() > 1) {
			((GameScreen) screens.elementAt(0)).releaseResources();
			screens.removeElementAt(0);
		}
	}

	/** Stores a downloaded level: the map block and named files in "dir" and "file", info as record 2. */
	public static boolean install(byte[] map, String[] names, Object[] data, byte[] info) {
		try {
			// Old stores are deleted so record ids restart at 1. A name in "dir" and its data in
			// "file" then share an id, and the map block is always id 1.
			RecordStore.deleteRecordStore("dir");
		} catch (Exception e) {
		}
		try {
			RecordStore.deleteRecordStore("file");
		} catch (Exception e) {
		}
		try {
			RecordStore dir = RecordStore.openRecordStore("dir", true);
			RecordStore file = RecordStore.openRecordStore("file", true);
			for (int i = -1; i < names.length; i++) {
				byte[] name = (i < 0 ? "map" : names[i]).getBytes("UTF-8");
				byte[] bytes = i < 0 ? map : (byte[]) data[i];
				dir.addRecord(name, 0, name.length);
				file.addRecord(bytes, 0, bytes.length);
			}
			dir.closeRecordStore();
			file.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		// Record 2 is written only when both stores were filled.
		return writeRecord(2, info);
	}

	/** The installed file of that name, or null. */
	private static byte[] readInstalled(String name) {
		try {
			RecordStore dir = RecordStore.openRecordStore("dir", false);
			RecordStore file = RecordStore.openRecordStore("file", false);
			byte[] found = null;
			// Stops at the first matching name, so a duplicate name yields the earlier file.
			for (int id = 1; id <= dir.getNumRecords() && found == null; id++) {
				if (name.equals(new String(dir.getRecord(id), "UTF-8"))) {
					found = file.getRecord(id);
				}
			}
			dir.closeRecordStore();
			file.closeRecordStore();
			return found;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readInstalledMap() {
		return readInstalled("map");
	}

	/** The level number stored at off, as the first short of a map block. */
	public static short readLevel(byte[] bytes, int off) {
		// Two big-endian bytes form the short; bytes 0x00 0x03 give level 3.
		return (short) ((bytes[off] & 0xFF) << 8 | bytes[off + 1] & 0xFF);
	}

	// ---------------------------------------------------------------- sound

	public void playSound(int id, int count) {
		try {
			// Id 0 is the looping MIDI music, created only while music is on and no player exists.
			// Any other id plays a 120 ms tone whose note rises 4 per id, so id 2 gives note 68. A
			// failure leaves music null, so the next call tries again.
			if (id == 0) {
				if (GameScreen.prefMusic && music == null) {
					music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
					music.setLoopCount(-1);
					music.start();
				}
			} else if (GameScreen.prefSound) {
				Manager.playTone(60 + id * 4, 120, 80);
			}
		} catch (Exception e) {
			music = null;
		}
	}

	public void stopSound(int id) {
		// Only the music is stopped; tones end on their own.
		if (id == 0) {
			releaseMedia();
		}
	}

	public void releaseMedia() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	// ---------------------------------------------------------------- loading

	/** Reads a package: a short count, then for each entry a UTF name and a short-length block. */
	public void loadPackage(String name) throws IOException {
		InputStream stream = getClass().getResourceAsStream(name);
		// A missing resource throws with its name as the message.
		if (stream == null) {
			throw new IOException(name);
		}
		DataInputStream in = new DataInputStream(stream);
		// The table is replaced, so files from an earlier package are gone.
		files = new Hashtable();
		for (int count = in.readShort(); count > 0; count--) {
			String entry = in.readUTF();
			// The length is read unsigned, so one entry holds up to 65535 bytes.
			byte[] data = new byte[in.readShort() & 0xFFFF];
			in.readFully(data);
			files.put(entry, data);
		}
		in.close();
	}

	/** The named file: from the installed level when it has one, else from the package. */
	private byte[] file(String name) {
		// Level 1 always uses the package; other levels look in the installed stores first.
		byte[] data = currentLevel != 1 ? readInstalled(name) : null;
		return data != null ? data : (byte[]) files.get(name);
	}

	private static Image image(byte[] png) {
		return Image.createImage(png, 0, png.length);
	}

	/** Cuts the sheets listed in "sheets" (image name, frame width and height) into sprite sheets. */
	public void loadSprites() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) files.get("sheets")));
		// The sheet count comes first; each sheet then gives its image name, frame width and frame
		// height.
		sheets = new Sprite[in.readByte()];
		for (int i = 0; i < sheets.length; i++) {
			Image png = image((byte[]) files.get(in.readUTF()));
			// Each PNG is copied into a mutable image of the same size before it is cut into
			// frames.
			Image mutable = Image.createImage(png.getWidth(), png.getHeight());
			mutable.getGraphics().drawImage(png, 0, 0, Graphics.TOP | Graphics.LEFT);
			sheets[i] = new Sprite(mutable, in.readByte(), in.readByte(), SHEET_TILES, null);
		}
	}

	/**
	 * Map block: short level, byte columns, rows, tile width and height, a tile byte per cell (bit
	 * 7 blocked), the hero start, enemy kinds, sprites, trigger tiles and events.
	 */
	public void loadMap() throws IOException {
		// The level sits in bits 4-15 of saveHeader, so header 0x32 wants level 3. Level 1 comes
		// from the package and any other level from the installed map, which must carry the same
		// number.
		int wanted = saveHeader >> 4 & 0xFFF;
		mapBlock = wanted == 1 ? (byte[]) files.get("map") : readInstalledMap();
		if (mapBlock == null || readLevel(mapBlock, 0) != wanted) {
			throw new IOException("level " + wanted);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapBlock));
		currentLevel = in.readShort();
		columnCount = in.readByte();
		rowCount = in.readByte();
		tileWidth = in.readByte();
		tileHeight = in.readByte();
		// With 20 columns of 16-pixel tiles, the map is 320 pixels wide.
		mapWidth = columnCount * tileWidth;
		mapHeight = rowCount * tileHeight;
		tiles = new byte[columnCount * rowCount];
		in.readFully(tiles);
		startX = in.readByte();
		startY = in.readByte();

		int kinds = in.readByte();
		byte[] kindSheet = new byte[kinds];
		byte[] kindSpeed = new byte[kinds];
		byte[] kindAi = new byte[kinds];
		sightRanges = new byte[kinds];
		skillMasks = new short[kinds];
		kindHp = new short[kinds];
		kindAttack = new short[kinds];
		kindDefence = new short[kinds];
		kindExp = new short[kinds];
		kindMoney = new short[kinds];
		for (int k = 0; k < kinds; k++) {
			kindSheet[k] = in.readByte();
			sightRanges[k] = in.readByte();
			skillMasks[k] = in.readShort();
			kindHp[k] = in.readShort();
			kindAttack[k] = in.readShort();
			kindDefence[k] = in.readShort();
			kindSpeed[k] = in.readByte();
			kindAi[k] = in.readByte();
			kindExp[k] = in.readShort();
			kindMoney[k] = in.readShort();
		}

		// The hero survives a reload and is reused. Only the first load creates it, on the start
		// tile with sheet 0.
		Sprite hero = sprites != null && sprites[0] != null ? sprites[0] : null;
		// Slot 0 is the hero, so the stored count plus one gives the characters; EFFECT_SLOTS more
		// follow them.
		mapSpriteCount = 1 + in.readByte();
		sprites = new Sprite[mapSpriteCount + EFFECT_SLOTS];
		spriteHp = new short[sprites.length];
		spriteEvent = new byte[sprites.length];
		buffEnd = new long[sprites.length];
		if (hero == null) {
			hero = placeSprite(0, HERO_SHEET, startX, startY, 1);
			hero.speed = 3;
		}
		sprites[0] = hero;
		spriteEvent[0] = -1;
		for (int i = 1; i < mapSpriteCount; i++) {
			byte type = in.readByte();
			int kind = in.readByte();
			// Type 1 is an enemy whose kind picks its sheet; for other types the kind byte is the
			// sheet index itself. Tile x, tile y and direction bytes follow.
			Sprite s = placeSprite(type, type == 1 ? kindSheet[kind] : kind, in.readByte(), in.readByte(), in.readByte());
			// groupKey is the sprite's own slot index.
			s.groupKey = (byte) i;
			spriteEvent[i] = in.readByte();
			if (type == 1) {
				s.levelIndex = (byte) kind;
				s.speed = kindSpeed[kind];
				s.aiState = kindAi[kind];
				// Kinds that see nothing are villagers on the hero's side.
				s.team = (byte) (sightRanges[kind] == 0 ? 0 : 1);
				spriteHp[i] = kindHp[kind];
			}
			sprites[i] = s;
		}
		triggers = new byte[in.readByte() * 3];
		in.readFully(triggers);
		eventStarts = new int[in.readByte()];
		for (int e = 0; e < eventStarts.length; e++) {
			// Records where each event starts, then skims its steps through the closing 0 so the
			// stream reaches the next event.
			eventStarts[e] = mapBlock.length - in.available();
			while (skipStep(in)) {
			}
		}
		pathMap = new byte[rowCount][columnCount];
		// -1 makes the next updatePaths refill pathMap for the new map.
		heroTile = -1;
		reloadTiles();
	}

	private Sprite placeSprite(int type, int sheet, int x, int y, int direction) {
		Sprite s = new Sprite((byte) type, sheets[sheet]);
		// Walkers collide with their foot box, one tile high.
		s.setBounds(0, s.getHeight() - tileHeight, s.getWidth() - 1, tileHeight - 1);
		placeOnTile(s, x, y);
		s.setDirection((byte) direction, true);
		return s;
	}

	/** Stands the sprite on that tile: its left edge on the tile's, its bottom edge on the tile's. */
	void placeOnTile(Sprite s, int x, int y) {
		// Tile (3, 2) with 16-pixel tiles and a 32-pixel sprite puts it at (48, 16).
		s.setPosition(x * tileWidth, (y + 1) * tileHeight - s.getHeight());
	}

	public void unloadMap() {
		// Marks the next prepareLoad to keep the in-memory state. updateWorld and paintWorld stop
		// drawing and updating while background is null.
		levelChange = true;
		background = null;
		tiles = null;
	}

	/** Resets the hero and the per-map state; a running event goes on after a reload. */
	public void initWorld() {
		// stage 0 means the hero is alive; updateWorld reacts to any other value.
		stage = 0;
		heroMoving = false;
		if (sprites != null) {
			Sprite hero = sprites[0];
			hero.alive = true;
			hero.flags = 0;
			hero.cooldown = 0;
			hero.waiting = false;
			hero.pendingMove = false;
		}
	}

	public void setDifficulty(int difficulty) {
		GameScreen.prefDifficulty = (byte) difficulty;
	}

	/** Renders the map's tiles into the background image. */
	public void reloadTiles() {
		Image tileSet = image(file("tiles.png"));
		background = Image.createImage(mapWidth, mapHeight);
		Graphics g = background.getGraphics();
		for (int i = 0; i < tiles.length; i++) {
			int x = i % columnCount * tileWidth;
			int y = i / columnCount * tileHeight;
			g.setClip(x, y, tileWidth, tileHeight);
			// The low six bits of a tile pick its column in tiles.png. The clip shows only that
			// tile, so the strip is drawn shifted left: tile 5 at 16 px is drawn at x - 80.
			g.drawImage(tileSet, x - (tiles[i] & 0x3F) * tileWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// ---------------------------------------------------------------- world

	public static void resetGame() {
		// Drops queued actions and stops any running event.
		GameScreen.actionQueue.removeAllElements();
		engine.eventPos = -1;
	}

	private void updateWorld() {
		if (sprites == null || background == null) {
			return;
		}
		if (stage != 0) {
			// The hero has died and the message has closed.
			clearScreens();
			setScreen(new GameScreen((byte) 1), true);
			return;
		}
		Sprite hero = sprites[0];
		if (eventPos < 0) {
			heroInput(hero);
		}
		for (int i = 0; i < sprites.length; i++) {
			Sprite s = sprites[i];
			if (s != null && s.alive) {
				// Buffs lapse once frameTime passes buffEnd.
				if (s.flags != 0 && frameTime > buffEnd[i]) {
					s.flags = 0;
				}
				s.update();
				// Types 3-5 are effects; only those carrying damage test for hits each frame.
				if (s.type >= 3 && s.type <= 5 && s.damage != 0) {
					hitTargets(s);
				}
			}
		}
		updatePaths();
		// An event advances one step only while the queue and the screen stack are empty, so each
		// step waits for the previous one to finish.
		if (eventPos >= 0) {
			if (GameScreen.actionQueue.size() == 0 && screens.size() == 0) {
				stepEvent();
			}
		} else {
			// Outside events the camera snaps to the hero; during events it stays where the
			// scripts leave it.
			activate(hero, true);
		}
		keyPending = false;
	}

	private void heroInput(Sprite hero) {
		// Bit 9 opens screen 4, and no other input is taken this frame.
		if (pressed(9, true)) {
			setScreen(new GameScreen((byte) 4), true);
			return;
		}
		if (hero.waiting) {
			return;
		}
		// Up NE, right SE, down SW, left NW.
		int[] keys = { 0, 3, 1, 2 };
		for (int d = 0; d < 4; d++) {
			// Held and just-tapped keys both count, so a short tap still turns the hero. When
			// several are down, the last one in NE, SE, SW, NW order wins.
			if (pressed(keys[d], false) || pressed(keys[d], true)) {
				hero.setDirection((byte) d, false);
				hero.pendingMove = true;
			}
		}
		if (pressed(4, true)) {
			// Fire on a character that has an event starts that event; otherwise the hero makes a
			// plain attack.
			int npc = spriteAt(hero, tileX(hero) + DIR_X[hero.direction], tileY(hero) + DIR_Y[hero.direction]);
			if (npc > 0 && spriteEvent[npc] >= 0) {
				eventPos = eventStarts[spriteEvent[npc]];
			} else {
				castSkill(hero, (byte) -1);
			}
		} else if (pressed(18, true) && GameScreen.QUICK_SKILL_A >= 0) {
			castSkill(hero, GameScreen.QUICK_SKILL_A);
		} else if (pressed(20, true) && GameScreen.QUICK_SKILL_B >= 0) {
			castSkill(hero, GameScreen.QUICK_SKILL_B);
		} else if (pressed(12, true)) {
			useFirst(4);
		} else if (pressed(14, true)) {
			useFirst(5);
		}
	}

	/** Uses the first bag item of that type; an emptied slot closes up, as the bag screen does. */
	private void useFirst(int type) {
		for (int i = 0; i < inventory.length; i++) {
			if (GameScreen.getItemType(inventory[i]) == type) {
				GameScreen.useConsumable(i);
				if (inventory[i] == 0) {
					// Emptying slot 2 of 16 moves slots 3-15 down one and zeroes slot 15.
					System.arraycopy(inventory, i + 1, inventory, i, inventory.length - i - 1);
					inventory[inventory.length - 1] = 0;
				}
				return;
			}
		}
	}

	int tileX(Sprite s) {
		// A sprite's tile is the one under its horizontal middle and 4 pixels above its bottom;
		// posX 40, width 16 and 16-pixel tiles give column 3.
		return (s.posX + s.getWidth() / 2) / tileWidth;
	}

	int tileY(Sprite s) {
		return (s.posY + s.getHeight() - 4) / tileHeight;
	}

	/** The index of a living character other than self standing on that tile, or -1. */
	private int spriteAt(Sprite self, int x, int y) {
		for (int i = 0; i < mapSpriteCount; i++) {
			Sprite s = sprites[i];
			if (s != self && s.alive && tileX(s) == x && tileY(s) == y) {
				return i;
			}
		}
		return -1;
	}

	private boolean blockedTile(int x, int y) {
		// Off-map coordinates count as blocked, which keeps both the path fill and collisions
		// inside the map.
		return x < 0 || y < 0 || x >= columnCount || y >= rowCount || (tiles[y * columnCount + x] & 0x80) != 0;
	}

	public boolean isBlocked(int x1, int y1, int x2, int y2, int direction) {
		// Tests every tile that the pixel box [x1, x2) by [y1, y2) overlaps. With 16-pixel tiles,
		// x1 16 and x2 48 cover columns 1 and 2.
		for (int y = y1 / tileHeight; y <= (y2 - 1) / tileHeight; y++) {
			for (int x = x1 / tileWidth; x <= (x2 - 1) / tileWidth; x++) {
				if (blockedTile(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hitsOtherSprite(Sprite s) {
		// Only map characters are checked, not effects or texts.
		for (int i = 0; i < mapSpriteCount; i++) {
			Sprite other = sprites[i];
			if (other != s && s.collidesWith(other, false)) {
				return true;
			}
		}
		return false;
	}

	/** Refills pathMap from the hero's tile when the hero has moved to another tile. */
	private void updatePaths() {
		Sprite hero = sprites[0];
		int tile = tileY(hero) * columnCount + tileX(hero);
		if (tile == heroTile) {
			return;
		}
		// Triggers fire only on a real change of tile, not on the first fill after a load.
		if (heroTile >= 0) {
			checkTrigger(tileX(hero), tileY(hero));
		}
		heroTile = tile;
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				pathMap[y][x] = 0;
			}
		}
		int[] queue = new int[columnCount * rowCount];
		int head = 0;
		int tail = 0;
		// If the hero stands on a blocked or off-map tile, pathMap stays all zeros.
		if (tile >= 0 && tile < queue.length && !blockedTile(tile % columnCount, tile / columnCount)) {
			queue[tail++] = tile;
			pathMap[tile / columnCount][tile % columnCount] = 2;
		}
		while (head < tail) {
			int cell = queue[head++];
			int cx = cell % columnCount;
			int cy = cell / columnCount;
			int next = pathMap[cy][cx] + 1;
			// Spreads to all eight neighbours, diagonals included, one step further per ring.
			// Distances stop at 127 so the byte never wraps; a tile two steps away holds 4.
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int x = cx + dx;
					int y = cy + dy;
					if (!blockedTile(x, y) && pathMap[y][x] == 0 && next <= Byte.MAX_VALUE) {
						pathMap[y][x] = (byte) next;
						queue[tail++] = y * columnCount + x;
					}
				}
			}
		}
	}

	private void checkTrigger(int x, int y) {
		for (int i = 0; i < triggers.length; i += 3) {
			// Starts an event only when none runs; with several triggers on one tile, the first
			// one listed wins.
			if (triggers[i] == x && triggers[i + 1] == y && eventPos < 0) {
				eventPos = eventStarts[triggers[i + 2]];
			}
		}
	}

	/** Brings the camera to the sprite: at once when now, else a step a call while it moves. */
	public boolean activate(Sprite sprite, boolean now) {
		// The target keeps the sprite's centre mid-screen, clamped to the map. On a map smaller
		// than the screen the outer max wins and the camera stays at 0. A gradual call moves at
		// most 8 pixels per axis and returns true until it arrives.
		int x = Math.max(0, Math.min(sprite.posX + sprite.getWidth() / 2 - screenWidth / 2, mapWidth - screenWidth));
		int y = Math.max(0, Math.min(sprite.posY + sprite.getHeight() / 2 - screenHeight / 2, mapHeight - screenHeight));
		if (now) {
			cameraX = x;
			cameraY = y;
			return false;
		}
		cameraX += Math.max(-8, Math.min(8, x - cameraX));
		cameraY += Math.max(-8, Math.min(8, y - cameraY));
		return cameraX != x || cameraY != y;
	}

	/** Walks the hero by that offset over several calls; false once there. */
	public boolean moveHero(int dx, int dy, boolean instant) {
		Sprite hero = sprites[0];
		// The target is fixed on the first call and kept until reached, so later dx and dy are
		// ignored. Steps are at most 4 by 2 pixels, so an offset of (10, 3) takes three calls.
		if (!heroMoving) {
			heroMoving = true;
			moveTargetX = hero.posX + dx;
			moveTargetY = hero.posY + dy;
		}
		int stepX = instant ? moveTargetX - hero.posX : Math.max(-4, Math.min(4, moveTargetX - hero.posX));
		int stepY = instant ? moveTargetY - hero.posY : Math.max(-2, Math.min(2, moveTargetY - hero.posY));
		if (stepX != 0 || stepY != 0) {
			// Direction follows the step's signs: right and down is 1, other rightward steps 0,
			// left and down 2, other leftward steps 3.
			hero.setDirection((byte) (stepX >= 0 ? (stepY > 0 ? 1 : 0) : (stepY > 0 ? 2 : 3)), false);
			hero.nextFrame();
		}
		hero.move(stepX, stepY);
		activate(hero, true);
		heroMoving = hero.posX != moveTargetX || hero.posY != moveTargetY;
		return heroMoving;
	}

	private void paintWorld(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (background == null || sprites == null) {
			return;
		}
		g.drawImage(background, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
		// Characters further down stand in front; effects and texts come last.
		Vector order = new Vector();
		for (int i = 0; i < sprites.length; i++) {
			Sprite s = sprites[i];
			if (s != null && s.alive) {
				int key = sortKey(s);
				int at = 0;
				// Insertion by sortKey; the scan passes equal keys, so ties keep slot order.
				while (at < order.size() && sortKey((Sprite) order.elementAt(at)) <= key) {
					at++;
				}
				order.insertElementAt(s, at);
			}
		}
		for (int i = 0; i < order.size(); i++) {
			((Sprite) order.elementAt(i)).paint(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		GameScreen.drawSoftKeys(g, "\u83dc\u5355", null);
	}

	private int sortKey(Sprite s) {
		// Effects and texts (type 3 and up) sort last; characters sort by their bottom edge.
		return s.type >= 3 ? Integer.MAX_VALUE : s.posY + s.getHeight();
	}

	// ---------------------------------------------------------------- combat

	public static boolean hasSkill(byte skill) {
		// One skill unlocks per level, so at level 3 the hero has skills 0 and 1.
		return skill >= 0 && skill < 9 && skill < level;
	}

	private int indexOf(Sprite s) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == s) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the sprite the skill would reach, or -1. */
	public int findSkillTarget(Sprite caster, byte skill, boolean hero) {
		int self = indexOf(caster);
		switch (skill) {
			// Buffs 4-6 target the caster only while that buff is off, and 7 only while hurt.
			case 4:
				return (caster.flags & 2) == 0 ? self : -1;
			case 5:
				return (caster.flags & 4) == 0 ? self : -1;
			case 6:
				return (caster.flags & 8) == 0 ? self : -1;
			case 7:
				return currentHp(self) < maxHp(self) ? self : -1;
		}
		// Skills 1, 2 and 13 reach 4 tiles along a diagonal, 10 any distance in any direction, the
		// rest the 8 neighbouring tiles. An enemy at (+2, -2) is found by skill 1 but not by a
		// plain attack.
		int reach = (skill == 1 || skill == 2 || skill == 13) ? 4 : skill == 10 ? Byte.MAX_VALUE : 1;
		for (int i = 0; i < mapSpriteCount; i++) {
			Sprite t = sprites[i];
			// Only characters of the other team count. The hero skips slot 0, and every other
			// caster looks only at slot 0.
			if (!t.alive || t.team == caster.team || (t.type != 0 && t.type != 1) || (hero ? i == 0 : i != 0)) {
				continue;
			}
			int dx = tileX(t) - tileX(caster);
			int dy = tileY(t) - tileY(caster);
			int far = Math.max(Math.abs(dx), Math.abs(dy));
			if (far > 0 && far <= reach && (skill == 10 || reach == 1 || Math.abs(dx) == Math.abs(dy))) {
				return i;
			}
		}
		return -1;
	}

	private int currentHp(int i) {
		return i == 0 ? hp : spriteHp[i];
	}

	private int maxHp(int i) {
		return i == 0 ? att[4] : kindHp[sprites[i].levelIndex];
	}

	/**
	 * -1 is the plain attack; 0-8 the hero's skills (enemies share them), 10 a strike at the
	 * target from afar, 11 a heavy blow, 12 a sealing blow and 13 a double bolt.
	 */
	public void castSkill(Sprite caster, byte skill) {
		int self = indexOf(caster);
		// Only the hero pays energy and needs the skill unlocked; enemies cast any skill for free.
		if (self == 0 && skill >= 0) {
			if (!hasSkill(skill)) {
				return;
			}
			if (energy < SKILL_COSTS[skill]) {
				spawnText(caster, "\u5185\u529b\u4e0d\u8db3", 0x6699FF);
				return;
			}
			energy -= SKILL_COSTS[skill];
		}
		caster.setAggressive(false);
		playSound(2, 1);
		// For the hero, power is att[6], or 1.5 times that with flag 8. For an enemy it is its
		// kind's attack times 2, or 3 with flag 8, then times (4 + difficulty) / 8, so attack 20
		// at difficulty 2 gives 30.
		int power = self == 0 ? att[6] * ((caster.flags & 8) != 0 ? 3 : 2) / 2
				: kindAttack[caster.levelIndex] * ((caster.flags & 8) != 0 ? 3 : 2) * (4 + GameScreen.prefDifficulty) / 8;
		int d = caster.direction;
		// Effects are a tile wide and two high, standing on the tile in front.
		int x = caster.posX + DIR_X[d] * tileWidth;
		// foot is the top of a two-tile-high effect standing on the caster's row; x and y move it
		// one tile along the facing diagonal.
		int foot = caster.posY + caster.getHeight() - tileHeight * 2;
		int y = foot + DIR_Y[d] * tileHeight;
		switch (skill) {
			case 0: // a heat wave circling the caster
				spawnEffect(3, caster, caster.posX + tileWidth, foot - tileHeight, 0, -1, 4, power * 3 / 2, skill);
				break;
			case 1: // a bolt along the facing diagonal
			case 2:
			case 13:
				// Skill 2 deals power and skills 1 and 13 deal 6/5 of it. Skill 13 adds a second
				// bolt one tile further on, at plain power.
				spawnEffect(3, caster, x, y, d, 8, 4, power * (skill == 2 ? 5 : 6) / 5, skill);
				if (skill == 13) {
					spawnEffect(3, caster, x + DIR_X[d] * tileWidth, y + DIR_Y[d] * tileHeight, d, 8, 3, power, skill);
				}
				break;
			case 4:
				buff(caster, self, 2);
				break;
			case 5:
				buff(caster, self, 4);
				break;
			case 6:
				buff(caster, self, 8);
				break;
			case 7: {
				// Heals 20 plus power but never past the maximum; 30 below maximum with power 15
				// heals min(30, 35) = 30.
				int healed = Math.min(maxHp(self) - currentHp(self), 20 + power);
				if (self == 0) {
					hp += healed;
				} else {
					spriteHp[self] += healed;
				}
				spawnText(caster, "+" + healed, 0x33FF33);
				break;
			}
			case 10: { // a strike rising at the target
				int t = findSkillTarget(caster, skill, self == 0);
				if (t >= 0) {
					Sprite target = sprites[t];
					spawnEffect(5, caster, target.posX, target.posY + target.getHeight() - tileHeight * 2, d, 0, 1, power, skill);
				}
				break;
			}
			default: // -1, 3, 8, 11, 12: a blow on the tiles in front, 3 sweeping wider
				// Skills 11 and 3 hit for 1.5 times power, the others for power. Skill 3's box is
				// widened by a tile on each side.
				Sprite e = spawnEffect(4, caster, x, y, d, 0, 1, power * (skill == 11 || skill == 3 ? 3 : 2) / 2, skill);
				if (e != null && skill == 3) {
					e.setBounds(-tileWidth, 0, e.getWidth() + tileWidth * 2, e.getHeight());
				}
				break;
		}
	}

	private void buff(Sprite s, int index, int flag) {
		s.flags |= flag;
		// Buffs last 10 seconds from this frame; any new buff restarts the shared deadline for all
		// of them.
		buffEnd[index] = frameTime + 10000;
		spawnText(s, "\u2191", 0xFFCC00);
	}

	private int freeSlot() {
		// Only slots after the map characters are searched; a dead sprite's slot is reused.
		for (int i = mapSpriteCount; i < sprites.length; i++) {
			if (sprites[i] == null || !sprites[i].alive) {
				return i;
			}
		}
		return -1;
	}

	private Sprite spawnEffect(int type, Sprite caster, int x, int y, int direction, int speed, int cycles, int damage, int skill) {
		int i = freeSlot();
		if (i < 0) {
			return null;
		}
		Sprite e = new Sprite((byte) type, sheets[EFFECT_SHEET]);
		e.setPosition(x, y);
		e.direction = (byte) direction;
		e.setFrameSequence(EFFECT_FRAMES);
		e.speed = (byte) speed;
		e.aiState = (byte) cycles;
		e.team = caster.team;
		e.damage = (short) Math.max(1, damage);
		e.levelIndex = (byte) skill;
		e.groupKey = (byte) i;
		// Eight entries, all -1, for claimSlot in hitTargets to fill.
		e.slots = new byte[8];
		for (int k = 0; k < e.slots.length; k++) {
			e.slots[k] = -1;
		}
		sprites[i] = e;
		return e;
	}

	private void spawnText(Sprite over, String text, int color) {
		int i = freeSlot();
		if (i >= 0) {
			Sprite t = new Sprite((byte) 6, text);
			// Centres the text just above the sprite; with no free slot nothing is shown.
			t.setPosition(over.posX + over.getWidth() / 2 - t.getWidth() / 2, over.posY - t.getHeight());
			t.textColor = color;
			t.aiState = 2;
			sprites[i] = t;
		}
	}

	/** Each effect hits every character of the other side that it touches once. */
	private void hitTargets(Sprite e) {
		for (int i = 0; i < mapSpriteCount; i++) {
			Sprite t = sprites[i];
			if ((t.type == 0 || t.type == 1) && t.team != e.team && e.collidesWith(t, false) && e.claimSlot(t)) {
				hit(e, i);
			}
		}
	}

	private void hit(Sprite e, int index) {
		Sprite target = sprites[index];
		int defence = index == 0 ? att[7] : kindDefence[target.levelIndex];
		int dodge = index == 0 ? att[9] : defence / 2;
		// Dodge chance is capped at 30 percent: the hero's att[9], or half an enemy's defence, so
		// defence 80 gives 40, capped to 30.
		if (GameScreen.randomRange(0, 99) < Math.min(dodge, 30)) {
			spawnText(target, "miss", 0xCCCCCC);
			return;
		}
		// Damage varies between 90 and 110 percent and loses half the defence, never going below
		// 1. 30 rolled at 100 against defence 10 gives 25.
		int damage = Math.max(1, e.damage * GameScreen.randomRange(90, 110) / 100 - defence / 2);
		// Flag 4 on the target cuts every hit to 1.
		if ((target.flags & 4) != 0) {
			damage = 1;
		}
		if (e.levelIndex == 8 || e.levelIndex == 12) {
			target.cooldown = 40;
		}
		spawnText(target, "-" + damage, index == 0 ? 0xFF3333 : 0xFFFFFF);
		if (index == 0) {
			hp = (short) Math.max(0, hp - damage);
			if (GameScreen.prefVibration) {
				Display.getDisplay(midlet).vibrate(200);
			}
			playSound(1, 1);
			// At 0 hp the hero dies and a message is queued. stage 1 makes updateWorld open screen
			// 1 once the queue and screens are empty.
			if (hp == 0) {
				target.alive = false;
				stage = 1;
				GameScreen.enqueueAction(new Object[] { new Byte((byte) 2), "\u6728\u5170\u529b\u7aed\u5012\u4e0b\u4e86\u2026\u2026", new Byte((byte) -1) });
			}
			return;
		}
		spriteHp[index] -= damage;
		if (spriteHp[index] <= 0) {
			target.alive = false;
			int kind = target.levelIndex;
			// Experience stops at Short.MAX_VALUE. One kill can raise several levels, up to 99,
			// each giving 5 free points and full hp and energy.
			experience = (short) Math.min(Short.MAX_VALUE, experience + kindExp[kind]);
			money += kindMoney[kind];
			while (experience >= GameScreen.calcExp(level) && level < 99) {
				level++;
				freePoints += 5;
				hp = att[4];
				energy = att[5];
				spawnText(sprites[0], "\u5347\u7ea7", 0xFFCC00);
			}
		}
	}

	// ---------------------------------------------------------------- events

	/** Skips one event step; false after the closing 0. */
	private static boolean skipStep(DataInputStream in) throws IOException {
		return ((Byte) readStep(in)[0]).byteValue() != 0;
	}

	/**
	 * Reads one step into the action layout that processActions reads. Steps: 1 dialog (sprite,
	 * side, text), 2 message (text, seconds or -1), 3 hero move (dx, dy tiles), 4 walk (sprite,
	 * direction, tiles, camera follows), 5 turn (sprite), 6 go to (header, x, y), 7 camera to
	 * (sprite), 8 choice (text, count), 9 flash, 10 shop (count, then id, quality, price each), 11
	 * fade (darken), 12 branch on the choice (count, then an event each, -1 ends).
	 */
	private static Object[] readStep(DataInputStream in) throws IOException {
		// Each case must read exactly the bytes its step holds, or eventStarts and eventPos fall
		// out of line. Codes 0, 9 and any unlisted code read nothing more.
		byte code = in.readByte();
		Byte tag = new Byte(code);
		switch (code) {
			case 1: {
				Byte sprite = new Byte(in.readByte());
				Byte side = new Byte(in.readByte());
				return new Object[] { tag, sprite, in.readUTF(), side };
			}
			case 2:
			case 8:
				return new Object[] { tag, in.readUTF(), new Byte(in.readByte()) };
			case 3:
				return new Object[] { tag, new Byte(in.readByte()), new Byte(in.readByte()) };
			case 4:
				return new Object[] { tag, new Byte(in.readByte()), new Byte(in.readByte()), new Byte(in.readByte()),
						new Boolean(in.readBoolean()) };
			case 5:
			case 7:
				return new Object[] { tag, new Byte(in.readByte()) };
			case 6:
				return new Object[] { tag, new Short(in.readShort()), new Byte(in.readByte()), new Byte(in.readByte()) };
			case 10: {
				int count = in.readByte();
				byte[] rewards = new byte[count];
				byte[] qualities = new byte[count];
				int[] prices = new int[count];
				for (int i = 0; i < count; i++) {
					rewards[i] = in.readByte();
					qualities[i] = in.readByte();
					// Prices are stored as signed shorts and widened to int.
					prices[i] = in.readShort();
				}
				return new Object[] { tag, rewards, qualities, prices };
			}
			case 11:
				return new Object[] { tag, new Boolean(in.readBoolean()) };
			case 12: {
				byte[] targets = new byte[in.readByte()];
				in.readFully(targets);
				return new Object[] { tag, targets };
			}
		}
		return new Object[] { tag };
	}

	/** Runs the next step of the running event. */
	private void stepEvent() {
		try {
			// A fresh stream starts at eventPos; the bytes it consumes set the next eventPos
			// before the step runs.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapBlock, eventPos, mapBlock.length - eventPos));
			Object[] step = readStep(in);
			// A 500-byte block with 480 bytes left puts the next step at 20.
			eventPos = mapBlock.length - in.available();
			switch (((Byte) step[0]).byteValue()) {
				case 0:
					eventPos = -1;
					return;
				case 6:
					// Scripts name the level; the difficulty stays the player's.
					step[1] = new Short((short) (((Short) step[1]).shortValue() | saveHeader & 0xF));
					break;
				case 10:
					shopItemIds = (byte[]) step[1];
					shopQualities = (byte[]) step[2];
					shopPrices = (int[]) step[3];
					// The shop lists go to the static fields, so the queued action carries only
					// its tag.
					step = new Object[] { step[0] };
					break;
				case 12: {
					byte[] targets = (byte[]) step[1];
					// Branches by the last choice; an entry of -1 ends the event, so targets {3,
					// -1} with choice 1 end it.
					int next = targets[GameScreen.LAST_CHOICE];
					eventPos = next < 0 ? -1 : eventStarts[next];
					return;
				}
			}
			GameScreen.enqueueAction(step);
		} catch (IOException e) {
			// A step cut short by the end of the block stops the event.
			eventPos = -1;
		}
	}
}
