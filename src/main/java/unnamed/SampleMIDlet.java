package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.DirectGraphics;

/** The start: shows the bundled sample sheet's frames and the bundled PNG. */
public final class SampleMIDlet extends MIDlet
{
	protected void startApp()
	{
		Display.getDisplay(this).setCurrent(new View(new SpriteSheet("sample.ibs"), new SpriteSheet("sample.png")));
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	static final class View extends Canvas
	{
		private final SpriteSheet sheet;
		private final SpriteSheet picture;

		View(SpriteSheet sheet, SpriteSheet picture)
		{
			this.sheet = sheet;
			this.picture = picture;
		}

		protected void paint(Graphics g)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			// Frame 0 by its anchor point, frame 1 by anchor flags, then turned and flipped.
			this.sheet.drawFrame(g, 0, 28, 28, 0, 0);
			this.sheet.drawFrame(g, 1, 76, 36, -256 | Graphics.RIGHT | Graphics.BOTTOM, 0);
			this.sheet.drawFrame(g, 1, 80, 20, -256 | Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | 90);
			this.picture.drawFrame(g, 0, 20, 50, -256 | Graphics.TOP | Graphics.LEFT, 0);
		}
	}
}
