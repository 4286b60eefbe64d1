/*
 * Loads one palette-indexed sprite from an archive's sprite data file and its shared index.dat,
 * then draws it into Canvas's shared pixel buffer, clipped to the Canvas clip bounds. The
 * constructor parses the palette and this sprite's header, and draw reads the resulting pixels and
 * palette. The flip methods rewrite pixels and mirror the offsets inside the original frame.
 * adjustBrightness rewrites the palette in place, so it changes every later draw.
 */
package unnamed;

public final class Sprite2 extends Canvas {
	/**
	 * Palette indices stored row by row, width*height bytes; index 0 is skipped by draw, so it is
	 * transparent.
	 */
	public byte[] pixels;
	/**
	 * Packed 0xRRGGBB colours. Entry 0 is never read from the file and stays 0.
	 */
	public final int[] palette;

	public int width;
	public int height;

	/**
	 * Position of the trimmed pixel box inside the originalWidth by originalHeight frame; draw
	 * adds these to its coordinates, and the flips mirror them.
	 */
	public int offsetX;
	public int offsetY;
	
	public int originalWidth;
	
	int originalHeight;

	public Sprite2(final Archive streamLoader, String spriteName, int spriteIndex) {
		ByteStream data = new ByteStream(streamLoader.getFile(spriteName + ".dat"));
		ByteStream index = new ByteStream(streamLoader.getFile("index.dat"));
		// The data file starts with the position of this sprite group's header in index.dat
		index.position = data.readUnsignedShort();
		originalWidth = index.readUnsignedShort();
		originalHeight = index.readUnsignedShort();
		int paletteLength = index.readUnsignedByte();
		palette = new int[paletteLength];
		// Reads paletteLength-1 colours into slots 1 onward; for example, paletteLength 4 fills
		// palette[1..3].
		for(int i = 0; i < paletteLength - 1; i++)
			palette[i + 1] = index.readInt();
		// Skip the headers and pixel data of the preceding sprites
		for(int i = 0; i < spriteIndex; i++) {
			// Each earlier header is 7 bytes: two offset bytes (skipped), width and height shorts,
			// and a packing byte (skipped). The data position advances by width*height, so a 10x4
			// sprite skips 40 bytes.
			index.position += 2;
			data.position += index.readUnsignedShort() * index.readUnsignedShort();
			index.position++;
		}
		offsetX = index.readUnsignedByte();
		offsetY = index.readUnsignedByte();
		width = index.readUnsignedShort();
		height = index.readUnsignedShort();
		// Any packing value other than 0 or 1 leaves every pixel 0, so the sprite draws nothing.
		int packing = index.readUnsignedByte();
		int pixelCount = width * height;
		pixels = new byte[pixelCount];
		// 0: pixels stored row by row, 1: pixels stored column by column
		if(packing == 0)
			for(int px = 0; px < pixelCount; px++) {
				pixels[px] = data.readByte();
			}
		else if(packing == 1) {
			// Column-major input is transposed here into the row-major layout that draw and the
			// flips expect.
			for(int x = 0; x < width; x++) {
				for(int y = 0; y < height; y++)
					pixels[x + y * width] = data.readByte();
			}
		}
	}

