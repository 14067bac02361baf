// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves; it draws
// through the MIDP Graphics of MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
	/** Returns a DirectGraphics that draws on the given Graphics. */
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new DirectGraphics(graphics);
	}

	/** Creates a mutable image filled with the colour; MicroEmulator's mutable images hold no alpha. */
	public static Image createImage(int width, int height, int argb)
	{
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(argb);
		graphics.fillRect(0, 0, width, height);
		return image;
	}
}
