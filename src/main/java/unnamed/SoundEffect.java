/*
 * Parses sound effect definitions into a static table keyed by id, each with up to ten synthesized
 * tracks and a loop range in milliseconds, and renders one on request as an 8-bit mono WAV. load
 * must run before toWave, because it allocates the shared byte buffer and stream and calls
 * SoundTrack.init. toWave mixes the tracks that generate produces into that buffer and can repeat
 * the loop section. generate builds each track from harmonics shaped by pitch and volume
 * envelopes, then applies gating, echo, filtering and clipping. Every call writes into the same
 * shared stream, so each result is overwritten by the next call.
 */
package unnamed;

public final class SoundEffect {
  /**
   * Indexed by the id read in load; an id with no definition stays null, and toWave returns null
   * for it.
   */
  private static final SoundEffect[] instances = new SoundEffect[5000];
  /**
   * Per-id amount, in units of 20 ms, that load subtracted from every track start so that the
   * sound begins without leading silence.
   */
  public static final int[] delays = new int[5000];
  /**
   * Allocated as 441000 bytes in load: the 44-byte header plus just under 20 seconds of samples at
   * 22050 per second.
   */
  private static byte[] buffer;
  private static ByteStream stream;
  private final SoundTrack[] tracks = new SoundTrack[10];
  /**
   * Loop bounds in milliseconds; the range is used only when loopStart is less than loopEnd and
   * both lie within the sound.
   */
  private int loopStart;
  private int loopEnd;

  private SoundEffect() {}

  /**
   * Renders effect index with its loop section played loops times; the returned stream's position
   * marks the end of the WAV data, so position equals the file length.
   */
  public static ByteStream toWave(int loops, int index) {
    if (instances[index] == null)
      return null;

    SoundEffect effect = instances[index];

    int loopCount = loops;

    int duration = 0;
    // The sound's duration is the latest start plus duration over all present tracks, in
    // milliseconds.
    for (int i = 0; i < 10; i++)
      if (effect.tracks[i] != null && effect.tracks[i].duration + effect.tracks[i].start > duration)
        duration = effect.tracks[i].duration + effect.tracks[i].start;

    int subChunkSize;
    if (duration != 0) {
      // Converts milliseconds to samples at 22050 per second, for example 1000 ms to 22050
      // samples.
      int totalSamples = (duration * 22050) / 1000;
      int loopStartSamples = (effect.loopStart * 22050) / 1000;
      int loopEndSamples = (effect.loopEnd * 22050) / 1000;
      if (loopStartSamples < 0 || loopStartSamples > totalSamples || loopEndSamples < 0 || loopEndSamples > totalSamples || loopStartSamples >= loopEndSamples)
        loopCount = 0;

      // Output length with the extra loop copies, for example 22050 samples with a loop from 1000
      // to 3000 and loopCount 3 gives 22050 + 2000 * 2 = 26050.
      int k = totalSamples + (loopEndSamples - loopStartSamples) * (loopCount - 1);
      // 128 is silence for unsigned 8-bit samples; the first 44 bytes are left for the header.
      for (int i = 44; i < k + 44; i++)
        buffer[i] = (byte) 128;

      for (int i = 0; i < 10; i++)
        if (effect.tracks[i] != null) {
          int sampleCount = (effect.tracks[i].duration * 22050) / 1000;
          int offset = (effect.tracks[i].start * 22050) / 1000;
          int samples[] = generate(effect.tracks[i], sampleCount, effect.tracks[i].duration);
          for (int j = 0; j < sampleCount; j++)
            buffer[j + offset + 44] += (byte) (samples[j] >> 8);
        }

      // The tail after the loop end is moved right by the extra length, walking backwards so that
      // overlapping bytes are read before they are overwritten; the loop body is then copied
      // loopCount - 1 times after the first pass.
      if (loopCount > 1) {
        loopStartSamples += 44;
        loopEndSamples += 44;
        totalSamples += 44;
        k += 44;
        int l = k - totalSamples;
        for (int i = totalSamples - 1; i >= loopEndSamples; i--)
          buffer[i + l] = buffer[i];
        for (int j = 1; j < loopCount; j++)
          System.arraycopy(buffer, loopStartSamples, buffer, loopStartSamples
              + (loopEndSamples - loopStartSamples) * j, loopEndSamples - loopStartSamples);
        k -= 44;
      }
      subChunkSize = k;
    } else {
      subChunkSize = 0;
    }

    // 44-byte RIFF/WAVE header: mono, 8-bit, 22050 Hz
    stream.position = 0;
    stream.writeTag(1380533830L);
    // The RIFF size counts the data plus the 36 remaining header bytes after this field.
    stream.writeIntLE(subChunkSize + 36);
    stream.writeTag(1463899717L);
    stream.writeTag(1718449184L);
    stream.writeIntLE(16);
    stream.writeShortLE(1);
    stream.writeShortLE(1);
    stream.writeIntLE(22050);
    // The byte rate equals the sample rate because each mono 8-bit sample is one byte, and the
    // block alignment below is 1.
    stream.writeIntLE(22050);
    stream.writeShortLE(1);
    stream.writeShortLE(8);
    stream.writeTag(1684108385L);
    stream.writeIntLE(subChunkSize);
    // Moves the position past the data so that callers read the file length from it.
    stream.position += subChunkSize;
    return stream;
  }

