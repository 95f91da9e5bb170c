/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Pixels are kept
 * in format 4444 (ARGB, 4 bits each); a mutable image's pixels are read back through
 * MicroEmulator's DisplayGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// Only single exact values match, so combined flags draw untransformed, while the
			// Nokia API combines flips and rotations.
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (manipulation == ROTATE_180) {
					transform = Sprite.TRANS_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}

			// Here and in getPixels the format argument is ignored and 4444 assumed, where the
			// Nokia API honours the format given.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
						int dstCol = (manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180) ? width - 1 - col : col;
						int dstRow = (manipulation == FLIP_VERTICAL || manipulation == ROTATE_180) ? height - 1 - row : row;
						argb[dstRow * width + dstCol] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
					}
				}
				// Drawn as an image, so the host blends alpha and keeps to the clip.
				g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}

			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
				Image image = ((DisplayGraphics) g).getImage();
				int[] argb = new int[width * height];
				image.getRGB(argb, 0, width, x, y, width, height);
				for (int i = 0; i < argb.length; i++) {
					int p = argb[i];
					pixels[offset + (i / width) * scanlength + i % width] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8 | (p >> 12 & 0xF) << 4 | (p >> 4 & 0xF));
				}
			}
		};
	}
}
