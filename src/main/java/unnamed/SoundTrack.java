/*
 * Describes one voice of a sound effect and holds the static scratch buffers and noise table that
 * generation works in. init must run once before output is used or evaluateWave's noise form is
 * called, since both arrays start null. evaluateWave maps a phase and a form number to one sample
 * value, with 32768 phase units per cycle.
 */
package unnamed;

import java.util.Random;

/**
 * One voice of a sound effect: its envelopes, harmonics, echo, filter and timing (in ms), and
 * the buffers that SoundEffect.generate shares among all tracks.
 */
public final class SoundTrack {
	/** Samples of the track being generated; 20 s at 22050 Hz. */
	public static int[] output;
	/**
	 * Five slots of per-harmonic state; being static, they are shared by every track, so only one
	 * track can be generated at a time.
	 */
	public static final int[] harmonicPhases = new int[5];
	public static final int[] harmonicOffsets = new int[5];
	public static final int[] harmonicVolumes = new int[5];
	public static final int[] harmonicSteps = new int[5];
	public static final int[] harmonicBaseSteps = new int[5];
	/**
	 * 32768 entries of +1 or -1, read by the noise form of evaluateWave.
	 */
	private static int[] noise;

	public Envelope phase;
	public Envelope amplitude;
	public Envelope vibratoDepth;
	public Envelope vibratoRate;
	public Envelope tremoloDepth;
	public Envelope tremoloRate;
	public Envelope gate;
	public Envelope gateRate;
	public Envelope filterEnvelope;
	public FilterSettings filter;
	public final int[] harmonicLevel = new int[10];
	public final int[] harmonicDetune = new int[10];
	public final int[] harmonicDelay = new int[10];
	public int echoDelay;
	public int echoGain;
	public int duration;
	public int start;

	public static void init() {
		output = new int[441000];
		noise = new int[32768];
		// A fixed seed gives the same noise table on every run, so noise sounds come out identical
		// each time.
		Random random = new Random(0);
		for (int i = 0; i < noise.length; i++)
			noise[i] = random.nextBoolean() ? 1 : -1;
	}

	/**
	 * The wave of the given form at phase, where 32768 phase units make one cycle: 1 square, 2
	 * sine, 3 sawtooth, 4 noise; any other form is silent.
	 */
	public static int evaluateWave(int amplitude, int phase, int form) {
		// Only the low 15 bits count, so the phase wraps every 32768 units and negative phases
		// wrap into range as well.
		int position = phase & 0x7fff;
		// Square: +amplitude for the first half of the cycle, -amplitude for the second.
		if (form == 1)
			return position < 16384 ? amplitude : -amplitude;
		// Sine: 16384 units make half a cycle, pi radians, so position 8192 gives the full
		// amplitude.
		if (form == 2)
			return (int) (Math.sin(position * Math.PI / 16384) * amplitude);
		// Sawtooth rising from -amplitude to just under +amplitude: position 0 gives -amplitude
		// and 16384 gives 0.
		if (form == 3)
			return (int) ((long) position * amplitude >> 14) - amplitude;
		// Noise: phase >> 6 holds each table value for 64 phase units, and the mask keeps the
		// index inside the table.
		if (form == 4)
			return noise[(phase >> 6) & 0x7fff] * amplitude;
		return 0;
	}
}
