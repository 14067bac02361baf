package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class SampleMIDletTest
{
	/** Starts the MIDlet in MicroEmulator once, as the README's start command does, and returns its screen. */
	static synchronized SampleMIDlet.View start() throws InterruptedException
	{
		if (MIDletBridge.getCurrentMIDlet() == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", SampleMIDlet.class.getName()});
		}
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		for (int tries = 0; display.getCurrent() == null && tries < 100; ++tries)
		{
			Thread.sleep(50);
		}
		// Lets the display's own first paint end before tests draw with the shared decode buffer.
		SampleMIDlet.View view = (SampleMIDlet.View) display.getCurrent();
		view.serviceRepaints();
		return view;
	}

	static int pixel(Image image, int x, int y)
	{
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xFFFFFF;
	}

	@Test
	public void startShowsTheSampleFramesAndPicture() throws Exception
	{
		SampleMIDlet.View view = start();
		Image screen = Image.createImage(120, 80);
		view.paint(screen.getGraphics());
		// Frame 0 by its anchor point, with its transparent corner; frame 1 by flags, then turned; the PNG.
		int[][] expected = {{20, 20, 0xFFFFFF}, {24, 20, 0xFF0000}, {35, 35, 0xFF0000}, {36, 36, 0xFFFFFF},
			{60, 20, 0x00FF00}, {60, 24, 0x0000FF}, {80, 20, 0x0000FF}, {95, 20, 0x00FF00}, {20, 50, 0xFFFF00}, {35, 61, 0xFFFF00}};
		for (int[] point : expected)
		{
			assertEquals(point[2], pixel(screen, point[0], point[1]));
		}
	}
}