  // Synthesizes one track into the shared SoundTrack.output buffer (16-bit range samples).
  private static int[] generate(SoundTrack track, int sampleCount, int duration) {
    // The returned array is shared by all tracks, so toWave must use it before generating the next
    // track.
    int[] samples = SoundTrack.output;
    for (int i = 0; i < sampleCount; i++)
      samples[i] = 0;
    // Tracks shorter than 10 ms come out as silence.
    if (duration < 10)
      return samples;

    // About 22.05 samples per millisecond for the rates toWave uses.
    double samplesPerMs = sampleCount / (duration + 0.0);
    track.phase.reset();
    track.amplitude.reset();
    int vibratoStep = 0;
    int vibratoBaseStep = 0;
    int vibratoPhase = 0;
    if (track.vibratoDepth != null) {
      track.vibratoDepth.reset();
      track.vibratoRate.reset();
      vibratoStep = (int) ((track.vibratoDepth.end - track.vibratoDepth.start) * 32.768 / samplesPerMs);
      vibratoBaseStep = (int) (track.vibratoDepth.start * 32.768 / samplesPerMs);
    }
    int tremoloStep = 0;
    int tremoloBaseStep = 0;
    int tremoloPhase = 0;
    if (track.tremoloDepth != null) {
      track.tremoloDepth.reset();
      track.tremoloRate.reset();
      tremoloStep = (int) ((track.tremoloDepth.end - track.tremoloDepth.start) * 32.768 / samplesPerMs);
      tremoloBaseStep = (int) (track.tremoloDepth.start * 32.768 / samplesPerMs);
    }
    // Only the first five harmonic slots are synthesized; a zero level skips that slot.
    for (int i = 0; i < 5; i++)
      if (track.harmonicLevel[i] != 0) {
        SoundTrack.harmonicPhases[i] = 0;
        // The delay in milliseconds becomes a sample offset, for example 10 ms to about 220
        // samples.
        SoundTrack.harmonicOffsets[i] = (int) (track.harmonicDelay[i] * samplesPerMs);
        // A level in percent is scaled so that 100 gives 16384 and 50 gives 8192.
        SoundTrack.harmonicVolumes[i] = (track.harmonicLevel[i] << 14) / 100;
        SoundTrack.harmonicSteps[i] = (int) ((track.phase.end - track.phase.start) * 32.768
            * Math.pow(1.0057929410678534, track.harmonicDetune[i]) / samplesPerMs);
        SoundTrack.harmonicBaseSteps[i] = (int) (track.phase.start * 32.768 / samplesPerMs);
      }

    for (int i = 0; i < sampleCount; i++) {
      int pitch = track.phase.step(sampleCount);
      int volume = track.amplitude.step(sampleCount);
      if (track.vibratoDepth != null) {
        int depth = track.vibratoDepth.step(sampleCount);
        // Vibrato adds half of its wave value to the pitch for this sample.
        pitch += SoundTrack.evaluateWave(track.vibratoRate.step(sampleCount), vibratoPhase, track.vibratoDepth.form) >> 1;
        vibratoPhase += (depth * vibratoStep >> 16) + vibratoBaseStep;
      }
      if (track.tremoloDepth != null) {
        int depth = track.tremoloDepth.step(sampleCount);
        // Tremolo scales the volume by (wave / 2 + 32768) / 32768, so a zero wave value leaves it
        // unchanged.
        volume = volume * ((SoundTrack.evaluateWave(track.tremoloRate.step(sampleCount), tremoloPhase, track.tremoloDepth.form) >> 1) + 32768) >> 15;
        tremoloPhase += (depth * tremoloStep >> 16) + tremoloBaseStep;
      }
      for (int j = 0; j < 5; j++) {
        int position;
        // A delayed harmonic writes ahead of i; a write that would fall past the end is dropped,
        // and that harmonic's phase does not advance.
        if (track.harmonicLevel[j] != 0 && (position = i + SoundTrack.harmonicOffsets[j]) < sampleCount) {
          samples[position] += SoundTrack.evaluateWave(volume * SoundTrack.harmonicVolumes[j] >> 15, SoundTrack.harmonicPhases[j], track.phase.form);
          SoundTrack.harmonicPhases[j] += (pitch * SoundTrack.harmonicSteps[j] >> 16) + SoundTrack.harmonicBaseSteps[j];
        }
      }
    }

    // Gating: alternately silences and passes stretches of samples
    if (track.gate != null) {
      track.gate.reset();
      track.gateRate.reset();
      // The counter grows by 256 per sample, and the state flips once it reaches the threshold
      // taken from the gate envelope; a threshold of 2560 toggles every 10 samples. Gating starts
      // muted.
      int counter = 0;
      boolean muted = true;
      for (int i = 0; i < sampleCount; i++) {
        int onStep = track.gate.step(sampleCount);
        int offStep = track.gateRate.step(sampleCount);
        int threshold;
        if (muted)
          threshold = track.gate.start + ((track.gate.end - track.gate.start) * onStep >> 8);
        else
          threshold = track.gate.start + ((track.gate.end - track.gate.start) * offStep >> 8);
        counter += 256;
        if (counter >= threshold) {
          counter = 0;
          muted = !muted;
        }
        if (muted)
          samples[i] = 0;
      }
    }

    // Iterating forward means that already echoed samples feed later ones, so each echo repeats
    // and decays by echoGain percent each time.
    if (track.echoDelay > 0 && track.echoGain > 0) {
      int delay = (int) (track.echoDelay * samplesPerMs);
      for (int i = delay; i < sampleCount; i++)
        samples[i] += samples[i - delay] * track.echoGain / 100;
    }

    // IIR filter, coefficients recomputed every 128 samples
    if (track.filter.counts[0] > 0 || track.filter.counts[1] > 0) {
      track.filterEnvelope.reset();
      int t = track.filterEnvelope.step(sampleCount + 1);
      // Each result is used as a coefficient count (feedforward, then feedback) over the static
      // FilterSettings.coefficients.
      int forward = track.filter.compute(0, t / 65536.0F);
      int backward = track.filter.compute(1, t / 65536.0F);
      // Tracks shorter than the combined taps are left unfiltered.
      if (sampleCount >= forward + backward) {
        int i = 0;
        // In this first stretch only i earlier outputs exist, so fewer feedback terms are applied.
        int limit = backward;
        if (backward > sampleCount - forward)
          limit = sampleCount - forward;
        for (; i < limit; i++) {
          // The filter works in place: inputs ahead of i are not yet overwritten, and samples
          // before i are already outputs, which makes it recursive. Products are formed in long
          // before the shift so that they do not overflow int.
          int sample = (int) ((long) samples[i + forward] * FilterSettings.forwardMultiplier >> 16);
          for (int j = 0; j < forward; j++)
            sample += (int) ((long) samples[i + forward - 1 - j] * FilterSettings.coefficients[0][j] >> 16);
          for (int j = 0; j < i; j++)
            sample -= (int) ((long) samples[i - 1 - j] * FilterSettings.coefficients[1][j] >> 16);
          samples[i] = sample;
          t = track.filterEnvelope.step(sampleCount + 1);
        }
        // Coefficients are recomputed from the latest envelope value after each block of 128
        // samples.
        int end = 128;
        while (true) {
          if (end > sampleCount - forward)
            end = sampleCount - forward;
          for (; i < end; i++) {
            int sample = (int) ((long) samples[i + forward] * FilterSettings.forwardMultiplier >> 16);
            for (int j = 0; j < forward; j++)
              sample += (int) ((long) samples[i + forward - 1 - j] * FilterSettings.coefficients[0][j] >> 16);
            for (int j = 0; j < backward; j++)
              sample -= (int) ((long) samples[i - 1 - j] * FilterSettings.coefficients[1][j] >> 16);
            samples[i] = sample;
            t = track.filterEnvelope.step(sampleCount + 1);
          }
          if (i >= sampleCount - forward) {
            // The last forward samples have no input ahead of them, so the feedforward sum starts
            // at the first tap that stays inside the array.
            for (; i < sampleCount; i++) {
              int sample = 0;
              for (int j = i + forward - sampleCount; j < forward; j++)
                sample += (int) ((long) samples[i + forward - 1 - j] * FilterSettings.coefficients[0][j] >> 16);
              for (int j = 0; j < backward; j++)
                sample -= (int) ((long) samples[i - 1 - j] * FilterSettings.coefficients[1][j] >> 16);
              samples[i] = sample;
              track.filterEnvelope.step(sampleCount + 1);
            }
            break;
          }
          forward = track.filter.compute(0, t / 65536.0F);
          backward = track.filter.compute(1, t / 65536.0F);
          end += 128;
        }
      }
    }

    // Clamps to the signed 16-bit range, which toWave reduces to its high byte.
    for (int i = 0; i < sampleCount; i++) {
      if (samples[i] < -32768)
        samples[i] = -32768;
      if (samples[i] > 32767)
        samples[i] = 32767;
    }
    return samples;
  }

