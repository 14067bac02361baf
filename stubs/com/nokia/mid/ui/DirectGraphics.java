// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves; it draws
// through the MIDP Graphics of MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public final class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	// Sprite transforms by clockwise quarter turns, unmirrored and mirrored.
	private static final int[][] TRANSFORMS = {
		{Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
		{Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}};

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Maps a manipulation (a counter-clockwise rotation, then the vertical flip, then the
	 * horizontal one) to the Sprite transform that does the same.
	 */
	private static int transform(int manipulation)
	{
		int turns = (manipulation & 511) / 90;
		boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
		boolean mirrored = vertical != ((manipulation & FLIP_HORIZONTAL) != 0);
		return TRANSFORMS[mirrored ? 1 : 0][((mirrored ? turns : -turns) + (vertical ? 2 : 0)) & 3];
	}

	/** Draws the image at (x, y) by the anchor, with the manipulation applied. */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
	}

	/** Draws ARGB4444 pixels with their top-left at (x, y), blended over what is there. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int index = 0; index < argb.length; ++index)
		{
			int pixel = pixels[offset + index / width * scanlength + index % width];
			int alpha = transparency ? pixel >> 12 & 15 : 15;
			argb[index] = (alpha << 24 | (pixel >> 8 & 15) << 16 | (pixel >> 4 & 15) << 8 | pixel & 15) * 17;
		}
		Image image = Image.createRGBImage(argb, width, height, true);
		this.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
	}

	/** Reads a block of the image behind the Graphics back as ARGB4444 pixels. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
	{
		int[] argb = new int[width * height];
		Image image = ((DisplayGraphics) this.graphics).getImage();
		image.getRGB(argb, 0, width, x + this.graphics.getTranslateX(), y + this.graphics.getTranslateY(), width, height);
		for (int index = 0; index < argb.length; ++index)
		{
			int color = argb[index];
			pixels[offset + index / width * scanlength + index % width] = (short) ((color >>> 28) << 12 | (color >> 20 & 15) << 8 | (color >> 12 & 15) << 4 | (color >> 4 & 15));
		}
	}
}
