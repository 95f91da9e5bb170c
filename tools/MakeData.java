/*
 * Draws placeholder images with AWT, encodes them as PNG and writes them to disk together with a
 * MIDI tune and binary level data. Every binary record is built through the Out writer, which
 * chains DataOutputStream's big-endian byte, short and modified-UTF writes. Level 1's map, the
 * sprite images and the sheets table go into one package file. Level 2's map and tiles are written
 * as loose files into stubs/levels/2, the folder layout GameServer reads by default. All paths are
 * relative, and only that levels folder is created, so src/main/resources must already exist.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's binary data from the readable description below: placeholder images, the
 * music, the package /1.pkgs with level 1, and level 2's files for the game server stand-in.
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
	/**
	 * Tile width and height in pixels, written into every map header; TW is also the frame width
	 * of every sheet, and tiles.png holds one TW x TH cell per colour.
	 */
	static final int TW = 24, TH = 12;

	public static void main(String[] args) throws Exception {
		String res = "src/main/resources/";
		png(res + "logo.png", flat(120, 60, 0xCC3333));
		png(res + "splash.png", flat(160, 120, 0x336699));
		png(res + "press5.png", flat(40, 10, 0xFFCC00));
		png(res + "grid.png", flat(8, 8, 0x203040));
		// Left soft key, right soft key, up arrow, down arrow, then a 12x10 cursor.
		BufferedImage buttons = flat(48, 10, 0x000000);
		// The four key boxes are 9 pixels wide at steps of 9, so the cursor starts at x=36 and its
		// 12 pixels fill the 48-pixel strip exactly.
		box(buttons, 0, 0, 9, 9, 0x33CC33);
		box(buttons, 9, 0, 9, 9, 0xCC3333);
		box(buttons, 18, 0, 9, 9, 0xCCCCCC);
		box(buttons, 27, 0, 9, 9, 0x999999);
		box(buttons, 36, 0, 12, 10, 0xFFCC00);
		png(res + "buttons.png", buttons);
		music(res + "music.mid");

		// LinkedHashMap keeps insertion order, so the package lists its entries in the order they
		// are put here.
		Map<String, byte[]> pkg = new LinkedHashMap<>();
		pkg.put("tiles.png", bytes(tiles(0x4C8C3C, 0xB89A64, 0x707070, 0x3060C0, 0x9050B0)));
		pkg.put("hero.png", bytes(sheet(0xE05050)));
		pkg.put("npc.png", bytes(sheet(0xE0C060)));
		pkg.put("enemy1.png", bytes(sheet(0x505050)));
		pkg.put("enemy2.png", bytes(sheet(0x8040A0)));
		pkg.put("enemy3.png", bytes(sheet(0x40A0A0)));
		// Three TW-wide frames of 2*TH = 24 rows, darkest to lightest; 24 is the frame height
		// given for fx.png in the sheets table below.
		BufferedImage fx = flat(TW * 3, TH * 2, 0xFF8800);
		box(fx, TW, 0, TW, TH * 2, 0xFFBB33);
		box(fx, TW * 2, 0, TW, TH * 2, 0xFFEE88);
		pkg.put("fx.png", bytes(fx));
		Out sheets = new Out();
		String[] names = { "hero.png", "npc.png", "enemy1.png", "enemy2.png", "enemy3.png", "fx.png" };
		// The table is a count byte, then per sheet its UTF name, frame width and frame height;
		// for "hero.png" that is 0x0008, the 8 name bytes, 24 and 32, with 32 matching the height
		// sheet() draws.
		sheets.b(names.length);
		for (String name : names) {
			sheets.utf(name).b(TW).b(name.equals("fx.png") ? TH * 2 : 32);
		}
		pkg.put("sheets", sheets.bytes());
		pkg.put("map", level1());
		Out out = new Out();
		// Entry lengths are written as shorts, so each entry must stay below 65536 bytes to keep
		// its length intact.
		out.s(pkg.size());
		for (Map.Entry<String, byte[]> e : pkg.entrySet()) {
			out.utf(e.getKey()).s(e.getValue().length).raw(e.getValue());
		}
		write(res + "1.pkgs", out.bytes());

		// FileOutputStream does not create folders, so this must run before the writes below.
		new File("stubs/levels/2").mkdirs();
		write("stubs/levels/2/map", level2());
		// Only the map and tiles are written here; GameServer adds the "save" entry itself when it
		// packs the folder.
		png("stubs/levels/2/tiles.png", tiles(0xDDDDEE, 0xA0A0B0, 0x505060, 0x6080C0, 0x9050B0));
	}

	/**
	 * Level 1. Tiles: '.' grass, ',' path, '#' wall and '~' water (blocked), '*' a trigger tile.
	 * Sprites, from index 1: the elder, a villager, and enemies of three kinds.
	 */
	static byte[] level1() throws IOException {
		// A 16 x 24 grid; the start 5,4 falls on a '.' in rows[4], and every row must have the
		// length of rows[0], which map() takes as the width.
		Out m = map(1, new String[] {
				"################",
				"#..............#",
				"#..,,,,,,,,,...#",
				"#..,.......,...#",
				"#..,.......,...#",
				"#..,...~~..,...#",
				"#..,...~~..,...#",
				"#..,.......,...#",
				"#..,,,,,,,,,...#",
				"#......,.......#",
				"#......,.......#",
				"#......,.....*.#",
				"#......,.......#",
				"#......,.......#",
				"#..............#",
				"#..............#",
				"#....~~~~~.....#",
				"#..............#",
				"#..............#",
				"#..............#",
				"#..............#",
				"#..............#",
				"#......*.......#",
				"################" }, 5, 4);
		// kinds: sheet, sight, skill mask, hp, attack, defence, speed, aiState, exp, money
		m.b(4);
		// Each kind is 1+1+2+2+2+2+1+1+2+2 = 16 bytes, and the count byte before must equal the
		// records written, as nothing else marks where the list ends.
		m.b(1).b(0).s(0).s(50).s(1).s(1).b(2).b(1).s(0).s(0); // villager
		m.b(2).b(6).s(1 << 11).s(30).s(12).s(4).b(2).b(1).s(5).s(10); // swordsman: approaches
		m.b(3).b(7).s(1 << 1 | 1 << 10).s(24).s(10).s(2).b(2).b(2).s(8).s(15); // archer: holds, shoots
		m.b(4).b(5).s(1 << 7 | 1 << 12).s(20).s(8).s(2).b(2).b(3).s(6).s(20); // thief: flees, heals
		// sprites: type, sheet or kind, x, y, direction, event
		m.b(6);
		// Six bytes per sprite; writeByte keeps only the low 8 bits, so an event of -1 is stored
		// as 0xFF.
		m.b(2).b(1).b(8).b(3).b(2).b(0); // 1 the elder
		m.b(1).b(0).b(12).b(9).b(2).b(1); // 2 a villager
		m.b(1).b(1).b(4).b(15).b(1).b(-1); // 3 swordsman
		m.b(1).b(1).b(10).b(18).b(2).b(-1); // 4 swordsman
		m.b(1).b(2).b(12).b(20).b(2).b(-1); // 5 archer
		m.b(1).b(3).b(3).b(20).b(1).b(-1); // 6 thief
		// trigger tiles: x, y, event
		m.b(2).b(13).b(11).b(2).b(7).b(22).b(3);
		// Events are numbered by their position, so the six below must stay in order for the event
		// numbers used by sprites and triggers to point at them.
		m.b(6);
		// 0: the elder's dialog and choice
		m.b(1).b(1).b(0).utf("\u6728\u5170\uff0c\u8fd1\u6765\u5f81\u5175\u7684\u6587\u4e66\u53c8\u5230\u4e86\u6751\u91cc\u3002"
				+ "\u5357\u8fb9\u6709\u76d7\u8d3c\u51fa\u6ca1\uff0c\u5982\u679c\u8981\u51fa\u95e8\uff0c\u8bb0\u5f97\u591a\u5e26\u4e9b\u8349\u836f\u3002"
				+ "\u6211\u8fd9\u91cc\u6709\u4e9b\u4e1c\u897f\uff0c\u4f60\u8981\u770b\u770b\u5417\uff1f");
		m.b(8).utf("1. \u770b\u770b\n2. \u4e0d\u7528\u4e86").b(2);
		m.b(12).b(2).b(4).b(5).b(0);
		// 1: the villager walks off with the camera, turns, talks, and the camera comes back
		m.b(7).b(2).b(4).b(2).b(1).b(2).b(1).b(5).b(2);
		m.b(1).b(2).b(1).utf("\u4eca\u5929\u7684\u5929\u6c14\u771f\u597d\u3002").b(7).b(0).b(0);
		// 2: flash, darken, a step, a move to another place of this level, lighten
		m.b(9).b(11).b(1).b(3).b(1).b(1).b(6).s(1 << 4).b(3).b(12).b(11).b(0).b(2)
				.utf("\u4e0d\u77e5\u4e0d\u89c9\u8d70\u5230\u4e86\u6751\u5357\u3002").b(2).b(0);
		// 3: to the frontier, level 2
		m.b(2).utf("\u524d\u5f80\u8fb9\u5173\u2026\u2026").b(1).b(6).s(2 << 4).b(2).b(2).b(0);
		// 4: the shop
		m.b(10).b(5);
		// Five records of byte, byte, short, as many as the 5 written just before.
		m.b(1).b(0).s(10).b(2).b(0).s(20).b(4).b(0).s(10).b(9).b(1).s(200).b(23).b(2).s(400);
		m.b(0);
		// 5: no
		m.b(2).utf("\u90a3\u5c31\u591a\u4fdd\u91cd\uff01").b(2).b(0);
		return m.bytes();
	}

	/** Level 2, downloaded from the game server: a snowy pass with enemies and the way back. */
	static byte[] level2() throws IOException {
		// A 12 x 18 grid; the start 2,2 is the '.' just left of the water at columns 3 and 4 of
		// rows[2].
		Out m = map(2, new String[] {
				"############",
				"#..........#",
				"#..~~......#",
				"#..........#",
				"#......~~..#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#...~~~....#",
				"#..........#",
				"#..........#",
				"#.......~~.#",
				"#..........#",
				"#..........#",
				"#..........#",
				"#...*......#",
				"#..........#",
				"############" }, 2, 2);
		m.b(2);
		// The same 16-byte kind layout as level 1, two records to match the count 2.
		m.b(2).b(6).s(1 << 11 | 1 << 0).s(40).s(14).s(5).b(2).b(1).s(9).s(15);
		m.b(3).b(7).s(1 << 13).s(30).s(12).s(3).b(2).b(2).s(10).s(20);
		m.b(3);
		// Three sprites of type 1 using kinds 0, 1 and 0, none of them with an event.
		m.b(1).b(0).b(8).b(3).b(2).b(-1);
		m.b(1).b(1).b(9).b(10).b(2).b(-1);
		m.b(1).b(0).b(6).b(13).b(3).b(-1);
		// One trigger at column 4 of rows[15], the only '*' cell, running event 0.
		m.b(1).b(4).b(15).b(0);
		m.b(1);
		// The short carries the target level above the low four bits: 1 << 4 here leads back to
		// level 1, as 2 << 4 in level 1's event 3 leads to level 2.
		m.b(2).utf("\u8fd4\u56de\u6751\u5e84\u2026\u2026").b(1).b(6).s(1 << 4).b(13).b(12).b(0);
		return m.bytes();
	}

	static Out map(int level, String[] rows, int startX, int startY) throws IOException {
		Out m = new Out();
		// Header: level as a short, then width, height and tile size as bytes, so a grid wider or
		// taller than 255 would not fit.
		m.s(level).b(rows[0].length()).b(rows.length).b(TW).b(TH);
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				// Each cell is its index in ".,#~*", with bit 0x80 set for the blocking '#' and
				// '~': '~' gives 3 | 0x80 = 0x83, '*' gives 4, and an unknown character gives -1,
				// stored as 0xFF.
				m.b(".,#~*".indexOf(c) | (c == '#' || c == '~' ? 0x80 : 0));
			}
		}
		// The start cell ends the map part; the caller appends kinds, sprites, triggers and events
		// to the returned writer.
		return m.b(startX).b(startY);
	}

	/** A character sheet: walk NE a/b, walk SE a/b, act NE, act SE; the face shows the direction. */
	static BufferedImage sheet(int color) {
		BufferedImage img = flat(TW * 6, 32, color);
		for (int f = 0; f < 6; f++) {
			// Frames 0, 1 and 4 face north, so their face box sits at y=2 instead of 8; feet
			// alternate left and right by frame parity, and frames 4 and 5 get the white box.
			boolean north = f == 0 || f == 1 || f == 4;
			box(img, f * TW + 4, north ? 2 : 8, 16, 8, 0xF0D0B0);
			box(img, f * TW + 14, north ? 3 : 12, 4, 3, 0x000000);
			box(img, f * TW + (f % 2 == 0 ? 4 : 14), 28, 6, 4, 0x202020);
			if (f >= 4) {
				box(img, f * TW + 18, 14, 6, 4, 0xFFFFFF);
			}
		}
		return img;
	}

	static BufferedImage tiles(int... colors) {
		BufferedImage img = flat(TW * colors.length, TH, 0);
		for (int i = 0; i < colors.length; i++) {
			box(img, i * TW, 0, TW, TH, colors[i]);
			// Halving the whole int moves each channel's low bit into the next channel's top bit,
			// and the mask clears those bits: 0xDDDDEE / 2 = 0x6EEEF7, masked to 0x6E6E77, each
			// channel halved.
			box(img, i * TW, TH - 1, TW, 1, colors[i] / 2 & 0x7F7F7F);
		}
		return img;
	}

	static BufferedImage flat(int w, int h, int color) {
		// TYPE_INT_RGB has no alpha channel, so every image written here is fully opaque.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		box(img, 0, 0, w, h, color);
		return img;
	}

	static void box(BufferedImage img, int x, int y, int w, int h, int color) {
		Graphics2D g = img.createGraphics();
		// Color(int) reads only the low 24 bits as RGB and sets alpha to 255.
		g.setColor(new Color(color));
		g.fillRect(x, y, w, h);
		g.dispose();
	}

	static byte[] bytes(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void png(String path, BufferedImage img) throws IOException {
		write(path, bytes(img));
	}

	static void write(String path, byte[] data) throws IOException {
		// An existing file is overwritten, and try-with-resources closes it even when the write
		// fails.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}

	/** A short looping tune. */
	static void music(String path) throws Exception {
		// With 4 ticks per quarter note, each note starts at i*4 and ends 3 ticks later, so the
		// eight notes span ticks 0 to 31 on channel 0.
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track track = seq.createTrack();
		int[] notes = { 64, 67, 69, 67, 64, 62, 60, 62 };
		for (int i = 0; i < notes.length; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
		}
		// File type 0, which holds the single track created above.
		MidiSystem.write(seq, 0, new File(path));
	}

	/**
	 * DataOutputStream writes straight through to the byte array without buffering, so bytes()
	 * always sees every value written so far.
	 */
	static class Out {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Out b(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		Out s(int v) throws IOException {
			out.writeShort(v);
			return this;
		}

		/**
		 * writeUTF prefixes a two-byte length and throws when the encoded text exceeds 65535
		 * bytes.
		 */
		Out utf(String v) throws IOException {
			out.writeUTF(v);
			return this;
		}

		Out raw(byte[] v) throws IOException {
			out.write(v);
			return this;
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}
	}
}