  /**
   * Reads records until the id 65535; each call also reallocates the shared output buffer and
   * stream.
   */
  public static void load(ByteStream src) {
    buffer = new byte[441000];
    stream = new ByteStream(buffer);
    SoundTrack.init();
    int id;
    while ((id = src.readUnsignedShort()) != 65535) {
      instances[id] = new SoundEffect();
      SoundEffect effect = instances[id];
      for (int k = 0; k < 10; k++) {
        // A nonzero byte marks a present track and belongs to its data, so the position is stepped
        // back; a zero byte is consumed as "no track". The optional envelope pairs below use the
        // same rule.
        if (src.readUnsignedByte() != 0) {
          src.position--;
          effect.tracks[k] = new SoundTrack();
          SoundTrack trackInstrument = effect.tracks[k];

          trackInstrument.phase = new Envelope();
          trackInstrument.phase.read(src);
          trackInstrument.amplitude = new Envelope();
          trackInstrument.amplitude.read(src);
          if (src.readUnsignedByte() != 0) {
            src.position--;
            trackInstrument.vibratoDepth = new Envelope();
            trackInstrument.vibratoDepth.read(src);
            trackInstrument.vibratoRate = new Envelope();
            trackInstrument.vibratoRate.read(src);
          }
          if (src.readUnsignedByte() != 0) {
            src.position--;
            trackInstrument.tremoloDepth = new Envelope();
            trackInstrument.tremoloDepth.read(src);
            trackInstrument.tremoloRate = new Envelope();
            trackInstrument.tremoloRate.read(src);
          }
          if (src.readUnsignedByte() != 0) {
            src.position--;
            trackInstrument.gate = new Envelope();
            trackInstrument.gate.read(src);
            trackInstrument.gateRate = new Envelope();
            trackInstrument.gateRate.read(src);
          }
          // The harmonic list ends at the first zero level or after ten entries.
          for (int j = 0; j < 10; j++) {
            int level = src.readSmart();
            if (level != 0) {
              trackInstrument.harmonicLevel[j] = level;
              trackInstrument.harmonicDetune[j] = src.readSignedSmart();
              trackInstrument.harmonicDelay[j] = src.readSmart();
            } else {
              break;
            }
          }
          trackInstrument.echoDelay = src.readSmart();
          trackInstrument.echoGain = src.readSmart();
          trackInstrument.duration = src.readUnsignedShort();
          trackInstrument.start = src.readUnsignedShort();
          trackInstrument.filter = new FilterSettings();
          trackInstrument.filterEnvelope = new Envelope();
          FilterSettings filter = trackInstrument.filter;
          // The high nibble is the number of feedforward sections and the low nibble the feedback
          // sections.
          int counts = src.readUnsignedByte();
          filter.counts[0] = counts >> 4;
          filter.counts[1] = counts & 0xf;
          if (counts != 0) {
            filter.base[0] = src.readUnsignedShort();
            filter.base[1] = src.readUnsignedShort();
            int changes = src.readUnsignedByte();
            for (int direction = 0; direction < 2; direction++)
              for (int section = 0; section < filter.counts[direction]; section++) {
                filter.coeffA[direction][0][section] = src.readUnsignedShort();
                filter.coeffB[direction][0][section] = src.readUnsignedShort();
              }
            for (int direction = 0; direction < 2; direction++) {
              for (int section = 0; section < filter.counts[direction]; section++)
                if ((changes & 1 << (direction << 2) << section) != 0) {
                  filter.coeffA[direction][1][section] = src.readUnsignedShort();
                  filter.coeffB[direction][1][section] = src.readUnsignedShort();
                } else {
                  filter.coeffA[direction][1][section] = filter.coeffA[direction][0][section];
                  filter.coeffB[direction][1][section] = filter.coeffB[direction][0][section];
                }
            }
            // The filter envelope shape is read only when the filter changes over time.
            if (changes != 0 || filter.base[1] != filter.base[0]) {
              trackInstrument.filterEnvelope.readShape(src);
            }
          } else {
            filter.base[1] = 0;
            filter.base[0] = 0;
          }
        }
      }
      effect.loopStart = src.readUnsignedShort();
      effect.loopEnd = src.readUnsignedShort();
      // Earliest start, in 20 ms units, over the tracks and a valid loop start; 9999999 means none
      // was found.
      int timeOffset = 9999999;
      for (int i = 0; i < 10; i++) {
        if (effect.tracks[i] != null && effect.tracks[i].start / 20 < timeOffset)
          timeOffset = effect.tracks[i].start / 20;
      }
      if ((effect.loopStart < effect.loopEnd) && (effect.loopStart / 20 < timeOffset))
        timeOffset = effect.loopStart / 20;
      // Shifts everything so that the earliest start is near zero, for example an earliest start
      // of 130 ms gives offset 6, so 120 ms is removed and delays records 6.
      if (timeOffset != 9999999 && timeOffset != 0) {
        for (int i = 0; i < 10; i++) {
          if (effect.tracks[i] != null)
            effect.tracks[i].start -= timeOffset * 20;
        }

        if (effect.loopStart < effect.loopEnd) {
          effect.loopStart -= timeOffset * 20;
          effect.loopEnd -= timeOffset * 20;
        }
      } else {
        timeOffset = 0;
      }
      delays[id] = timeOffset;
    }
  }
}
