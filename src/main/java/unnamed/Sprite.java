/*
 * Decodes image bytes with ImageIO into a packed ARGB int per pixel, stored row by row; offsetX
 * and offsetY start at 0 for the loader to set.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A sprite decoded from image bytes (PNG or any format the JDK reads) into ARGB pixels.
 */
public final class Sprite {
	public final int width;
	public final int height;
	public final int[] pixels;
	public int offsetX;
	public int offsetY;

	public Sprite(byte[] data) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		// ImageIO.read returns null when no reader knows the format; throwing here makes that a
		// construction failure instead of a null image.
		if (image == null)
			throw new IOException("unreadable sprite image");
		width = image.getWidth();
		height = image.getHeight();
		// getRGB converts any colour model to default ARGB, so pixel (x, y) sits at pixels[x + y *
		// width].
		pixels = image.getRGB(0, 0, width, height, null, 0, width);
	}
}
