/*
 * Loads a sprite sheet either as one image file or from a binary stream, then draws its frames
 * through the Nokia DirectGraphics extension. The stream holds a frame count, a pixel format,
 * optional palettes, per-frame data and optional anchor points, and load reads them in that fixed
 * order so each reader can rely on fields set before it. Palette-indexed frames stay packed and
 * are expanded on each draw into one static buffer shared by all sheets, unless cachePixels turns
 * them once into per-frame ARGB4444 arrays. Loading errors leave as unchecked throws through
 * rethrow, so the constructors declare no checked exceptions.
 */
package unnamed;

import com.mayhemstudio.framework.seed.v2r4.ResourceLoader;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite-sheet loader and renderer.
 * Supports multi-frame images, palette-indexed compact images, and per-frame anchor points.
 */
public final class SpriteSheet
{
	/**
	 * Format codes matched against the stream's format byte: RAW frames are platform images, the
	 * indexed ones hold palette indexes, and cachePixels sets DECODED.
	 */
	private static final int RAW = 0;
	private static final int INDEXED = 1;       // one palette index byte per pixel
	private static final int INDEXED_RLE = 2;   // 16 colors, run-length and nibble-packed
	private static final int INDEXED_2BIT = 3;  // four pixels per byte
	private static final int INDEXED_1BIT = 4;  // eight pixels per byte
	private static final int DECODED = 5;       // fully decoded to ARGB4444 pixels

	private int format;
	private int frameCount;
	/**
	 * Number of colors in each palette read from the stream.
	 */
	private int paletteSize;
	private short[] frameWidths;
	private short[] frameHeights;
	private Image[] images;
	/**
	 * Packed index bytes per frame; null for RAW sheets and after cachePixels.
	 */
	private byte[][] packedPixels;
	/**
	 * Per-frame ARGB4444 pixels, filled only by cachePixels.
	 */
	private short[][] pixels;
	/**
	 * Active ARGB4444 palette used by every decode; it starts as a copy of the first loaded
	 * palette and setPalette overwrites it.
	 */
	private short[] palette;
	/**
	 * Every palette from the stream, indexed [palette][color]; only the first one is read back
	 * here.
	 */
	private short[][] palettes;
	/**
	 * Per-frame anchor points, null when the stream has none or for a frame without points; a
	 * non-negative anchor in drawFrame indexes these.
	 */
	private short[][] anchorX;
	private short[][] anchorY;

	/**
	 * Shared by all sheets and grown, never shrunk, by readFrames; decodeFrame returns this array
	 * itself, so its contents hold only until the next decode from any sheet.
	 */
	private static short[] decodeBuffer;