	/**
	 * x and y locate the frame's top-left corner. Canvas.width is the buffer's row stride, and the
	 * clip bounds use the exclusive Bottom and Right values.
	 */
	public final void draw(int x, int y) {
		x += offsetX;
		y += offsetY;
		int destOffset = x + y * Canvas.width;
		int srcOffset = 0;
		int drawHeight = height;
		int drawWidth = width;
		// Buffer pixels to skip after a copied row so the next row starts directly below it.
		int destStep = Canvas.width - drawWidth;
		int srcStep = 0;
		// Whole rows above the clip are dropped; e.g. y=-3 with clipTop 0 removes 3 rows and
		// starts 3*width bytes into pixels.
		if(y < Canvas.clipTop) {
			int clipped = Canvas.clipTop - y;
			drawHeight -= clipped;
			y = Canvas.clipTop;
			srcOffset += clipped * drawWidth;
			destOffset += clipped * Canvas.width;
		}
		if(y + drawHeight > Canvas.clipBottom)
			drawHeight -= (y + drawHeight) - Canvas.clipBottom;
		// Columns left of the clip are skipped at the start of this row via the offsets, and on
		// later rows via the grown steps.
		if(x < Canvas.clipLeft) {
			int clipped = Canvas.clipLeft - x;
			drawWidth -= clipped;
			x = Canvas.clipLeft;
			srcOffset += clipped;
			destOffset += clipped;
			srcStep += clipped;
			destStep += clipped;
		}
		// Columns past the right edge are not copied; the steps jump over them to reach the next
		// row.
		if(x + drawWidth > Canvas.clipRight) {
			int clipped = (x + drawWidth) - Canvas.clipRight;
			drawWidth -= clipped;
			srcStep += clipped;
			destStep += clipped;
		}
		// Nothing is visible once clipping leaves no width or height, which also keeps the loops
		// from running with bad counts.
		if(drawWidth <= 0 || drawHeight <= 0)
			return;
		int[] buffer = Canvas.buffer;
		byte[] src = pixels;
		int[] palette = this.palette;

		// Each row is copied four pixels at a time, then the remainder; palette index 0 is transparent
		int quads = -(drawWidth >> 2);
		int remainder = -(drawWidth & 3);
		for(int row = -drawHeight; row < 0; row++) {
			for(int col = quads; col < 0; col++) {
				byte pixel; 
				// The byte is signed, so & 0xff turns it into a 0-255 palette index.
				if((pixel = src[srcOffset++]) != 0)
					buffer[destOffset++] = palette[pixel & 0xff];
				else
					destOffset++;
				if((pixel = src[srcOffset++]) != 0)
					buffer[destOffset++] = palette[pixel & 0xff];
				else
					destOffset++;
				if((pixel = src[srcOffset++]) != 0)
					buffer[destOffset++] = palette[pixel & 0xff];
				else
					destOffset++;
				if((pixel = src[srcOffset++]) != 0)
					buffer[destOffset++] = palette[pixel & 0xff];
				else
					destOffset++;
			}
			for(int col = remainder; col < 0; col++) {
				byte pixel;
				if((pixel = src[srcOffset++]) != 0)
					buffer[destOffset++] = palette[pixel & 0xff];
				else
					destOffset++;
			}
			// Moves both offsets past the clipped columns to the start of the next row.
			destOffset += destStep;
			srcOffset += srcStep;
		}
	}

	/**
	 * Mirrors each row and the horizontal offset inside the frame; e.g. originalWidth 32, width
	 * 20, offsetX 4 gives offsetX 8.
	 */
	public final void flipHorizontal() {
		byte[] spriteData = new byte[width * height];
		int pos = 0;
		for(int y = 0; y < height; y++) {
			for(int x = width - 1; x >= 0; x--)
				spriteData[pos++] = pixels[x + y * width];
		}
		pixels = spriteData;
		offsetX = originalWidth - width - offsetX;
	}

	/**
	 * Reverses the row order and mirrors offsetY the same way, using originalHeight.
	 */
	public final void flipVertical() {
		byte[] spriteData = new byte[width * height];
		int pos = 0;
		for(int y = height - 1; y >= 0; y--) {
			for(int x = 0; x < width; x++)
				spriteData[pos++] = pixels[x + y * width];
		}
		pixels = spriteData;
		offsetY = originalHeight - height - offsetY;
	}

	/**
	 * Adds a signed delta to each channel of every palette entry, clamping each channel to 0-255
	 * and dropping any bits above 24. The change is permanent and stacks with later calls. Entry 0
	 * also changes, but draw still skips index 0.
	 */
	public final void adjustBrightness(int amountRed, int amountGreen, int amountBlue) {		
		for(int i = 0; i < palette.length; i++) {
			int red = (palette[i] >> 16 & 0xff) + amountRed;
			if(red < 0)
				red = 0;
			else if(red > 255)
				red = 255;
			int green = (palette[i] >> 8 & 0xff) + amountGreen;
			if(green < 0)
				green = 0;
			else if(green > 255)
				green = 255;
			int blue = (palette[i] & 0xff) + amountBlue;
			if(blue < 0)
				blue = 0;
			else if(blue > 255)
				blue = 255;
			palette[i] = (red << 16) + (green << 8) + blue;
		}
	}
}
