/*
 * Generates mono 16-bit click audio as a stream of timed events and plays it. setupSequence
 * converts a beat-based event list, and setupPattern builds a two-tone metronome pattern; each
 * fills one shared list of sample gaps, track numbers and dB gains. readSamples walks that list as
 * a state machine and mixes the per-track sample arrays into caller buffers. playSample drains
 * readSamples into Sample.wav, then a background thread streams the file to an AudioTrack and
 * counts down the caller's latch. All state is static, so a setup call must precede reading, and
 * configure must precede fillSilence.
 */
package com.brilarix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ToneSynth {
    private static float amplitude;
    private static float frequency;
    private static int sampleRate;
    private static int length;
    private static float phaseStep;
    private static float phase;
    private static int zeroCount;
    private static int duration;

    /**
     * Indexed by track number, so more than ten channels, or an event naming track 10 or higher,
     * throws.
     */
    private static float gains[] = new float[10];
    private static boolean active[] = new boolean[10];
    private static int positions[] = new int[10];
    private static ArrayList<Integer> events;
    private static int eventIndex;
    private static int state;
    private static short[][] samples;
    /**
     * Divisor applied to every mixed sample; setupPattern sets it to 1.
     */
    private static float volume;

    private static final int STATE_IDLE = 0;
    private static final int STATE_TRACK = 1;
    private static final int STATE_SILENCE = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_EOF = 4;
    
    private static int track;
    private static int remaining;
    private static int channels;
    
    /**
     * Cleared when a mixing pass finds no track still sounding, so later samples skip the channel
     * loop until an event starts a track.
     */
    private static boolean anyActive;
    /**
     * Polled by the playback thread between reads; playSample clears it before starting that
     * thread.
     */
    private static boolean stopRequested;

    /**
     * Input layout as read here: index 1 divides the beat, index 2 is the start delay in beats,
     * then from index 3 come (track, gain, beats to next) triplets or a -2 marker with a new
     * divisor and extra beats, up to -1. Index 0 is not read.
     */
    public static void setupSequence(float position, int bpm, int rate, short[][] samples, ArrayList<Integer> events, float volume) {
        sampleRate = rate;
        ToneSynth.events = new ArrayList<>();
        ToneSynth.eventIndex = 0;
        state = STATE_IDLE;
        channels = samples.length;
        ToneSynth.volume = volume;
        ToneSynth.samples = new short[channels][1];

        for (int i = 0; i < channels; i++) {
            active[i] = false;
            positions[i] = 0;
            // The caller's arrays are stored by reference, replacing the one-element placeholders.
            ToneSynth.samples[i] = samples[i];
        }

        // This local cursor shadows the field, which stays 0 for readSamples.
        int eventIndex = 3;
        // Example: rate 48000, bpm 120 and divisor 2 give 48000 / (2 * 120 / 60) = 12000 samples
        // per beat.
        float samplesPerBeat = rate / (events.get(1) * bpm / 60.0f);
        float currentPos = (rate * position) + (events.get(2) * samplesPerBeat);
        ToneSynth.events.add((int) currentPos);

        while (events.get(eventIndex) != -1) {
            // A -2 marker adds no event: it changes the divisor for what follows and lengthens the
            // last stored gap, or the start delay, by its rounded time.
            if (events.get(eventIndex) == -2) {
                samplesPerBeat = rate / (events.get(eventIndex + 1) * bpm / 60.0f);
                float time = events.get(eventIndex + 2) * samplesPerBeat;
                ToneSynth.events.set(ToneSynth.events.size() - 1, ToneSynth.events.get(ToneSynth.events.size() - 1) + (int) (time + 0.5));
                currentPos += time;
                eventIndex += 3;
            } else {
                ToneSynth.events.add(events.get(eventIndex++));
                ToneSynth.events.add(events.get(eventIndex++));
                float time = events.get(eventIndex++) * samplesPerBeat;
                // The gap is truncated while currentPos keeps the fraction, so duration can exceed
                // the sum of stored gaps by a few samples.
                ToneSynth.events.add((int) time);
                currentPos += time;
            }
        }
        ToneSynth.events.add(-1);
        duration = (int) (currentPos + 0.5);
    }

    public static void setupPattern(float position, int bpm, int timeSigTop, int barCount, int rate, boolean accent) {
        sampleRate = rate;
        events = new ArrayList<>();
        eventIndex = 0;
        state = STATE_IDLE;
        channels = 2;
        ToneSynth.volume = 1;
        samples = new short[channels][1];

        // Example: 4 bars of 4 at 120 bpm, position 0.5 s, rate 44100 give (16 / 2 + 0.5) * 44100
        // = 374850 samples.
        duration = (int) (((barCount * timeSigTop / (bpm / 60.0f)) + position) * rate);

        for (int i = 0; i < 10; i++) {
            active[i] = false;
            positions[i] = 0;
        }

        // Each start call sets the static amplitude, frequency and phase that the following fill
        // reads, so the pairs must stay in this order; track 0 is the high tone, track 1 the low
        // one.
        samples[0] = new short[startHighTone(rate, 0.5f)];
        fillTone(samples[0]);

        samples[1] = new short[startLowTone(rate, 0.33f)];
        fillDecayTone(samples[1]);

        float samplesPerBeat = rate / (bpm / 60.0f);
        // Beat times accumulate in float and are truncated one by one, so gaps vary by at most one
        // sample without drift: at 44100 Hz and 128 bpm a beat is 20671.875 samples, giving gaps
        // of 20671 or 20672.
        float exactPos = position * rate;
        int delta = (int) exactPos;
        int currentPos = delta;

        for (int bar = 0; bar < barCount; bar++) {
            // First the start delay, afterwards the gap from the previous bar's last beat to this
            // downbeat.
            events.add(delta);
            // With accent the downbeat uses the high track 0; every other beat uses track 1, all
            // at 0 dB.
            if (accent) {
                events.add(0);
            } else {
                events.add(1);
            }
            events.add(0);

            for (int beat = 1; beat < timeSigTop; beat++) {
                exactPos += samplesPerBeat;
                int nextPos = (int) exactPos;
                events.add(nextPos - currentPos);
                events.add(1);
                events.add(0);

                currentPos = nextPos;
            }

            exactPos += samplesPerBeat;
            int nextPos = (int) exactPos;
            delta = nextPos - currentPos;
            currentPos = nextPos;
        }

        // The last gap runs to the end of the final bar before track -1 ends the stream.
        events.add(delta);
        events.add(-1);
    }

    // Events: initial delay in samples, then (track, gain in dB, samples until next) triplets, ended by a negative track.
    public static int readSamples(short[] buffer) {
        int bufferIndex = 0;

        while (true) {
            switch (state) {
                case STATE_IDLE:
                    // Reached once per setup, since no state returns here: the first entry is the
                    // start delay.
                    remaining = events.get(eventIndex++);
                    if (remaining == 0) {
                        state = STATE_TRACK;
                    } else {
                        state = STATE_SILENCE;
                    }
                    break;
                case STATE_TRACK:
                    track = events.get(eventIndex++);
                    if (track >= 0) {
                        anyActive = true;
                        active[track] = true;
                        positions[track] = 0;
                        // Converts dB to a linear factor: 0 gives 1.0, -6 gives about 0.5.
                        gains[track] = (float) Math.pow(10.0, events.get(eventIndex++) / 20.0);
                        remaining = events.get(eventIndex++);
                        // A zero gap leaves the state at STATE_TRACK, so the next triplet starts
                        // on the same sample and both sound together.
                        if (remaining > 0) {
                            state = STATE_PLAYING;
                        }
                    } else {
                        // The partial count is returned; from then on every call returns 0.
                        state = STATE_EOF;
                        return bufferIndex;
                    }
                    break;
                case STATE_SILENCE:
                    while (bufferIndex < buffer.length) {
                        // Testing before decrementing writes exactly remaining samples, and a
                        // later call resumes the count where this buffer filled.
                        if (remaining-- <= 0) {
                            state = STATE_TRACK;
                            break;
                        }
                        buffer[bufferIndex++] = 0;
                    }
                    if (state == STATE_SILENCE) {
                        return buffer.length;
                    }
                    break;
                case STATE_PLAYING:
                    while (bufferIndex < buffer.length) {
                        if (remaining-- <= 0) {
                            state = STATE_TRACK;
                            break;
                        }
                        buffer[bufferIndex] = 0;
                        if (anyActive) {
                            anyActive = false;
                            for (int channel = 0; channel < channels; channel++) {
                                if (active[channel]) {
                                    anyActive = true;
                                    // Each active track adds its next sample times its gain
                                    // divided by volume, and drops out once its array is used up.
                                    buffer[bufferIndex] += (short) (gains[channel] * samples[channel][positions[channel]++] / volume);
                                    if (positions[channel] >= samples[channel].length) {
                                        active[channel] = false;
                                    }
                                }
                            }
                        }
                        bufferIndex++;
                    }
                    if (state == STATE_PLAYING) {
                        // Reached only with the buffer full, so this equals buffer.length.
                        return bufferIndex;
                    }
                    break;
                case STATE_EOF:
                    return 0;
                default:
                    return 0;
            }
        }
    }

    public static void stop() {
        stopRequested = true;
    }

    public static void playSample(CountDownLatch countDown) {
        final String path = BrilarixActivity.getDataPath() + "Sample.wav";
        File file = new File(path);

        // A leftover file from an earlier render is removed first.
        if (file.exists()) {
            file.delete();
        }

        TrackEnvelope te = new TrackEnvelope(path, false);
        te.create(sampleRate);

        short[] buffer = new short[2048];
        // The whole stream is rendered before playback starts; this loop also overwrites the
        // static length field that fillSilence counts against.
        while ((length = readSamples(buffer)) > 0) {
            te.write(buffer, length);
        }
        te.closeWrite();

        stopRequested = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackEnvelope te = new TrackEnvelope(path, false);
                te.seek(0);
                final short[] buffer = new short[2048];

                // Four times the platform minimum, sized for BrilarixActivity.sampleRate rather
                // than this class's rate.
                int minBufferSize = AudioTrack.getMinBufferSize(BrilarixActivity.sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) * 4;

                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, BrilarixActivity.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                track.play();

                int length;
                int totalLength = 0;
                while (!stopRequested) {
                    CountDownLatch syncSamples = new CountDownLatch(1);
                    // The thread waits on the latch handed to read before asking available for the
                    // count; zero or less ends streaming.
                    te.read(buffer, syncSamples);
                    try {
                        syncSamples.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    length = te.available();

                    if (length <= 0) {
                        break;
                    }
                    totalLength += length;
                    track.write(buffer, 0, length);
                }
                te.close();

                // Waits, polling every 50 ms, until the play head reaches 99% of the frames
                // written: 88200 written samples wait for position 87318.
                int writePosition = (int)(0.99f * totalLength);

                while (track.getPlaybackHeadPosition() < writePosition) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                track.stop();
                track.release();
                File file = new File(path);
                file.delete();
                // The caller's latch is released only after the track is released and the file
                // deleted.
                countDown.countDown();
            }
        }).start();
    }

    /**
     * Example at 44100 Hz: 17 periods of 1500 Hz give (int) 499.8 = 499 samples, with a phase step
     * near 0.2137 radians.
     */
    public static int startHighTone(int rate, float loudness) {
        amplitude = 32767 * loudness;
        frequency = 1500;
        sampleRate = rate;

        length = (int) (17 * sampleRate / frequency);
        phaseStep = (float) (2.0 * Math.PI * frequency / (float) sampleRate);
        phase = 0;

        return length;
    }

    /**
     * Needs a buffer longer than fullLength, which the 17-period length from startHighTone
     * ensures: at 44100 Hz, 471 full samples and 28 more.
     */
    public static void fillTone(short[] buffer) {
        int fullLength = (int) (16 * sampleRate / frequency);
        int i;
        // The <= bound writes one sample more than fullLength, so the full-amplitude part
        // covers a whole number of periods plus one sample.
        for (i = 0; i <= fullLength; i++) {
            buffer[i] = (short) (amplitude * Math.sin(phase));
            phase += phaseStep;
        }
        // The tail plays at half amplitude with negative half-waves set to 0.
        for (; i < buffer.length; i++) {
            buffer[i] = (short) (0.5 * amplitude * Math.sin(phase));
            phase += phaseStep;
            if (buffer[i] < 0) {
                buffer[i] = 0;
            }
        }
    }

    private static int startLowTone(int rate, float loudness) {
        amplitude = 32767 * loudness;
        frequency = 750;
        sampleRate = rate;

        // At 44100 Hz, 9 periods of 750 Hz give 529 samples.
        length = (int) (9 * sampleRate / frequency);
        phaseStep = (float) (2.0 * Math.PI * frequency / (float) sampleRate);
        phase = 0;

        return length;
    }

    private static void fillDecayTone(short[] buffer) {
        int i;
        // Same shape as fillTone: at 44100 Hz, 471 full samples, then 58 half-amplitude samples
        // with negatives zeroed.
        int fullLength = (int) (8 * sampleRate / frequency);
        for (i = 0; i <= fullLength; i++) {
            buffer[i] = (short) (amplitude * Math.sin(phase));
            phase += phaseStep;
        }
        while (i < buffer.length) {
            buffer[i] = (short) (0.5 * amplitude * Math.sin(phase));
            phase += phaseStep;
            if (buffer[i] < 0) {
                buffer[i] = 0;
            }
            i++;
        }
    }

    public static int getDuration() {
        // Total length in samples from the last setup, including the start offset.
        return duration;
    }

    public static void configure(int sampleRate, int length) {
        ToneSynth.sampleRate = sampleRate;
        ToneSynth.length = length;
        zeroCount = 0;
    }

    /**
     * Counts zeros across calls up to length: with length 3000 and a 2048 buffer, calls return
     * 2048, 952, then 0.
     */
    public static int fillSilence(short[] buffer) {
        int i;
        for (i = 0; zeroCount < length && i < buffer.length; i++) {
            buffer[i] = 0;
            zeroCount++;
        }
        return i;
    }
}
