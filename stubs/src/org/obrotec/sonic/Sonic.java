/*
 * Stand-in for the Sonic speed and pitch library, written from the calls SonicUtil makes. It works
 * on 16-bit little-endian PCM: speed changes the duration and keeps the pitch, pitch changes the
 * pitch and keeps the duration, rate changes both (the samples played faster), volume scales them.
 *
 * Speed and pitch are done with a time stretch that overlaps Hann-windowed frames, each taken
 * where it best continues the previous one (WSOLA); a linear resampler then applies pitch and rate.
 */
package org.obrotec.sonic;

import java.util.Arrays;

public class Sonic {
    private final int numChannels;
    /**
     * Frames advance by half their length in the output, so the windows add up to one.
     */
    private final int hop;
    private final int frameLength;
    private final int tolerance;
    private final float[] window;

    private float speed = 1;
    private float pitch = 1;
    private float rate = 1;
    private float volume = 1;

    private final Samples input = new Samples();
    private final Samples stretched = new Samples();
    private final Samples output = new Samples();
    private float[] tail;
    private double analysisPosition;
    private long previousPosition = -1;
    private double resamplePosition;
    private int pendingByte = -1;
    private long streamOutputStart;

    public Sonic(int sampleRate, int numChannels) {
        this.numChannels = numChannels;
        hop = Math.max(1, sampleRate * 15 / 1000);
        frameLength = 2 * hop;
        tolerance = sampleRate * 8 / 1000;
        window = new float[frameLength];
        for (int i = 0; i < frameLength; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frameLength));
        }
        tail = new float[hop * numChannels];
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void putBytes(byte[] buffer, int lenBytes) {
        for (int i = 0; i < lenBytes; i++) {
            if (pendingByte < 0) {
                pendingByte = buffer[i] & 0xff;
            } else {
                input.add((short) (pendingByte | (buffer[i] << 8)));
                pendingByte = -1;
            }
        }
        process(false);
    }

    /**
     * Processes all the input that is left, trims the output to the length the settings give,
     * and starts a new stream.
     */
    public void flush() {
        long expected = Math.round(input.end() / (speed * rate));
        process(true);
        long excess = output.end() - streamOutputStart - expected;
        output.count -= (int) Math.max(0, Math.min(excess, output.frames())) * numChannels;
        streamOutputStart = output.end();
        input.clear();
        stretched.clear();
        analysisPosition = 0;
        previousPosition = -1;
        resamplePosition = 0;
        pendingByte = -1;
    }

    public int availableBytes() {
        return output.frames() * numChannels * 2;
    }

    public int receiveBytes(byte[] buffer, int lenBytes) {
        int frames = Math.min(lenBytes / 2 / numChannels, output.frames());
        for (int i = 0; i < frames * numChannels; i++) {
            int value = Math.round(output.data[i]);
            buffer[2 * i] = (byte) value;
            buffer[2 * i + 1] = (byte) (value >> 8);
        }
        output.dropBefore(output.start + frames);
        return frames * numChannels * 2;
    }

    private void process(boolean flushing) {
        double tempo = speed / pitch;
        long end = input.end();
        while (true) {
            long nominal = Math.round(analysisPosition);
            if (flushing ? nominal >= end : nominal + tolerance + frameLength > end) {
                break;
            }
            long chosen = previousPosition < 0 ? nominal : bestMatch(nominal, previousPosition + hop);
            for (int i = 0; i < frameLength; i++) {
                for (int c = 0; c < numChannels; c++) {
                    float value = input.get(chosen + i, c) * window[i];
                    if (i < hop) {
                        stretched.add(tail[i * numChannels + c] + value);
                    } else {
                        tail[(i - hop) * numChannels + c] = value;
                    }
                }
            }
            previousPosition = chosen;
            analysisPosition += hop * tempo;
            input.dropBefore(Math.min(Math.round(analysisPosition) - tolerance, previousPosition + hop));
        }
        if (flushing && previousPosition >= 0) {
            for (float value : tail) {
                stretched.add(value);
            }
            Arrays.fill(tail, 0);
        }
        resample(flushing);
    }

    /**
     * The frame start near the nominal position whose samples best match the natural continuation
     * of the previous frame (normalised cross-correlation).
     */
    private long bestMatch(long nominal, long continuation) {
        long best = nominal;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (long position = Math.max(input.start, nominal - tolerance); position <= nominal + tolerance; position++) {
            double correlation = 0;
            double energy = 0;
            for (int i = 0; i < hop; i += 4) {
                for (int c = 0; c < numChannels; c++) {
                    float candidate = input.get(position + i, c);
                    correlation += candidate * input.get(continuation + i, c);
                    energy += candidate * candidate;
                }
            }
            double score = energy > 0 ? correlation / Math.sqrt(energy) : 0;
            if (score > bestScore) {
                bestScore = score;
                best = position;
            }
        }
        return best;
    }

    private void resample(boolean flushing) {
        double step = pitch * rate;
        long end = stretched.end();
        while (true) {
            long index = (long) Math.floor(resamplePosition);
            if (flushing ? index >= end : index + 1 >= end) {
                break;
            }
            double fraction = resamplePosition - index;
            for (int c = 0; c < numChannels; c++) {
                double value = stretched.get(index, c) * (1 - fraction) + stretched.get(index + 1, c) * fraction;
                output.add((float) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value * volume)));
            }
            resamplePosition += step;
        }
        stretched.dropBefore((long) Math.floor(resamplePosition));
    }

    /**
     * Interleaved samples of a stream, from the frame {@code start} on; frames past the end read
     * as silence.
     */
    private final class Samples {
        float[] data = new float[8192];
        int count;
        long start;

        int frames() {
            return count / numChannels;
        }

        long end() {
            return start + frames();
        }

        float get(long frame, int channel) {
            return frame < end() ? data[(int) (frame - start) * numChannels + channel] : 0;
        }

        void add(float value) {
            if (count == data.length) {
                data = Arrays.copyOf(data, count * 2);
            }
            data[count++] = value;
        }

        void dropBefore(long frame) {
            int drop = (int) Math.min(frame - start, frames()) * numChannels;
            if (drop > 0) {
                System.arraycopy(data, drop, data, 0, count - drop);
                count -= drop;
                start += drop / numChannels;
            }
        }

        void clear() {
            count = 0;
            start = 0;
        }
    }
}
