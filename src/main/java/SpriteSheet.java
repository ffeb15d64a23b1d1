/*
 * Wraps one image with a frames array of four ints per frame (x, y, width, height) and draws
 * frames through GameCanvas.graphics. loadSprite rebuilds a full image byte array from a compact
 * record on GameCanvas.dataIn, adding pngHeader's fixed bytes at both ends and splicing in one
 * chosen palette. loadSpriteFile opens a named .img resource around that call. Static helpers draw
 * whole images or make copies with reduced opacity or nearest-neighbour scaling.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	Image image;
	int[] frames;

	/**
	 * loadSprite copies the first 16 bytes before the record data and the last 12 after it.
	 */
	static final byte[] pngHeader = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};

	public SpriteSheet(Image image, int[] frames) 
	{
		this.image = image;
		this.frames = frames;
	}
	
	public SpriteSheet(String fileName, int[] frames) 
	{
		this.image = loadSpriteByName(fileName);
		this.frames = frames;
	}
	
	/**
	 * Reads from whatever resource is currently open, so a caller must open one first.
	 */
	public SpriteSheet(int tileWidth, int tileHeight) 
	{
		this.image = loadDefaultSprite();
		resizeFrames(tileWidth, tileHeight);
	}
	
	public SpriteSheet(String fileName, int tileWidth, int tileHeight) 
	{
		this.image = loadSpriteByName(fileName);
		resizeFrames(tileWidth, tileHeight);
	}

	/**
	 * Frames run row by row over whole tiles, with leftover pixels ignored: a 36x16 image in 9x8
	 * tiles gives 4 columns, 2 rows and 8 frames, and frame 5 starts at (9, 8).
	 */
	void resizeFrames(int tileWidth, int tileHeight) 
	{
		int totalCols = image.getWidth() / tileWidth;
		frames = new int[image.getHeight() / tileHeight * totalCols << 2];
		
		for (int i = frames.length - 4; i >= 0; i -= 4) 
		{
			frames[i] = (i >> 2) % totalCols * tileWidth;
			frames[i + 1] = (i >> 2) / totalCols * tileHeight;
			frames[i + 2] = tileWidth;
			frames[i + 3] = tileHeight;
		}
	}

	int getFrameCount() 
	{
		return frames.length >> 2;
	}

	int getFrameWidth(int i) 
	{
		return frames[(i << 2) + 2];
	}

	int getFrameHeight(int i) 
	{
		return frames[(i << 2) + 3];
	}

	/**
	 * Size of frame 0, which matches every frame when the grid came from resizeFrames.
	 */
	int getFrameWidth() 
	{
		return frames[2];
	}

	int getFrameHeight() 
	{
		return frames[3];
	}

	void drawFrame(int i, int x, int y, int alignment, int transform) 
	{
		// A negative index draws nothing.
		if (i >= 0)
		{
			int offset = i << 2;
			GameCanvas.graphics.drawRegion(image, frames[offset], frames[offset + 1], frames[offset + 2], frames[offset + 3], transform, x, y, alignment);
		}
	}

	static void drawImageRegion(Image image, int x, int y, int alignment, int transform) 
	{
		if (transform == 0) 
		{
			GameCanvas.graphics.drawImage(image, x, y, alignment);
		} 
		else 
		{
			GameCanvas.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, alignment);
		}
	}

	static void drawImageAt(Image image, int x, int y, int alignment) 
	{
		GameCanvas.graphics.drawImage(image, x, y, alignment);
	}

	void setOpacity(int opacity) 
	{
		image = withOpacity(image, opacity);
	}

	static Image withOpacity(Image image, int opacity) 
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int count = width * height;
		int[] pixels = new int[count];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		
		// The alpha becomes opacity * 255 / 100, so 50 gives 127. The AND can only lower alpha,
		// and pixels whose colour is pure white become fully transparent.
		int alphaMask = opacity * 255 / 100 << 24 | 0xffffff;
		for (int i = count - 1; i >= 0; i--) 
		{
			if ((pixels[i] & 0xffffff) == 0x00FFFFFF) 
			{
				pixels[i] = 0x00000000;
			} 
			else 
			{
				pixels[i] &= alphaMask;
			}
		}
		
		return Image.createRGBImage(pixels, width, height, true);
	}

	static Image scaleImage(Image image, int destWidth, int destHeight) 
	{
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		int destCount = destWidth * destHeight;
		int[] pixels = new int[destCount];
		int srcCount = srcWidth * srcHeight;
		int[] sourcePixels = new int[srcCount];
		image.getRGB(sourcePixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		
		for (int y = 0; y < destHeight; y++) 
		{
			for (int x = 0; x < destWidth; x++) 
			{
				// Nearest neighbour: shrinking a width of 10 to 5 picks source columns 0, 2, 4, 6
				// and 8.
				pixels[x + y * destWidth] = sourcePixels[x * srcWidth / destWidth + y * srcHeight / destHeight * srcWidth];
			}
		}
		
		return Image.createRGBImage(pixels, destWidth, destHeight, true);
	}

	/**
	 * The stream holds the total length, palette size, 17 bytes, the pixel data and then the
	 * palettes. paletteIndex palettes are skipped, so it picks which palette is used. The 45 bytes
	 * are 16 + 17 + 12.
	 */
	static Image loadSprite(int paletteIndex) 
	{
		try 
		{
			byte[] imageData = new byte[GameCanvas.dataIn.readInt()];
			short paletteSize = GameCanvas.dataIn.readShort();
			
			System.arraycopy(pngHeader, 0, imageData, 0, 16);
			GameCanvas.dataIn.readFully(imageData, 16, 17);
			// The pixel data goes after the palette slot and stops 12 bytes short of the end.
			GameCanvas.dataIn.readFully(imageData, 33 + paletteSize, imageData.length - 45 - paletteSize);
			// Skips the palettes before the chosen one; palettes after it are not read.
			GameCanvas.dataIn.skipBytes(paletteSize * paletteIndex);
			GameCanvas.dataIn.readFully(imageData, 33, paletteSize);
			System.arraycopy(pngHeader, 16, imageData, imageData.length - 12, 12);
			
			Image loadedImage = Image.createImage(imageData, 0, imageData.length);
			imageData = null;
			return loadedImage;
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			return null;
		}
	}

	static Image loadSpriteFile(String fileName, int paletteIndex) 
	{
		try 
		{
			GameCanvas.openResource(fileName + ".img");
			Image loadedImage = loadSprite(paletteIndex);
			GameCanvas.closeInput();
			return loadedImage;
		} 
		catch (Exception e) 
		{
			GameCanvas.log("createImage(" + fileName + ", " + paletteIndex + ")");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the first palette from the stream that is already open.
	 */
	static Image loadDefaultSprite() 
	{
		return loadSprite(0);
	}

	static Image loadSpriteByName(String fileName) 
	{
		return loadSpriteFile(fileName, 0);
	}
}
