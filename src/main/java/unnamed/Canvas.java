/*
 * Holds the target pixel buffer and clip rectangle in static fields, so only one drawing target is
 * active at a time for all code that draws.
 */
package unnamed;

/**
 * The pixel raster that sprites draw into: whoever draws sets the buffer, its width and the clip
 * bounds (right and bottom exclusive).
 */
public class Canvas {
	public static int[] buffer;
	public static int width;
	public static int clipTop;
	public static int clipBottom;
	public static int clipLeft;
	public static int clipRight;
}
