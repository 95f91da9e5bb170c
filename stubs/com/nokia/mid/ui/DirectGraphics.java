/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * members this project calls, written on plain MIDP 2.0 calls; DirectUtils hands out the
 * implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_180 = 180;
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
			int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
