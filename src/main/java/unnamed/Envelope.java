/*
 * Reads a piecewise-linear shape from a ByteStream and, after reset, yields one interpolated level
 * per call to step while a sound is generated sample by sample. The cursor fields sample and point
 * persist between calls, so reset must come before each pass and n must stay the same throughout
 * it. point only ever moves forward, which keeps each step to a short scan.
 */
package unnamed;

/**
 * A value that moves over a sound in straight segments. The shape is a list of points: a
 * position 0..65535 along the sound and a level 0..65535. step walks the shape one sample at a
 * time; start and end give the range the level is scaled into by whoever reads it (for the phase
 * envelope, the pitch in Hz).
 */
public final class Envelope {
	public int start;
	public int end;
	public int form;
	private int pointCount;
	private int[] positions;
	private int[] levels;
	private int sample;
	private int point;

	/** The form byte (0 stands for none, so a present envelope has 1 and up), the range, the shape. */
	public void read(ByteStream stream) {
		form = stream.readUnsignedByte();
		start = stream.readInt();
		end = stream.readInt();
		readShape(stream);
	}

	public void readShape(ByteStream stream) {
		pointCount = stream.readUnsignedByte();
		// Zero points is allowed; step then returns 0 for every sample.
		positions = new int[pointCount];
		levels = new int[pointCount];
		for (int i = 0; i < pointCount; i++) {
			positions[i] = stream.readUnsignedShort();
			levels[i] = stream.readUnsignedShort();
		}
	}

	public void reset() {
		sample = 0;
		point = 0;
	}

	/** The level at the next of n samples; before the first point and past the last it holds. */
	public int step(int n) {
		if (pointCount == 0)
			return 0;
		// Maps sample index 0..n-1 onto 0..65535, in long to avoid overflow; with n = 4 the
		// positions are 0, 16384, 32768 and 49152.
		long position = (long) sample++ * 65536 / n;
		// Advances past every point the position has reached; this relies on the positions being
		// in non-decreasing order.
		while (point + 1 < pointCount && position >= positions[point + 1])
			point++;
		if (point + 1 == pointCount || position <= positions[point])
			return levels[point];
		int span = positions[point + 1] - positions[point];
		// span is positive here because position lies strictly between the two points. Example:
		// points (0, 0) and (32768, 1000) at position 16384 give 0 + 1000 * 16384 / 32768 = 500.
		return levels[point] + (int) ((levels[point + 1] - levels[point]) * (position - positions[point]) / span);
	}
}
