/*
 * Turns a track's stored filter sections into fixed-point coefficients for one direction at a
 * time. Each section's angle and radius are interpolated between their start and end values, its
 * conjugate root pair is multiplied into a polynomial, and the polynomial's terms are scaled into
 * the shared static arrays. Because coefficients and forwardMultiplier are static, each compute
 * overwrites the previous result for that direction, so a caller must read them before the next
 * call.
 */
package unnamed;

/**
 * A sound track's IIR filter. Each direction (0 forward: zeros, 1 backward: poles) has up to four
 * sections, each a pair of conjugate roots: coeffA gives the angle (0..65535 for 0..pi), coeffB
 * the radius (0..65535 for 0..1), once for the start of the track and once for its end. base is
 * the gain as attenuation in hundredths of a dB, at the start and the end.
 */
public final class FilterSettings {
	/** The coefficients of the last compute for each direction, 16.16 fixed point. */
	public static final int[][] coefficients = new int[2][8];
	/** The forward gain of the last compute, 16.16 fixed point. */
	public static int forwardMultiplier;
	/**
	 * Sections per direction; each section adds two coefficients, so 2 sections give order 4.
	 */
	public final int[] counts = new int[2];
	public final int[] base = new int[2];
	/**
	 * Indexed [direction][0 for start, 1 for end][section], the layout interpolate reads.
	 */
	public final int[][][] coeffA = new int[2][2][4];
	public final int[][][] coeffB = new int[2][2][4];

	/**
	 * Sets the coefficients of one direction at position t (0 start, 1 end) and returns their
	 * count, the order of that side of the filter.
	 */
	public int compute(int direction, float t) {
		int order = counts[direction] * 2;
		double[] polynomial = new double[order + 1];
		polynomial[0] = 1;
		for (int section = 0; section < counts[direction]; section++) {
			double angle = interpolate(coeffA[direction], section, t) * Math.PI / 65536;
			double radius = interpolate(coeffB[direction], section, t) / 65536;
			// A root pair r e^(±iθ) gives the quadratic 1 - 2r cos θ z^-1 + r^2 z^-2; these are
			// its two lower coefficients.
			double first = -2 * radius * Math.cos(angle);
			// The loop below runs from the high index down so that each term reads the lower terms
			// before they are updated in place.
			double second = radius * radius;
			// multiplies the polynomial by (1 + first z^-1 + second z^-2), highest term first
			for (int j = section * 2 + 2; j > 0; j--)
				polynomial[j] += first * polynomial[j - 1] + (j > 1 ? second * polynomial[j - 2] : 0);
		}
		double gain = 1;
		if (direction == 0) {
			// base is in hundredths of a dB, so dividing by 2000 gives the amplitude exponent; for
			// example 600 (6 dB) gives 10^-0.3, about 0.5.
			gain = Math.pow(10, -(base[0] + (base[1] - base[0]) * t) / 2000);
			forwardMultiplier = (int) (gain * 65536);
		}
		for (int j = 0; j < order; j++)
			coefficients[direction][j] = (int) (polynomial[j + 1] * gain * 65536);
		return order;
	}

	private static double interpolate(int[][] values, int section, float t) {
		// Example: start 1000, end 3000 and t = 0.5 give 2000.
		return values[0][section] + (values[1][section] - values[0][section]) * t;
	}
}
