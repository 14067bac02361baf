package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;

public class SpriteSheetTest
{
	/** A picture is rows of these colours, joined by '|'; the first four are also palette indices. */
	private static final String NAMES = ".RGBKYO";
	private static final List<Integer> RGB = Arrays.asList(0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0x000000, 0xFFFF00, 0xFF7700);
	/** Transparent, red, green and blue in RGB555 with the top bit as opacity. */
	private static final int[] PALETTE = {0x7FFF, 0xFC00, 0x83E0, 0x801F};
	private static final int TOP_LEFT = -256 | Graphics.TOP | Graphics.LEFT;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		SampleMIDletTest.start();
	}

	/** Writes IBS data: the header, one palette unless RAW, frames, then anchor points. */
	private static final class Ibs
	{
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(this.bytes);

		Ibs(int frameCount, int format, int... palette) throws IOException
		{
			this.out.write(new byte[] {'I', 'B', 'S', 0, 1});
			this.out.writeShort(frameCount);
			this.out.writeByte(format);
			if (format != 0)
			{
				this.out.writeShort(palette.length);
				this.out.writeByte(1);
				for (int color : palette)
				{
					this.out.writeShort(color);
				}
			}
		}

		Ibs frame(int width, int height, int... data) throws IOException
		{
			this.out.writeShort(width);
			this.out.writeShort(height);
			this.out.writeShort(data.length);
			for (int value : data)
			{
				this.out.writeByte(value);
			}
			return this;
		}

		/** An INDEXED frame of the picture. */
		Ibs frame(String picture) throws IOException
		{
			String[] rows = picture.split("\\|");
			int[] data = new int[rows.length * rows[0].length()];
			for (int index = 0; index < data.length; ++index)
			{
				data[index] = NAMES.indexOf(rows[index / rows[0].length()].charAt(index % rows[0].length()));
			}
			return this.frame(rows[0].length(), rows.length, data);
		}

		/** A RAW frame: the picture as PNG bytes. */
		Ibs png(String picture) throws IOException
		{
			String[] rows = picture.split("\\|");
			BufferedImage image = new BufferedImage(rows[0].length(), rows.length, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < rows.length; ++y)
			{
				for (int x = 0; x < rows[y].length(); ++x)
				{
					image.setRGB(x, y, RGB.get(NAMES.indexOf(rows[y].charAt(x))));
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			this.out.writeShort(png.size());
			png.writeTo(this.out);
			return this;
		}

		/** Ends with the anchor points (x, y pairs) of a one-frame sheet, or with none. */
		SpriteSheet load(int... anchors) throws IOException
		{
			this.out.writeByte(anchors.length == 0 ? 0 : 1);
			if (anchors.length > 0)
			{
				this.out.writeByte(anchors.length / 2);
				for (int value : anchors)
				{
					this.out.writeShort(value);
				}
			}
			return new SpriteSheet(new DataInputStream(new ByteArrayInputStream(this.bytes.toByteArray())));
		}
	}

	private static String picture(Image image)
	{
		StringBuilder picture = new StringBuilder();
		for (int y = 0; y < image.getHeight(); ++y)
		{
			picture.append(y > 0 ? "|" : "");
			for (int x = 0; x < image.getWidth(); ++x)
			{
				int index = RGB.indexOf(SampleMIDletTest.pixel(image, x, y));
				picture.append(index < 0 ? '?' : NAMES.charAt(index));
			}
		}
		return picture.toString();
	}

	/** Draws the frame on a white screen of that size and returns what the screen shows. */
	private static String draw(SpriteSheet sheet, int frame, int width, int height, int x, int y, int anchor, int transform)
	{
		Image screen = Image.createImage(width, height);
		sheet.drawFrame(screen.getGraphics(), frame, x, y, anchor, transform);
		return picture(screen);
	}

	private static String draw(SpriteSheet sheet, int frame)
	{
		return draw(sheet, frame, sheet.getFrameWidth(frame), sheet.getFrameHeight(frame), 0, 0, TOP_LEFT, 0);
	}

	private static String failure(String path)
	{
		try
		{
			new SpriteSheet(path);
			return null;
		}
		catch (Exception exception)
		{
			return exception.getMessage();
		}
	}

	@Test
	public void eachFormatDecodesFromAStream() throws Exception
	{
		// The shared decode buffer starts empty, as when the game starts; sheets loaded before get it back.
		Field buffer = SpriteSheet.class.getDeclaredField("decodeBuffer");
		buffer.setAccessible(true);
		Object shared = buffer.get(null);
		buffer.set(null, null);
		SpriteSheet indexed;
		String oneBit;
		try
		{
			indexed = new Ibs(2, 1, PALETTE).frame("RGB|BGR").frame("GB").load();
			// Larger than the frames before it, but by less than its padding pixels.
			oneBit = draw(new Ibs(1, 4, PALETTE).frame(5, 2, 0xA5, 0xC0).load(), 0);
		}
		finally
		{
			buffer.set(null, shared);
		}
		assertEquals("R.R..|R.RRR", oneBit);
		assertEquals(2, indexed.getFrameCount());
		assertEquals("RGB|BGR", draw(indexed, 0));
		assertEquals("GB", draw(indexed, 1));
		// Index bytes are unsigned, so palettes may hold up to 256 colours.
		int[] wide = new int[129];
		wide[128] = PALETTE[1];
		assertEquals("R", draw(new Ibs(1, 1, wide).frame(1, 1, 128).load(), 0));
		// A run of four, four literals in pairs, three literals with the last in a whole byte, a run of three.
		SpriteSheet rle = new Ibs(1, 2, PALETTE).frame(7, 2, 0x13, -125, 0x12, 0x31, -126, 0x23, 0x01, 0x02).load();
		assertEquals("BBBBRGB|RGBRGGG", draw(rle, 0));
		assertEquals(".RGBB", draw(new Ibs(1, 3, PALETTE).frame(5, 1, 0x1B, 0xC0).load(), 0));
		SpriteSheet raw = new Ibs(2, 0).png("RG|BY").png("B").load();
		assertEquals(2, raw.getFrameCount());
		assertEquals("RG|BY", draw(raw, 0));
		assertEquals("B", draw(raw, 1));
	}

	@Test
	public void paletteWidensRgb555AndTopBitClearIsTransparent() throws Exception
	{
		SpriteSheet sheet = new Ibs(1, 1, 0x7FFF, 0x8000 | 31 << 10 | 16 << 5).frame(2, 1, 0, 1).load();
		assertEquals(".O", draw(sheet, 0));
	}

	@Test
	public void loadsByPathAndNamesThePathOnFailure()
	{
		assertEquals(2, new SpriteSheet("sample.ibs").getFrameCount());
		assertEquals("Error loading bad.ibs (java.lang.Exception: MBImage: Invalid IBS format.)", failure("bad.ibs"));
		assertEquals("Error loading missing.is (java.io.IOException: Resource not found: missing.is)", failure("missing.is"));
	}

	@Test
	public void loadsOnePngByPath()
	{
		SpriteSheet picture = new SpriteSheet("sample.png");
		assertEquals(1, picture.getFrameCount());
		assertEquals(16, picture.getFrameWidth(0));
		assertEquals(12, picture.getFrameHeight(0));
		assertEquals("YYYY", draw(picture, 0, 4, 1, -5, -5, TOP_LEFT, 0));
	}

	@Test
	public void drawsByAnchorFlagsAnchorPointAndTransform() throws Exception
	{
		SpriteSheet sheet = new Ibs(1, 1, PALETTE).frame("RGB|BBB").load(1, 1);
		// Right and bottom win over the centres; the centres alone centre the frame; the anchor point lands on (x, y).
		int centres = Graphics.HCENTER | Graphics.VCENTER;
		assertEquals("....|.RGB|.BBB", draw(sheet, 0, 4, 3, 4, 3, -256 | centres | Graphics.RIGHT | Graphics.BOTTOM, 0));
		assertEquals("....|.RGB|.BBB", draw(sheet, 0, 4, 3, 2, 2, -256 | centres, 0));
		assertEquals("....|.RGB|.BBB", draw(sheet, 0, 4, 3, 2, 2, 0, 0));
		for (SpriteSheet frames : new SpriteSheet[] {sheet, new Ibs(1, 0).png("RGB|BBB").load()})
		{
			assertEquals("BGR|BBB", draw(frames, 0, 3, 2, 0, 0, TOP_LEFT, DirectGraphics.FLIP_HORIZONTAL));
			assertEquals("BB|GB|RB", draw(frames, 0, 2, 3, 0, 0, TOP_LEFT, 90));
		}
	}

	@Test
	public void setPaletteChangesPackedColours() throws Exception
	{
		SpriteSheet sheet = new Ibs(1, 1, PALETTE).frame("RGB").load();
		sheet.setPalette(new int[] {0, 0xFF0000FF, 0x00FFFFFF, 0xFFFF0000});
		assertEquals("B.R", draw(sheet, 0));
	}

	@Test
	public void cachedPixelsDrawTheSameAndKeepTheirColours() throws Exception
	{
		SpriteSheet sheet = new Ibs(1, 1, PALETTE).frame("RGB").load();
		sheet.cachePixels();
		assertEquals("RGB", draw(sheet, 0));
		sheet.setPalette(new int[] {0, 0xFF0000FF, 0x00FFFFFF, 0xFFFF0000});
		assertEquals("RGB", draw(sheet, 0));
	}

	@Test
	public void getFrameImageHandsOutAFrame() throws Exception
	{
		SpriteSheet raw = new Ibs(1, 0).png("RG").load();
		assertSame(raw.getFrameImage(0), raw.getFrameImage(0));
		assertEquals("RG", picture(raw.getFrameImage(0)));
		assertEquals("RGB|BBB", picture(new Ibs(1, 1, PALETTE).frame("RGB|BBB").load().getFrameImage(0)));
	}
}
