/*
 * Builds sound effects byte by byte in the layout SoundEffect.load reads, renders them with
 * SoundEffect.toWave and checks the WAV bytes. tone writes a track's pitch and volume envelopes,
 * each test appends the optional-envelope bytes, and rest closes the track with harmonic, echo,
 * timing and filter. effect pads the tracks to ten slots and adds the loop points, and load ends
 * the list with 65535. The measuring helpers skip the 44-byte header and read 8-bit samples around
 * the midpoint 128.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SoundEffectTest {
	/**
	 * Shapes are flat lists of u16 values read in pairs, so envelope writes 2 as their count; in
	 * both shapes the second value of each pair is the same, 65535 in FULL and 0 in NONE.
	 */
	static final int[] FULL = {0, 65535, 65535, 65535};
	static final int[] NONE = {0, 0, 65535, 0};
	static final int SQUARE = 1, SINE = 2;

	static Bytes envelope(Bytes b, int form, int start, int end, int... shape) {
		b.u8(form).i32(start, end).u8(shape.length / 2);
		for (int i = 0; i < shape.length; i++)
			b.u16(shape[i]);
		return b;
	}

	/** A track's pitch and volume envelopes; the caller adds the optional envelopes and the rest. */
	static Bytes tone(int form, int hz, int highHz, int... volume) {
		// The outer call appends the volume envelope to the same Bytes, straight after the pitch
		// envelope, whose shape is NONE.
		return envelope(envelope(new Bytes(), form, hz, highHz, NONE), 0, 0, 0, volume);
	}

	/** One full harmonic, echo, duration and start in ms, then the filter (none unless given). */
	static byte[] rest(Bytes b, int echoDelay, int echoGain, int duration, int start, byte... filter) {
		b.u8(100, 64, 0, 0, echoDelay, echoGain).u16(duration, start);
		// With no filter bytes a single 0 is written; otherwise the given bytes make up the whole
		// filter section.
		return (filter.length == 0 ? b.u8(0) : b.bytes(filter)).get();
	}

	static byte[] effect(int id, int loopStart, int loopEnd, byte[]... tracks) {
		Bytes b = new Bytes().u16(id);
		for (byte[] track : tracks)
			b.bytes(track);
		// Each missing track slot is one zero byte, so one track gives nine zeros; more than ten
		// tracks makes a negative array size, which throws.
		return b.bytes(new byte[10 - tracks.length]).u16(loopStart, loopEnd).get();
	}

	static void load(byte[]... effects) {
		Bytes b = new Bytes();
		for (byte[] effect : effects)
			b.bytes(effect);
		// 65535 after the last effect ends the list, so load() with no effects writes only that
		// terminator.
		SoundEffect.load(new ByteStream(b.u16(65535).get()));
	}

	static byte[] render(int id, int loops) {
		ByteStream wave = SoundEffect.toWave(loops, id);
		// Only the bytes up to position were written, so the copy drops any unused tail of the
		// buffer.
		return Arrays.copyOf(wave.buffer, wave.position);
	}

	/** Sign changes around the 128 midpoint in samples [from, to) of a WAV. */
	static int crossings(byte[] wav, int from, int to) {
		int count = 0;
		// Starting at from + 1 lets each sample be compared with the one before it; a 440 Hz tone
		// crosses twice per cycle, so half a second gives about 440.
		for (int i = 44 + from + 1; i < 44 + to; i++)
			if ((wav[i] & 0xff) >= 128 != (wav[i - 1] & 0xff) >= 128)
				count++;
		return count;
	}

	static int littleEndian(byte[] wav, int at) {
		return (wav[at] & 0xff) | (wav[at + 1] & 0xff) << 8 | (wav[at + 2] & 0xff) << 16 | (wav[at + 3] & 0xff) << 24;
	}

	static int loudest(byte[] wav, int from, int to) {
		int max = 0;
		for (int i = 44 + from; i < 44 + to; i++)
			max = Math.max(max, Math.abs((wav[i] & 0xff) - 128));
		return max;
	}

	@Test
	void rendersTheEncodedToneAsWave() {
		load(effect(1, 0, 0, rest(tone(SINE, 440, 440, FULL).u8(0, 0, 0), 0, 0, 500, 0)),
				effect(2, 100, 200, rest(tone(SINE, 440, 440, FULL).u8(0, 0, 0), 0, 0, 500, 0)),
				effect(3, 0, 0, rest(tone(SQUARE, 440, 440, FULL).u8(0, 0, 0), 0, 0, 500, 130)));
		byte[] wav = render(1, 1);
		// 500 ms at 22050 Hz, one byte per sample, is 11025 data bytes.
		assertEquals(44 + 11025, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		// The RIFF size counts everything after its first 8 bytes: 11025 + 44 - 8.
		assertEquals(11025 + 36, littleEndian(wav, 4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(22050, littleEndian(wav, 24));
		assertEquals("data", new String(wav, 36, 4));
		assertEquals(11025, littleEndian(wav, 40));
		assertEquals(440, crossings(wav, 0, 11025), 6);
		assertTrue(loudest(wav, 0, 11025) > 120);

		// loop 100..200 ms played three times: the body repeats and the tail moves back
		byte[] looped = render(2, 3);
		// The 100 ms loop is 2205 samples, and three plays add two extra copies.
		assertEquals(44 + 11025 + 2 * 2205, looped.length);
		for (int repeat = 1; repeat < 3; repeat++)
			assertArrayEquals(Arrays.copyOfRange(wav, 44 + 2205, 44 + 4410),
					Arrays.copyOfRange(looped, 44 + 2205 * (repeat + 1), 44 + 2205 * (repeat + 2)));
		// The tail after the loop end starts at 4410 in the single render and at 4410 + 2 × 2205 =
		// 8820 in the looped one.
		assertArrayEquals(Arrays.copyOfRange(wav, 44 + 4410, wav.length), Arrays.copyOfRange(looped, 44 + 8820, looped.length));

		// a start of 130 ms becomes a delay of 6 units of 20 ms and 10 ms of silence
		assertEquals(6, SoundEffect.delays[3]);
		byte[] delayed = render(3, 1);
		// Only the 10 ms of silence, 220 samples, lengthens the wave (11025 + 220); the 120 ms
		// delay does not.
		assertEquals(44 + 11245, delayed.length);
		assertEquals(0, loudest(delayed, 0, 220));
		assertTrue(loudest(delayed, 220, 300) > 120);
	}

	@Test
	void missingEffectRendersNothing() {
		load();
		// An id with no loaded effect gives null, not an empty wave.
		assertNull(SoundEffect.toWave(1, 4999));
	}

	@Test
	void filterWithZerosAtNyquistSilencesAToneThere() {
		// a square wave at 11025 Hz alternates every sample; (1 + z^-1)^2 cancels it
		load(effect(10, 0, 0, rest(tone(SQUARE, 11025, 11025, FULL).u8(0, 0, 0), 0, 0, 100, 0)),
				effect(11, 0, 0, rest(tone(SQUARE, 11025, 11025, FULL).u8(0, 0, 0), 0, 0, 100, 0, new Bytes().u8(0x10).u16(0, 0).u8(0).u16(65535, 65535).get())));
		// Samples 100..2000 skip the onset: unfiltered, the peak passes 120; filtered, it stays
		// within 2 of 128.
		assertTrue(loudest(render(10, 1), 100, 2000) > 120);
		assertTrue(loudest(render(11, 1), 100, 2000) < 3);
	}

	@Test
	void gateMutesAlternateStretches() {
		Bytes gated = tone(SQUARE, 440, 440, FULL).u8(0, 0);
		// The gate fills the third optional slot, where the other tests write a 0; its form byte 1
		// stands where that 0 would be.
		envelope(envelope(gated, 1, 2560, 2560, NONE), 0, 0, 0, NONE);
		load(effect(20, 0, 0, rest(gated, 0, 0, 100, 0)));
		byte[] wav = render(20, 1);
		// The gate switches about every 10 samples, so 0..9 and 19..29 are muted and 9..19 sounds.
		assertEquals(0, loudest(wav, 0, 9));
		assertTrue(loudest(wav, 9, 19) > 120);
		assertEquals(0, loudest(wav, 19, 29));
	}

	@Test
	void echoRepeatsTheToneAfterItEnds() {
		// The volume is full up to the middle of the shape and 0 after it. Samples 2300..4400 lie
		// past 100 ms, so any sound there must come from the echo.
		int[] firstHalf = {0, 65535, 32767, 65535, 32768, 0, 65535, 0};
		load(effect(30, 0, 0, rest(tone(SQUARE, 440, 440, firstHalf).u8(0, 0, 0), 0, 0, 200, 0)),
				effect(31, 0, 0, rest(tone(SQUARE, 440, 440, firstHalf).u8(0, 0, 0), 50, 50, 200, 0)));
		assertEquals(0, loudest(render(30, 1), 2300, 4400));
		assertTrue(loudest(render(31, 1), 2300, 4400) > 30);
	}

	@Test
	void vibratoBendsThePitchAndTremoloTheVolume() {
		// 5 Hz sine modulation: the first 100 ms are its upper half, the next its lower
		Bytes vibrato = tone(SINE, 440, 880, FULL);
		envelope(envelope(vibrato, SINE, 5, 5, NONE), 0, 0, 0, FULL).u8(0, 0);
		// the volume stays below 32768, where the tremolo's product would overflow
		Bytes tremolo = tone(SINE, 440, 440, 0, 32767, 65535, 32767).u8(0);
		envelope(envelope(tremolo, SINE, 5, 5, NONE), 0, 0, 0, FULL).u8(0);
		load(effect(40, 0, 0, rest(vibrato, 0, 0, 200, 0)), effect(41, 0, 0, rest(tremolo, 0, 0, 200, 0)));
		byte[] bent = render(40, 1);
		assertTrue(crossings(bent, 0, 2205) > crossings(bent, 2205, 4410) + 20);
		byte[] swelling = render(41, 1);
		// At 5 Hz, samples 2900..3700 (about 131..168 ms) lie around the lowest point of the
		// modulation and 700..1500 (about 32..68 ms) around its highest.
		assertTrue(loudest(swelling, 2900, 3700) < loudest(swelling, 700, 1500) / 2);
	}
}