	/**
	 * The unchecked cast lets a checked Throwable leave a method that declares none; callers write
	 * throw rethrow(...) so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
	{
		throw (T) throwable;
	}

	/** Loads a sheet from IS/IBS data or a single PNG by path. */
	public SpriteSheet(String path)
	{
		try
		{
			try
			{
				// Only .is and .ibs names are parsed as sheet streams; any other name becomes a
				// single frame loaded from the classpath root.
				if (path.endsWith(".is") || path.endsWith(".ibs"))
				{
					DataInputStream input = ResourceLoader.openStream(path);
					this.load(input);
					input.close();
				}
				else
				{
					// Single image: wrap as one-frame sheet
					this.format = RAW;
					this.frameCount = 1;
					this.images = new Image[1];
					this.images[0] = Image.createImage("/" + path);
					this.frameWidths = new short[1];
					this.frameWidths[0] = (short) this.images[0].getWidth();
					this.frameHeights = new short[1];
					this.frameHeights[0] = (short) this.images[0].getHeight();
				}
			}
			catch (Exception exception)
			{
				// Wraps any failure so its message names the path.
				throw new Exception("Error loading " + path + " (" + exception.toString() + ")");
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/** Parses sheet data from an input stream. */
	public SpriteSheet(DataInputStream input)
	{
		this.load(input);
	}

	private void load(DataInputStream input)
	{
		try
		{
			// All five header bytes must match in order; && stops reading at the first mismatch
			// and the load fails.
			if (input.readByte() == 73 && input.readByte() == 66 && input.readByte() == 83
					&& input.readByte() == 0 && input.readByte() == 1)
			{
				// Frame count and format come first because readPalettes, readFrames and
				// readAnchors all depend on them.
				this.frameCount = input.readShort();
				this.format = input.readByte();

				// Read palette data for indexed images
				if (this.format != RAW)
				{
					this.readPalettes(input);
				}

				this.readFrames(input);
				this.readAnchors(input);
			}
			else
			{
				throw new Exception("MBImage: Invalid IBS format.");
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	private void readPalettes(DataInputStream input) throws IOException
	{
		this.paletteSize = input.readShort();
		// Each palette holds paletteSize colors, stored as 16-bit values.
		byte paletteCount = input.readByte();
		this.palettes = new short[paletteCount][this.paletteSize];

		// The run-length format always addresses 16 palette entries.
		int activePaletteSize = this.format == INDEXED_RLE ? 16 : this.paletteSize;
		this.palette = new short[activePaletteSize];

		for (int paletteIndex = 0; paletteIndex < paletteCount; ++paletteIndex)
		{
			for (int colorIndex = 0; colorIndex < this.paletteSize; ++colorIndex)
			{
				short color = input.readShort();
				// Bit 15 marks an opaque color; with it clear the entry becomes 0, fully
				// transparent.
				if ((color & 32768) == 0)
				{
					this.palettes[paletteIndex][colorIndex] = 0;
				}
				else
				{
					// Scales each 5-bit channel to 4 bits, e.g. 31 becomes 15 and 16 becomes 7,
					// then packs them under alpha 0xF000 as ARGB4444.
					int red = (color >> 10 & 31) * 15 / 31;
					int green = (color >> 5 & 31) * 15 / 31;
					int blue = (color & 31) * 15 / 31;
					this.palettes[paletteIndex][colorIndex] = (short) (61440 | red << 8 | green << 4 | blue);
				}
			}
		}

		for (int colorIndex = 0; colorIndex < this.paletteSize; ++colorIndex)
		{
			this.palette[colorIndex] = this.palettes[0][colorIndex];
		}
	}

	private void readAnchors(DataInputStream input) throws IOException
	{
		byte hasAnchors = input.readByte();
		// A zero flag leaves both anchor tables null.
		if (hasAnchors != 0)
		{
			this.anchorX = new short[this.frameCount][];
			this.anchorY = new short[this.frameCount][];

			for (int frameIndex = 0; frameIndex < this.frameCount; ++frameIndex)
			{
				byte anchorCount = input.readByte();
				// A frame with a zero or negative count keeps null point arrays.
				if (anchorCount > 0)
				{
					this.anchorX[frameIndex] = new short[anchorCount];
					this.anchorY[frameIndex] = new short[anchorCount];

					for (int anchorIndex = 0; anchorIndex < anchorCount; ++anchorIndex)
					{
						this.anchorX[frameIndex][anchorIndex] = input.readShort();
						this.anchorY[frameIndex][anchorIndex] = input.readShort();
					}
				}
			}
		}
	}

	private void readFrames(DataInputStream input)
	{
		try
		{
			this.frameWidths = new short[this.frameCount];
			this.frameHeights = new short[this.frameCount];

			// RAW frames are length-prefixed encoded images decoded right away; each frame's size
			// comes from its image.
			if (this.format == RAW)
			{
				this.images = new Image[this.frameCount];
				for (int frameIndex = 0; frameIndex < this.frameCount; ++frameIndex)
				{
					byte[] frameData = new byte[input.readShort()];
					input.readFully(frameData);
					this.images[frameIndex] = Image.createImage(frameData, 0, frameData.length);
					this.frameWidths[frameIndex] = (short) this.images[frameIndex].getWidth();
					this.frameHeights[frameIndex] = (short) this.images[frameIndex].getHeight();
				}
			}
			else
			{
				this.packedPixels = new byte[this.frameCount][];

				for (int frameIndex = 0; frameIndex < this.frameCount; ++frameIndex)
				{
					// Indexed frames keep their packed bytes, and width and height come from the
					// stream.
					this.frameWidths[frameIndex] = input.readShort();
					this.frameHeights[frameIndex] = input.readShort();
					short dataLength = input.readShort();
					this.packedPixels[frameIndex] = new byte[dataLength];
					input.readFully(this.packedPixels[frameIndex]);
					int frameSize = this.frameWidths[frameIndex] * this.frameHeights[frameIndex];
					// Grows the shared buffer to fit the largest frame seen; the 8 extra entries
					// give room for padding pixels in a last partial byte, e.g. 10 pixels at 1 bit
					// take 2 bytes that expand to 16.
					if (decodeBuffer == null || frameSize + 8 > decodeBuffer.length)
					{
						decodeBuffer = new short[frameSize + 8];
					}
				}
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/** Replaces the active indexed palette. */
	public final void setPalette(int[] newPalette)
	{
		// Alpha is all or nothing: a zero alpha byte gives transparent 0, any other gives opaque,
		// and channels scale like 255 to 15 or 128 to 7. After cachePixels the frames hold colors
		// rather than indexes, so a new palette no longer changes them.
		for (int colorIndex = 0; colorIndex < this.paletteSize; ++colorIndex)
		{
			int argb = newPalette[colorIndex];
			if ((argb & 0xff000000) == 0)
			{
				this.palette[colorIndex] = 0;
			}
			else
			{
				int red = (argb >> 16 & 255) * 15 / 255;
				int green = (argb >> 8 & 255) * 15 / 255;
				int blue = (argb & 255) * 15 / 255;
				this.palette[colorIndex] = (short) (61440 | red << 8 | green << 4 | blue);
			}
		}
	}

	/** Returns the frame count. */
	public final int getFrameCount()
	{
		return this.frameCount;
	}

	/** Returns the frame width. */
	public final int getFrameWidth(int frameIndex)
	{
		return this.frameWidths[frameIndex];
	}

	/** Returns the frame height. */
	public final int getFrameHeight(int frameIndex)
	{
		return this.frameHeights[frameIndex];
	}

	/** Draws a frame. A non-negative anchor uses the attached point; a negative one uses its low byte as anchor flags. */
	public final void drawFrame(Graphics g, int frameIndex, int x, int y, int anchor, int transform)
	{
		// Example: anchor -223 has low byte 33, BOTTOM|HCENTER, so the frame's bottom centre lands
		// on (x, y). A non-negative anchor needs anchor points loaded for that frame.
		if (anchor < 0)
		{
			this.drawFrameAt(g, frameIndex, x, y, 0, 0, anchor & 255, transform);
		}
		else
		{
			// Draws from the top-left and shifts by the anchor point so that the point lands on
			// (x, y).
			this.drawFrameAt(g, frameIndex, x, y, this.anchorX[frameIndex][anchor], this.anchorY[frameIndex][anchor], Graphics.TOP | Graphics.LEFT, transform);
		}
	}

	/** Decodes all packed frames into ARGB4444 pixel arrays for faster repeated drawing. */
	public final void cachePixels()
	{
		// Only packed indexed formats are converted; a RAW or already decoded sheet is left
		// unchanged, so repeated calls do nothing.
		if (this.format != RAW && this.format != DECODED)
		{
			this.pixels = new short[this.frameCount][];

			for (int frameIndex = 0; frameIndex < this.frameCount; ++frameIndex)
			{
				if (this.format == RAW)
				{
					int width = this.frameWidths[frameIndex];
					int height = this.frameHeights[frameIndex];
					short[] framePixels = new short[width * height];
					DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.images[frameIndex].getGraphics());
					directGraphics.getPixels(framePixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
					this.pixels[frameIndex] = framePixels;
				}
				else if (this.format == DECODED)
				{
					this.pixels[frameIndex] = this.pixels[frameIndex];
				}
				else
				{
					// decodeFrame fills the shared buffer, so each frame is copied into its own
					// width*height array before the next decode overwrites it.
					short[] decoded = this.decodeFrame(frameIndex);
					short[] framePixels = new short[this.frameWidths[frameIndex] * this.frameHeights[frameIndex]];
					int pixelIndex = framePixels.length;
					while (--pixelIndex >= 0)
					{
						framePixels[pixelIndex] = decoded[pixelIndex];
					}
					this.pixels[frameIndex] = framePixels;
				}
				// Dropping the packed bytes and switching format makes later draws and
				// getFrameImage read pixels directly without decoding.
				this.packedPixels[frameIndex] = null;
			}
			this.packedPixels = null;
			this.format = DECODED;
		}
	}

	private void drawFrameAt(Graphics g, int frameIndex, int x, int y, int anchorX, int anchorY, int anchor, int transform)
	{
		// Anchor 0 means no alignment; TOP and LEFT need no shift either, which is why the
		// anchor-point path passes TOP|LEFT.
		if (anchor != 0)
		{
			// RIGHT and BOTTOM align the right or bottom edge to x or y; HCENTER and VCENTER center
			// on them. The right and bottom flags win over centering.
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				x -= this.frameWidths[frameIndex];
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				x -= this.frameWidths[frameIndex] / 2;
			}
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				y -= this.frameHeights[frameIndex];
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				y -= this.frameHeights[frameIndex] / 2;
			}
		}

		if (this.format == RAW)
		{
			// Plain drawImage is enough without a transform; otherwise DirectGraphics applies it.
			if (transform == 0)
			{
				g.drawImage(this.images[frameIndex], x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				directGraphics.drawImage(this.images[frameIndex], x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT, transform);
			}
		}
		else
		{
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			// Packed frames are decoded again on every draw.
			short[] framePixels = this.format == DECODED ? this.pixels[frameIndex] : this.decodeFrame(frameIndex);
			// Transparency is enabled so palette entries of 0 stay see-through; the anchor point
			// offset is applied after alignment.
			directGraphics.drawPixels(framePixels, true, 0, this.frameWidths[frameIndex], x - anchorX, y - anchorY, this.frameWidths[frameIndex], this.frameHeights[frameIndex], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/** Returns or creates an image for the frame. */
	public final Image getFrameImage(int frameIndex)
	{
		// RAW returns the stored image itself; other formats build a new image on every call,
		// filled with color 0 before the frame's pixels are drawn.
		if (this.format == RAW)
		{
			return this.images[frameIndex];
		}
		else
		{
			int width = this.frameWidths[frameIndex];
			int height = this.frameHeights[frameIndex];
			Image image = DirectUtils.createImage(width, height, 0);
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
			short[] framePixels = this.format == DECODED ? this.pixels[frameIndex] : this.decodeFrame(frameIndex);
			directGraphics.drawPixels(framePixels, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			return image;
		}
	}

	/** Unpacks a frame into the shared decode buffer. */
	private short[] decodeFrame(int frameIndex)
	{
		// Each case writes palette colors into decodeBuffer from index 0, one entry per pixel; the
		// default case writes nothing and returns the buffer as it stands.
		switch (this.format)
		{
			case INDEXED :
			{
				byte[] frameData = this.packedPixels[frameIndex];
				short[] buffer = decodeBuffer;
				short[] colors = this.palette;
				// Walks backwards, one index byte per pixel; masking with 255 reads the byte as 0
				// to 255.
				int inputIndex = frameData.length;
				while (inputIndex > 0)
				{
					--inputIndex;
					buffer[inputIndex] = colors[frameData[inputIndex] & 255];
				}
				break;
			}

			case INDEXED_RLE :
			{
				byte[] frameData = this.packedPixels[frameIndex];
				short[] buffer = decodeBuffer;
				short[] colors = this.palette;
				int dataLength = frameData.length;
				int inputIndex = 0;
				int pixelIndex = 0;

				while (inputIndex < dataLength)
				{
					byte code = frameData[inputIndex++];
					if (code >= 0)
					{
						// Run of one color: the low nibble picks the color, the high bits add to a minimum of three pixels.
						short color = colors[code & 15];
						// e.g. code 0x25 gives color 5 for 2 + 3 = 5 pixels; the largest code,
						// 127, gives 10.
						for (int run = (code >> 4) + 3; run > 0; --run)
						{
							buffer[pixelIndex++] = color;
						}
					}
					else if (code <= -113)
					{
						// 1 to 16 literal pixels, two per byte (high nibble first); an odd last pixel takes a whole index byte.
						int count = code + 129;
						for (int pairIndex = count >> 1; pairIndex > 0; --pairIndex)
						{
							byte pair = frameData[inputIndex++];
							buffer[pixelIndex++] = colors[pair >> 4 & 15];
							buffer[pixelIndex++] = colors[pair & 15];
						}
						if ((count & 1) != 0)
						{
							buffer[pixelIndex++] = colors[frameData[inputIndex++]];
						}
					}
					// Other codes produce no pixels.
				}
				break;
			}

			case INDEXED_2BIT :
			{
				byte[] frameData = this.packedPixels[frameIndex];
				short[] buffer = decodeBuffer;
				short[] colors = this.palette;
				int inputIndex = frameData.length;
				// Four pixels per byte, read from the last byte backwards; the top two bits of
				// each byte become its first pixel, e.g. 0x1B yields indexes 0, 1, 2, 3.
				int pixelIndex = inputIndex << 2;
				while (--inputIndex >= 0)
				{
					byte packed = frameData[inputIndex];
					buffer[--pixelIndex] = colors[packed & 3];
					buffer[--pixelIndex] = colors[packed >> 2 & 3];
					buffer[--pixelIndex] = colors[packed >> 4 & 3];
					buffer[--pixelIndex] = colors[packed >> 6 & 3];
				}
				break;
			}

			case INDEXED_1BIT :
			{
				byte[] frameData = this.packedPixels[frameIndex];
				short[] buffer = decodeBuffer;
				short[] colors = this.palette;
				int inputIndex = frameData.length;
				// Eight pixels per byte, most significant bit first, so 0x80 gives index 1
				// followed by seven 0s.
				int pixelIndex = inputIndex << 3;
				while (--inputIndex >= 0)
				{
					byte packed = frameData[inputIndex];
					buffer[--pixelIndex] = colors[packed & 1];
					buffer[--pixelIndex] = colors[packed >> 1 & 1];
					buffer[--pixelIndex] = colors[packed >> 2 & 1];
					buffer[--pixelIndex] = colors[packed >> 3 & 1];
					buffer[--pixelIndex] = colors[packed >> 4 & 1];
					buffer[--pixelIndex] = colors[packed >> 5 & 1];
					buffer[--pixelIndex] = colors[packed >> 6 & 1];
					buffer[--pixelIndex] = colors[packed >> 7 & 1];
				}
				break;
			}

			default :
				break;
		}
		// Callers get the shared buffer, not a copy.
		return decodeBuffer;
	}
}
