/*
 * Runs an eight-track record-and-playback engine on top of NativeAudio's callbacks. startMonitor,
 * startPlayback or playTrack fills the shared static fields, registers this object as the
 * callback, configures NativeAudio and starts its streams. After that, renderPlayerBuffer mixes
 * one double-buffered block of every playing track per call, and onRecordedBuffer writes captured
 * audio to the record track after latency compensation. Position and meter values go back as
 * Handler messages, where what 0 means position and what 1 means levels. advanceState ends
 * whichever mode the state field names, so it only has an effect after one of the start methods.
 */
package com.brilarix;

import android.media.AudioFormat;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

// Holds playback, recording and monitoring state. The fields are static so that they are shared
// between the calling thread and the audio thread.

public class PlaybackState implements NativeAudio.AudioCallback {
    /**
     * Mode codes held in state. The callbacks test takeEnding together with recordingState, so
     * either one keeps the recording and mixing branches running.
     */
    private static final int off = 0;
    private static final int monitoring = 1;
    private static final int playing = 2;
    private static final int takeEnding = 3;
    private static final int recordingState = 4;
    private static final int singleTrackPlaying = 5;
    /**
     * Read on the audio thread by both callbacks and by advanceState, so each start method assigns
     * it before it starts the streams.
     */
    private static int state;

    /**
     * The callbacks pick their branch by which of these is non-null, so each start method sets the
     * ones its mode uses and nulls the rest.
     */
    public static Handler uiHandler;
    private static Handler playHandler, mixHandler;
    private static MiniPlayer.PlaybackTask.ProgressReporter listener;

    // State variables.
    private static boolean looping, stereo, meterEnabled, useGivenPeak;
    /**
     * Frame positions. renderPlayerBuffer compares loopEnd - position with bufferSize to decide
     * when to wrap back to loopStart.
     */
    private static int loopStart, loopEnd;
    /**
     * position is the playback frame index. recordedFrames counts frames taken from the recorder,
     * including frames that were skipped.
     */
    private static int position, recordedFrames;
    private static int recordTrack;
	private static int playingTrackCount;	// tracks playing in the current buffer
	private static int activeTrackCount;	// tracks that will contribute to future buffers
	/**
	 * Empty lists use first = -1 and last = -2, so loops written as i = first; i <= last run zero
	 * times.
	 */
	private static int firstActiveTrack, lastActiveTrack;
	private static int firstPlayingTrack, lastPlayingTrack;
    private static boolean[] activeTracks;  // whether each track will participate
    private static boolean[] playingTracks; // whether each track is playing in the current buffer
	/**
	 * Set when the back buffer was filled from loopStart. The next render call then resets
	 * position and restores the playing set from the active set.
	 */
	private static boolean resyncPending;
    private static int peak;
    private static int meterWindow;
    private static boolean recording;
	/**
	 * Indexed by track number. playTrack swaps in a one-element array.
	 */
	private static TrackEnvelope tracks[];	// TrackEnvelope system for reading tracks from disk
	private static float masterVolume;
	private static float[] trackGain;		// array of level gains from the mixer
	private static int[] trackPans;		// array of pans
	/**
	 * Per-track pan gains. During mixer sessions in stereo, renderPlayerBuffer also multiplies in
	 * the level gain.
	 */
	private static float[] leftGain, rightGain;	// pan as left-right gains
	private static boolean[] hasEffect;		// for each track, whether it has a delay effect
	private static int effectMode;				// effect to be used with MiniPlayer playTrack
	private static int[] effectParam;		// for each track, delay length in msec
	private static float[][] delayLeft, delayRight;
	private static boolean[] stereoTrack;		// for each track, whether its delay is stereo
	/**
	 * delayLength is the size of each delay line, and delayIndex is the read/write slot, which
	 * wraps to 0 at delayLength.
	 */
	private static int[] delayLength;		// for each track, echo length in frames
	private static int[] delayIndex;		// for each track, index in delay line

    /**
     * playTrack closes this and blocks on it, and advanceState opens it to let playTrack finish.
     */
    private static final ConditionVariable gate = new ConditionVariable();
    /**
     * Counts the pending asynchronous reads into the back buffers. Each render call awaits it
     * before it mixes, so it never reads a buffer that is still being filled.
     */
    private static CountDownLatch latch;
	private static boolean singleTrack;
	private static float[] mixBuffer;
    /**
     * Makes the latency compensation in onRecordedBuffer run only for the first recorded buffer of
     * a session.
     */
    private static boolean firstBuffer;
    /**
     * Positive values are samples still to be dropped from incoming audio. Negative values are
     * consumed at once as padding.
     */
    public static int pendingSkip;     // samples to discard from the recording
    public static short[] skipBuffer;  // silence used to pad the recording

	/**
	 * bufferIndex (0 or 1) selects the front half of buffers[track][half][sample]. The other half
	 * is the target of the next read. availableSamples holds each track's valid sample count for
	 * the current front buffer.
	 */
	private static int bufferIndex, bufferSize;
	private static short[][][] buffers;
	private static int[] availableSamples;

	// effects filters
	private Reverb reverb;
	private Tremolo tremolo;
	private ResonantFilter resonantFilter;

    /**
     * Public so other code can see that the player has finished draining.
     */
    public static boolean flushed;  // set in onPlayerDrained; cleared in startPlayback
    /**
     * Per-instance counters that thin out position and meter messages to one per playerBufferScale
     * or recorderBufferScale callbacks.
     */
    private int positionCounter;
    private int meterCounter;
    private int meterAccum;

    // Static initializer. This gets run just once, the first time the class is used. It lets us
    // pre-allocate arrays that can simply be reused later.
    static {
        // All per-track arrays hold eight entries, matching the fixed loop bound of 8 used
        // throughout.
        activeTracks = new boolean[8];
        playingTracks = new boolean[8];
        trackGain = new float[8];
        trackPans = new int[8];
        leftGain = new float[8];
        rightGain = new float[8];
        hasEffect = new boolean[8];
        effectParam = new int[8];
        stereoTrack = new boolean[8];
        delayLength = new int[8];
        delayLeft = new float[8][];
        delayRight = new float[8][];
        delayIndex = new int[8];
        // Java zero-fills new arrays, so this starts out as silence. startPlayback zeroes it again
        // each session.
        skipBuffer = new short[2048];
    }

    /**
     * state is static, so constructing any instance resets the shared mode to off.
     */
    public PlaybackState() {
        state = off;
    }

    /**
     * Monitoring only passes input through for metering. The player side renders silence, and
     * onRecordedBuffer posts each peak to uiHandler.
     */
    public void startMonitor(Handler uiHandler, int playerBuffs, int recorderBuffs) {
        state = monitoring;
        playHandler = null;
        this.uiHandler = uiHandler;
        mixHandler = null;
        listener = null;
        NativeAudio.configure(this, BrilarixActivity.sampleRate, false, true,
                recorderBuffs, playerBuffs, true, false);
        NativeAudio.startStreams();
    }

    /**
     * Called only from advanceState. It stops the native streams and returns to off.
     */
    private static void stopMonitor() {
        NativeAudio.stop();
        state = off;
    }

    // Starts playing and/or recording, which are separated by boolean flag rather than by state.
	// Returns 0 for no error, 1 if there's nothing to play and nothing to do.
    public int startPlayback(boolean recording_, int recordTrack_, int recorderBuffers,
            Handler playHandler_, Handler mixHandler_,
            boolean loop_, int start, int loopStart_, int loopEnd_, boolean stereo_,
            boolean meterEnabled_, boolean useGivenPeak_, int playerBuffers) {
        // Playback and recording share one state path. The recording boolean picks which mode
        // value is set.
        if (recording_) {
            state = recordingState;
        } else {
            state = playing;
        }
        // Cleared so that renderPlayerBuffer takes the multi-track path and not the single-track
        // one.
        singleTrack = false;
        recording = recording_;
        recordTrack = recordTrack_;
        playHandler = playHandler_;
        // Must be null, because both callbacks go straight to the monitor branch whenever
        // uiHandler is set.
        uiHandler = null;
        mixHandler = mixHandler_;
        listener = null;
        looping = loop_;
        loopStart = loopStart_;
        loopEnd = loopEnd_;
        stereo = stereo_;
        meterEnabled = meterEnabled_;
        useGivenPeak = useGivenPeak_;

        // Reset the drained flag and the padding buffer.
        flushed = false;
        Arrays.fill(skipBuffer, (short) 0);

        // Initialize track lists.
        firstPlayingTrack = -1;
        lastPlayingTrack = -2;
        playingTrackCount = 0;
        firstActiveTrack = -1;
        lastActiveTrack = -2;
        activeTrackCount = 0;
        resyncPending = false;
        // Starting the counters at their limits makes the first callback post at once, because the
        // increment then reaches the threshold.
        positionCounter = NativeAudio.playerBufferScale;
        meterCounter = NativeAudio.recorderBufferScale;
        meterAccum = 0;

        // A fresh array each session. The record track's entry is only filled in further down.
        tracks = new TrackEnvelope[8];
        // With looping, a track is active if it can be prepared at loopStart, and it is also
        // playing now if it can seek to start. A track that is shorter than start but reaches
        // loopStart therefore joins after the first wrap.
        if (loop_) {
            for (int i = 0; i < 8; i++) {
                activeTracks[i] = false;
                playingTracks[i] = false;
                // Skipping the record track means its old content is neither opened nor mixed
                // while it is being recorded over.
                if (TrackBank.isPlayable(i) && !(recording_ && i == recordTrack_)) {
                    tracks[i] = new TrackEnvelope(i, false);
                    if (tracks[i].prepare(loopStart)) {
                        if (firstActiveTrack == -1) {
                            firstActiveTrack = i;
                        }
                        lastActiveTrack = i;
                        ++activeTrackCount;
                        activeTracks[i] = true;
                        if (tracks[i].seekTo(start)) {
                            if (firstPlayingTrack == -1) {
                                firstPlayingTrack = i;
                            }
                            lastPlayingTrack = i;
                            ++playingTrackCount;
                            playingTracks[i] = true;
                        }
                    } else {
                        // A track that cannot be prepared is closed at once and stays out of both
                        // lists.
                        tracks[i].close();
                    }
                }
            }
        } else {
            // Without looping, the active and playing sets are identical, because nothing can
            // rejoin later.
            for (int i = 0; i < 8; i++) {
                playingTracks[i] = false;
                activeTracks[i] = false;
                if (TrackBank.isPlayable(i) && !(recording_ && i == recordTrack_)) {
                    tracks[i] = new TrackEnvelope(i, false);
                    if (tracks[i].prepare(start)) {
                        if (firstPlayingTrack == -1) {
                            firstPlayingTrack = i;
                            firstActiveTrack = i;
                        }
                        lastPlayingTrack = i;
                        lastActiveTrack = i;
                        ++playingTrackCount;
                        ++activeTrackCount;
                        playingTracks[i] = true;
                        activeTracks[i] = true;
                    } else {
                        tracks[i].close();
                    }
                }
            }
        }
        if (meterEnabled) {
            // The peak-search window is half a millisecond of samples. At 48000 Hz that is 48000 /
            // 2000 = 24.
            meterWindow = BrilarixActivity.sampleRate / 2000;
        } else {
            meterWindow = 0;
        }
        peak = 0;
        // The record track gets a new envelope here; the loops above leave it out, so it is neither
        // opened nor played.
        if (recording) {
            tracks[recordTrack] = new TrackEnvelope(recordTrack, false);
            tracks[recordTrack].create(BrilarixActivity.sampleRate);
            // Pad the recorded track with silence up to the start position.
            short[] buffer = new short[8192];
            int remaining = start;
            while (remaining > 0) {
                if (remaining >= 8192) {
                    tracks[recordTrack].fill(buffer, 8192);
                    remaining -= 8192;
                } else {
                    tracks[recordTrack].fill(buffer, remaining);
                    remaining = 0;
                }
            }
        } else if (playingTrackCount == 0 && !loop_) {
            state = off;
            return 1;
        }

        firstBuffer = true;
        if (recording) {
            // The recorded frame count starts one recorder buffer past start.
            recordedFrames = start + NativeAudio.minRecordBufferSize(BrilarixActivity.sampleRate);
        } else {
            position = start;
        }
		if (stereo) {
			// bufferSize counts mono source samples per track. mixBuffer below holds two
			// interleaved values per sample in stereo, which is why the size is halved here and
			// doubled there.
			bufferSize = NativeAudio.minPlayBufferSize(BrilarixActivity.sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO) / 2;
		} else {
			bufferSize = NativeAudio.minPlayBufferSize(BrilarixActivity.sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO);
		}
        // Two halves per track for double buffering, each holding bufferSize samples.
        buffers = new short[8][2][bufferSize];
        availableSamples = new int[8];
        bufferIndex = 0;
        if (stereo) {
            mixBuffer = new float[bufferSize * 2];
        } else {
            mixBuffer = new float[bufferSize];
        }

        // Copy mixer settings.
        if (mixHandler != null) {
            // In a mixer session this uses the array returned by Mixer. Otherwise Mixer copies its
            // pans into the preallocated array.
            trackPans = Mixer.getPans();
        } else {
            Mixer.loadPans(trackPans);
        }
        for (int i = 0; i < 8; ++i) {
            // Compute relative gains necessary to achieve pan. Allow pan gains to sum to 1.41 (3dB).
            double radians = (trackPans[i] + 100.0) / 200.0 * Math.PI / 2.0;
            leftGain[i] = (float) Math.cos(radians);
            rightGain[i] = (float) Math.sin(radians);
        }
        masterVolume = Mixer.getMasterGain();

        // Pre-load the first buffer of every playing track.
        latch = new CountDownLatch(playingTrackCount);
        for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
            if (playingTracks[i]) {
                tracks[i].read(buffers[i][bufferIndex], latch);
            }
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Fade in over the first 100 milliseconds, at most one buffer.
        float fade = Math.min(BrilarixActivity.sampleRate * 0.1f, bufferSize);
        for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
            if (playingTracks[i]) {
                // We're deliberately not checking available samples. This means that if a track is
                // considerably shorter than expected, we may play some of its existing samples more
                // than once, which will make our fades sound wrong.
                for (int f = 0; f < (int) fade; ++f) {
                    // Linear ramp: f = 0 is silent, and f = fade / 2 is scaled to half amplitude.
                    buffers[i][bufferIndex][f] = (short)
                            (f / fade * buffers[i][bufferIndex][f]);
                }
            }
        }

        // Set up per-track delay effects.
		Effects.loadTrackFlags(hasEffect, effectParam, stereoTrack);
        // Converts milliseconds to frames. For example, 250 ms at 44100 Hz gives 11025.
        for (int i = 0; i < 8; ++i) {
            if (hasEffect[i]) {
                delayLength[i] = (int) (BrilarixActivity.sampleRate * (effectParam[i] / 1000.0f));
            }
        }
        // New zeroed delay lines each session, so echoes from an earlier session are not heard.
        for (int i = 0; i < 8; ++i) {
            if (hasEffect[i]) {
                delayLeft[i] = new float[delayLength[i]];
                Arrays.fill(delayLeft[i], 0.0f);
                // The right-hand line is only used by the stereo ping-pong path, so it is
                // allocated only when the output is stereo and the track asks for it.
                if (stereo && stereoTrack[i]) {
                    delayRight[i] = new float[delayLength[i]];
                    Arrays.fill(delayRight[i], 0.0f);
                }
            }
        }
        // Every delay line starts reading at its first slot.
        Arrays.fill(delayIndex, 0);

        // The output meter flag is only passed for playback without recording. While recording,
        // meters come from onRecordedBuffer.
        NativeAudio.configure(this, BrilarixActivity.sampleRate, stereo, recording_,
                recorderBuffers, playerBuffers, useGivenPeak, !recording_ && meterEnabled_);
        NativeAudio.startStreams();
        return 0;
    }

    // Stop playback and/or recording.
    private static void stopPlayback() {
        // Closes every active track, which in looping mode includes tracks not currently playing,
        // then finishes writing the record track.
        NativeAudio.stop();
        for (int i = firstActiveTrack; i <= lastActiveTrack; ++i) {
            if (activeTracks[i]) {
                tracks[i].close();
            }
        }
        if (recording) {
            tracks[recordTrack].closeWrite();
        }
        state = off;
    }

	// Called by MiniPlayer to play a single track.
    public void playTrack(MiniPlayer.PlaybackTask.ProgressReporter listener_, int trackNumber,
			int fileStart, int effect) {
        // Plays one file and blocks the calling thread until advanceState opens the gate, so it
        // must not be called on the audio thread.
        tracks = new TrackEnvelope[1];
        // trackNumber is zero-based: trackNumber 0 opens Track1.wav.
        tracks[0] = new TrackEnvelope(BrilarixActivity.getWorkingDir() + "Original/" + "Track" +
                Integer.toString(trackNumber + 1) + ".wav", false);
        // If preparing fails, the method returns before it changes the state, handlers or streams.
        if (!tracks[0].prepare(fileStart)) {
            tracks[0].close();
            return;
        }

		playHandler = null;
        uiHandler = null;
		mixHandler = null;
		listener = listener_;
		effectMode = effect;
        // The effect objects are built here once. renderPlayerBuffer passes the current Effects
        // parameters on every buffer, so changes to them take effect while playing.
        switch(effectMode) {
		case Effects.TYPE_REVERB:
			reverb = new Reverb(Effects.roomSize, Effects.damping, Effects.reverbGain, Effects.reverbWeight);
			break;
		case Effects.TYPE_TREMOLO:
			tremolo = new Tremolo(Effects.tremoloModulation, Effects.tremoloFrequency);
			break;
		case Effects.TYPE_WALKIE_TALKIE:
			resonantFilter = new ResonantFilter(BrilarixActivity.sampleRate);
			break;
		default:
			break;
        }
		// The gate is closed before the streams start. If advanceState runs before block, the gate
		// is already open and block returns at once.
		state = singleTrackPlaying;
        singleTrack = true;
        gate.close();

        bufferSize = NativeAudio.minPlayBufferSize(BrilarixActivity.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO);
        // position starts one buffer ahead, because the first buffer is loaded synchronously
        // below.
        position = fileStart + bufferSize;
        buffers = new short[1][2][bufferSize];
        availableSamples = new int[1];
        bufferIndex = 0;

        latch = new CountDownLatch(1);

        // Pre-load the first buffer of the track. The next and subsequent buffers are loaded
        // asynchronously.
        tracks[0].read(buffers[0][bufferIndex], latch);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Fade in over the first 100 milliseconds, at most one buffer.
        float fade = Math.min(BrilarixActivity.sampleRate * 0.1f, bufferSize);
        for (int f = 0; f < (int) fade; ++f) {
            buffers[0][bufferIndex][f] = (short) (f / fade * buffers[0][bufferIndex][f]);
        }

        NativeAudio.configure(this, BrilarixActivity.sampleRate, false, false, 0, 0, false, false);
        NativeAudio.startStreams();

        // Wait here until advanceState() opens the gate.
        gate.block();

		// Reached once the gate opens. It tears down this single-track session and restores the
		// multi-track default.
		NativeAudio.stop();
		tracks[0].close();
		state = off;
        singleTrack = false;
	}

    // Renders the next output buffer for playback, recording and single-track play.
    @Override
    public int renderPlayerBuffer(short[] output, boolean reportProgress) {
        // The three audio-producing modes share this path. monitoring gets silence, and every
        // other mode gets 0 bytes.
        if (state == playing || state == recordingState || state == singleTrackPlaying) {
            // In a mixer session the gains are re-read on every buffer, so fader and pan moves are
            // heard within one buffer.
            if (mixHandler != null) {
                masterVolume = Mixer.getMasterGain();
                trackGain = Mixer.getLevelGains();
                if (stereo) {
                    trackPans = Mixer.getPans();
                    for (int i = 0; i < 8; ++i) {
                        double radians = (trackPans[i] + 100.0) / 200.0 * Math.PI / 2.0;
                        leftGain[i] = (float) Math.cos(radians) * trackGain[i];
                        rightGain[i] = (float) Math.sin(radians) * trackGain[i];
                    }
                }
            }

            // Make sure we're ready to start playing from the next position.

            if (resyncPending) {
                // The previous call read data from loopStart into what is now the front buffer, so
                // position and the playing set are reset to the loop's starting view.
                position = loopStart;
                for (int i = firstActiveTrack; i <= lastActiveTrack; ++i) {
                    playingTracks[i] = activeTracks[i];
                }
                firstPlayingTrack = firstActiveTrack;
                lastPlayingTrack = lastActiveTrack;
                playingTrackCount = activeTrackCount;
            }

            // Wait for all tracks to be read from storage.

            try {
                // Waits for the reads started on the previous call. On the first call these are
                // the preloads.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

			// Single-track play uses index 0 only and does not take part in looping, track dropout
			// or meters.
			if (singleTrack) {
				availableSamples[0] = tracks[0].available();
				if (availableSamples[0] <= 0) {
					// Returns 0 bytes once the file has no more samples.
					return 0;
				}
				latch = new CountDownLatch(1);
				// Starts loading the next block into the back buffer before processing the front
				// one.
				tracks[0].read(buffers[0][bufferIndex ^ 1], latch);
				// Zero out the rest of the buffer.
				Arrays.fill(buffers[0][bufferIndex], availableSamples[0], bufferSize, (short) 0);
				switch (effectMode) {
				case Effects.TYPE_REVERB:
					reverb.process(buffers[0][bufferIndex], output.length, output,
							Effects.roomSize, Effects.damping, Effects.reverbGain, Effects.reverbWeight);
					break;
				case Effects.TYPE_TREMOLO:
					tremolo.processWithParams(buffers[0][bufferIndex],
                            output.length, output, Effects.tremoloModulation,
                            Effects.tremoloFrequency);
					break;
				case Effects.TYPE_WALKIE_TALKIE:
					resonantFilter.filter(buffers[0][bufferIndex], output.length, output,
							Effects.lowerCorner, Effects.upperCorner, Effects.walkieGain);
					break;
				default:
					for (int i = 0; i < output.length; ++i) {
						output[i] = buffers[0][bufferIndex][i];
					}
					break;
				}
                position += output.length;
                if (listener != null && reportProgress) {
                    // The reported position lags four buffers behind the read position, and is
                    // never below 0.
                    listener.reportProgress(Math.max(0, position - bufferSize * 4));
                }
                bufferIndex ^= 1;
                // output.length samples of 16-bit audio is twice that many bytes.
                return output.length * 2;
            }

            // Find out how much to play from the current buffer.

            int minAvailable = 0;
            // Records each track's valid sample count for the tail zeroing below, and drops tracks
            // that returned nothing.
            for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
                if (playingTracks[i]) {
                    availableSamples[i] = tracks[i].available();
                    minAvailable = Math.max(minAvailable, availableSamples[i]);
                    if (availableSamples[i] <= 0) {
                        // Track has dropped out.
                        playingTracks[i] = false;
                        --playingTrackCount;
                        if (playingTrackCount == 0) {
                            break;
                        }
                    }
                }
            }
            // Recording keeps running with silence after every track ends. Plain playback stops
            // when nothing is left and it is not looping.
            if (!(state == takeEnding || state == recordingState)) {
                if (!(state == playing || state == singleTrackPlaying) ||
                        (playingTrackCount == 0 && !looping)) {
                    return 0;
                }
            }
            // Rebuilds the bounds of the playing list after any dropouts, using the same -1 and -2
            // empty markers.
            firstPlayingTrack = -1;
            lastPlayingTrack = -2;
            for (int i = 0; i < 8; ++i) {
                if (playingTracks[i]) {
                    if (firstPlayingTrack == -1) {
                        firstPlayingTrack = i;
                    }
                    lastPlayingTrack = i;
                }
            }

            // Load next buffer, loop position being handled automatically.

            int playLength;
            int samples;
            if (looping) {
                // Frames left before the loop end. For example, loopEnd 100000, position 99500 and
                // bufferSize 1024 give 500, so only 500 frames are mixed and the wrap is prepared.
                playLength = (loopEnd - position);
                resyncPending = false;
                if (playLength <= bufferSize) {
                    resyncPending = true;
                    // Every active track, including ones that had dropped out, is rewound and
                    // read, so all of them play again after the wrap.
                    latch = new CountDownLatch(activeTrackCount);
                    for (int i = firstActiveTrack; i <= lastActiveTrack; ++i) {
                        if (activeTracks[i]) {
                            tracks[i].seekTo(loopStart);
                            tracks[i].read(buffers[i][bufferIndex ^ 1], latch);
                        }
                    }
                } else {
                    latch = new CountDownLatch(playingTrackCount);
                    for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
                        if (playingTracks[i]) {
                            tracks[i].read(buffers[i][bufferIndex ^ 1], latch);
                        }
                    }
                    // Far from the loop end, a whole buffer is mixed.
                    playLength = bufferSize;
                }
                if (playLength > 0) {
                    if (stereo) {
                        // Mixed values count: two per frame in stereo, one in mono.
                        samples = playLength * 2;
                    } else {
                        samples = playLength;
                    }
                    if (playingTrackCount == 0) {
                        Arrays.fill(output, 0, samples, (short) 0);
                    } else {
                        // Only the part that will be written is cleared.
                        Arrays.fill(mixBuffer, 0, samples, 0.0f);

                        // Add up over all tracks that are still playing.

                        for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
                            if (playingTracks[i]) {
                                // Zero out the rest of the allocated buffer, in case this was
                                // the final buffer for this track.
                                Arrays.fill(buffers[i][bufferIndex], availableSamples[i],
                                        bufferSize, (short) 0);
                                if (stereo) {
                                    float gainLeft = leftGain[i];
                                    float gainRight = rightGain[i];
                                    if (hasEffect[i]) {
                                        if (stereoTrack[i]) {
                                            // Ping-pong echo: the right line stores the new sample
                                            // plus the left echo, halved, and the left line stores
                                            // the right echo, halved. Each output side adds its
                                            // own line's old value, so repeats alternate sides and
                                            // halve in level.
                                            for (int j = 0; j < playLength; ++j) {
                                                float newSample = buffers[i][bufferIndex][j];
                                                float oldSampleLeft = delayLeft[i][delayIndex[i]];
                                                float oldSampleRight = delayRight[i][delayIndex[i]];
                                                delayRight[i][delayIndex[i]] = (newSample +
                                                        oldSampleLeft) / 2.0f;
                                                delayLeft[i][delayIndex[i]] = oldSampleRight / 2.0f;
                                                if (++delayIndex[i] >= delayLength[i]) {
                                                    delayIndex[i] = 0;
                                                }
                                                mixBuffer[2 * j] += newSample * gainLeft +
														oldSampleLeft;
                                                mixBuffer[2 * j + 1] += newSample * gainRight +
														oldSampleRight;
                                            }
                                        } else {
                                            // Mono feedback echo: the stored value is half of
                                            // input plus echo, so each repeat is half as loud as
                                            // the one before.
                                            for (int j = 0; j < playLength; ++j) {
                                                float newSample = buffers[i][bufferIndex][j];
                                                float sample = newSample + delayLeft[i][delayIndex[i]];
                                                delayLeft[i][delayIndex[i]] = sample / 2.0f;
                                                if (++delayIndex[i] >= delayLength[i]) {
                                                    delayIndex[i] = 0;
                                                }
                                                mixBuffer[2 * j] += sample * gainLeft;
                                                mixBuffer[2 * j + 1] += sample * gainRight;
                                            }
                                        }
                                    } else {
                                        for (int j = 0; j < playLength; ++j) {
                                            float newSample = buffers[i][bufferIndex][j];
                                            mixBuffer[2 * j] += newSample * gainLeft;
                                            mixBuffer[2 * j + 1] += newSample * gainRight;
                                        }
                                    }
                                } else {
                                    // The mixer's level gain applies as in the mono path without
                                    // looping.
                                    float gain = mixHandler != null ? trackGain[i] : 1.0f;
                                    if (hasEffect[i]) {
                                        // Same halving feedback echo as the stereo paths, scaled
                                        // by this track's gain.
                                        for (int j = 0; j < playLength; ++j) {
                                            float newSample = buffers[i][bufferIndex][j];
                                            float sample = newSample + delayLeft[i][delayIndex[i]];
                                            delayLeft[i][delayIndex[i]] = sample / 2.0f;
                                            if (++delayIndex[i] >= delayLength[i]) {
                                                delayIndex[i] = 0;
                                            }
                                            mixBuffer[j] += sample * gain;
                                        }
                                    } else {
                                        for (int j = 0; j < playLength; ++j) {
                                            mixBuffer[j] += buffers[i][bufferIndex][j] * gain;
                                        }
                                    }
                                }
                            }
                        }
                        // For example, a sum of 40000 at master volume 1.0 is clipped to 32767.
                        for (int i = 0; i < samples; ++i) {
                            // Master volume is applied last. The float is clipped to the 16-bit
                            // range, so loud tracks added up do not wrap around.
                            output[i] = (short) Math.max(-32768, Math.min(32767, mixBuffer[i] * masterVolume));
                        }
                    }
                } else {
                    // A non-positive length means position is already at or past loopEnd, so
                    // nothing is mixed this call.
                    samples = 0;
                }
                // Swaps to the buffer that was just read, for the next call, also when nothing
                // was mixed from this one.
                bufferIndex ^= 1;
                // After a resync, the next call replaces this value with loopStart.
                position += playLength;
            } else {
                // Without looping, every call plays a full buffer.
                playLength = bufferSize;

                // Start reading the next buffer of each playing track.

                latch = new CountDownLatch(playingTrackCount);
                for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
                    if (playingTracks[i]) {
                        tracks[i].read(buffers[i][bufferIndex ^ 1], latch);
                    }
                }
                // With no tracks left, which is only reachable while recording, the output is
                // silent and 0 bytes are returned.
                if (playingTrackCount == 0) {
                    // Nothing is playing; output silence.
                    Arrays.fill(output, 0, output.length, (short) 0);
                    samples = 0;
                } else {
                    // The whole mix buffer is cleared, because output.length samples are read from
                    // it below.
                    Arrays.fill(mixBuffer, 0, mixBuffer.length, 0.0f);

                    // Add up over all tracks that are still playing.
                    for (int i = firstPlayingTrack; i <= lastPlayingTrack; ++i) {
                        if (playingTracks[i]) {
                            // Always zero out the rest of the allocated buffer, in case this was
                            // the final buffer for this track.
                            Arrays.fill(buffers[i][bufferIndex], availableSamples[i],
                                    bufferSize, (short) 0);
                            if (stereo) {
                                // Duplicate and pan channels to next buffer positions.
                                float gainLeft = leftGain[i];
                                float gainRight = rightGain[i];
                                if (hasEffect[i]) {
                                    if (stereoTrack[i]) {
                                        // Ping-pong echo, the same as in the looping path.
                                        for (int j = 0; j < playLength; ++j) {
                                            float newSample = buffers[i][bufferIndex][j];
                                            float oldSampleLeft = delayLeft[i][delayIndex[i]];
                                            float oldSampleRight = delayRight[i][delayIndex[i]];
                                            delayRight[i][delayIndex[i]] =
                                                    (newSample + oldSampleLeft) / 2.0f;
                                            delayLeft[i][delayIndex[i]] = oldSampleRight / 2.0f;
                                            if (++delayIndex[i] >= delayLength[i]) {
                                                delayIndex[i] = 0;
                                            }
                                            mixBuffer[2 * j] += newSample * gainLeft + oldSampleLeft;
                                            mixBuffer[2 * j + 1] += newSample * gainRight + oldSampleRight;
                                        }
                                    } else {
                                        // Mono halving feedback echo sent equally through both pan
                                        // gains.
                                        for (int j = 0; j < playLength; ++j) {
                                            float newSample = buffers[i][bufferIndex][j];
                                            float sample = newSample + delayLeft[i][delayIndex[i]];
                                            delayLeft[i][delayIndex[i]] = sample / 2.0f;
                                            if (++delayIndex[i] >= delayLength[i]) {
                                                delayIndex[i] = 0;
                                            }
                                            mixBuffer[2 * j] += sample * gainLeft;
                                            mixBuffer[2 * j + 1] += sample * gainRight;
                                        }
                                    }
                                } else {
                                    for (int j = 0; j < playLength; ++j) {
                                        float newSample = buffers[i][bufferIndex][j];
                                        mixBuffer[2 * j] += newSample * gainLeft;
                                        mixBuffer[2 * j + 1] += newSample * gainRight;
                                    }
                                }
                            } else if (mixHandler != null) {
                                // In mono, the mixer's level gain only applies when there is a
                                // mixer session. Otherwise tracks are summed at unity.
                                float gain = trackGain[i];
                                if (hasEffect[i]) {
                                    for (int j = 0; j < playLength; ++j) {
                                        float newSample = buffers[i][bufferIndex][j];
                                        float sample = newSample + delayLeft[i][delayIndex[i]];
                                        delayLeft[i][delayIndex[i]] = sample / 2.0f;
                                        if (++delayIndex[i] >= delayLength[i]) {
                                            delayIndex[i] = 0;
                                        }
                                        mixBuffer[j] += sample * gain;
                                    }
                                } else {
                                    for (int j = 0; j < playLength; ++j) {
                                        mixBuffer[j] += buffers[i][bufferIndex][j] * gain;
                                    }
                                }
                            } else {
                                // Mono sum at unity gain, with the optional halving feedback echo.
                                if (hasEffect[i]) {
                                    for (int j = 0; j < playLength; ++j) {
                                        float newSample = buffers[i][bufferIndex][j];
                                        float sample = newSample + delayLeft[i][delayIndex[i]];
                                        delayLeft[i][delayIndex[i]] = sample / 2.0f;
                                        if (++delayIndex[i] >= delayLength[i]) {
                                            delayIndex[i] = 0;
                                        }
                                        mixBuffer[j] += sample;
                                    }
                                } else {
                                    for (int j = 0; j < playLength; ++j) {
                                        mixBuffer[j] += buffers[i][bufferIndex][j];
                                    }
                                }
                            }
                        }
                    }

                    // The sum is clipped below, so multiple tracks don't overflow the range of
                    // numbers we can hold.

                    bufferIndex ^= 1;

                    // Applies the master volume and clips each value to the 16-bit range.
                    for (int i = 0; i < output.length; ++i) {
                        output[i] = (short) Math.max(-32768, Math.min(32767, mixBuffer[i] * masterVolume));
                    }
                    samples = output.length;
                }

                // Advances by a full buffer even if some tracks held fewer valid samples.
                position += bufferSize;
            }

            // Recording modes report through onRecordedBuffer instead, so only playback modes
            // report here.
            if (!(state == takeEnding || state == recordingState) && reportProgress) {
                // Report the position and levels to the UI thread.
                int positionGuess = Math.max(0, position - bufferSize * 4);
                // Looping sessions report the raw position, without the four-buffer lag.
                if (looping) {
                    positionGuess = position;
                }
                if (playHandler != null) {
                    // Peaks are taken on every call, so they cover just the most recent buffer.
                    int[] peaks = new int[2];
                    NativeAudio.takePeakLevels(peaks);
                    ++positionCounter;
                    // Position is posted once every playerBufferScale calls, while levels are
                    // posted on every call.
                    if (positionCounter >= NativeAudio.playerBufferScale) {
                        positionCounter = 0;
                        postPosition(positionGuess, 0);
                    }
                    postLevels(peaks[0], peaks[1]);
                } else {
                    int[] peaks = new int[2];
                    NativeAudio.takePeakLevels(peaks);
                    // Without playHandler, only a mixer session gets position and levels.
                    if (mixHandler != null) {
                        postMixPosition(positionGuess, peaks[0], peaks[1]);
                    }
                }
            }

            // samples values of 16-bit audio give twice that many bytes. A wrap with a
            // non-positive length returns 0.
            return samples * 2;
        }
        // Monitoring keeps the output stream running with silence.
        if (state == monitoring) {
            Arrays.fill(output, 0, output.length, (short) 0);
            return output.length * 2;
        }
        return 0;
    }

    // Called when player stream has reached end of audio data.
    @Override
    public void onPlayerDrained() {
		// Handlers are checked in priority order: monitor, mixer, single-track listener, then
		// plain playback.
		if (uiHandler != null) {
			return;
		}
        if (mixHandler != null) {
            // Posts the final position with zero levels, so the mixer's meters fall to rest.
            flushed = true;
            postMixPosition(position, 0, 0);
            return;
		}
		if (singleTrack && listener != null) {
			// A progress of -1 tells the single-track listener that playback is over.
			listener.reportProgress(-1);
            return;
		}
		// Recording modes do not report the end of the player stream here.
		if (state != takeEnding && state != recordingState) {
			flushed = true;
			if (playHandler != null) {
				postMeters(position, 0, 0, 0);
			}
		}
    }

    // Handle newly recorded buffer from audio thread.
    @Override
    public void onRecordedBuffer(byte[] bytes, int increment, short peak) {
        // While monitoring, each recorded buffer only feeds the UI meter, and nothing is written.
        if (uiHandler != null) {
            postUiProgress(peak);
            return;
        }
        // In playback-only modes, recorded audio is thrown away.
        if (state != takeEnding && state != recordingState) {
            return;
        }

        // 16-bit samples, so two bytes each.
        int inputSize = bytes.length / 2;  // bytes -> shorts
        if (firstBuffer) {
            firstBuffer = false;
            // Divides by one million, rounding to the nearest whole number: 2600000 gives 3.
            long latency = NativeAudio.getLatency();
            int inputLatencyMillis = (int) ((latency + 500000L) / 1000000L);
            // Combines the app's latency setting with the measured input latency and converts to
            // samples. For example, 20 + 3 = 23 ms at 48000 Hz gives 1104.
            pendingSkip = (int) ((BrilarixActivity.getLatency() + inputLatencyMillis) /
                    1000.0f * BrilarixActivity.sampleRate);
            // A positive skip discards that many recorded samples; a negative one pads the
            // recording with silence instead.
            while (pendingSkip < 0) {
                // Pads in chunks of the zeroed skipBuffer. A skip of -5000 writes 2048, 2048, then
                // 904 samples.
                if (-pendingSkip >= skipBuffer.length) {
                    tracks[recordTrack].fill(skipBuffer, skipBuffer.length);
                    pendingSkip += skipBuffer.length;
                } else {
                    tracks[recordTrack].fill(skipBuffer, -pendingSkip);
                    pendingSkip = 0;
                }
            }
        }
        if (pendingSkip > 0) {
            // A buffer entirely within the skip is not written, but still counts toward
            // recordedFrames.
            if (pendingSkip >= inputSize) {
                recordedFrames += inputSize;
                pendingSkip -= inputSize;
            } else {
                // Skip the appropriate amount from this buffer and keep the rest.
                tracks[recordTrack].write(bytes, pendingSkip * 2, (inputSize - pendingSkip) * 2);
                // Counts only the samples kept. With inputSize 1024 and pendingSkip 300, 724
                // samples are written from byte offset 600.
                recordedFrames += (inputSize - pendingSkip);
                pendingSkip = 0;
            }
        } else {
            // The meter peak is only updated for buffers written in full. Partially skipped
            // buffers keep the previous value.
            this.peak = 0;
            if (meterEnabled) {
                if (useGivenPeak) {
                    this.peak = peak;
                } else {
                    // Without a supplied peak, the maximum is computed over the windowed samples
                    // of this buffer.
                    this.peak = NativeAudio.getMaxShort(bytes, inputSize, meterWindow);
                }
            }
            tracks[recordTrack].write(bytes);
            recordedFrames += inputSize;
        }

        // Post meter info to the UI thread.
        if (playHandler != null) {
            // Increments add up across buffers and are posted together with the position once
            // every recorderBufferScale buffers.
            meterAccum += increment;
            ++meterCounter;
            if (meterCounter >= NativeAudio.recorderBufferScale) {
                meterCounter = 0;
                postPosition(recordedFrames, meterAccum);
                meterAccum = 0;
            }
            // Recording is mono, so the same peak goes to both meter channels.
            postLevels(this.peak, this.peak);
        }
    }

    // Code for posting data back to the UI thread.

    private void postUiProgress(int progress) {
        // Monitor meter message, with the peak in both arguments.
        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        msg.arg1 = progress;
        msg.arg2 = progress;
        uiHandler.sendMessage(msg);
    }

    /**
     * Position message (what 0); arg2 carries the accumulated increment.
     */
    private void postPosition(int position, int increment) {
        Message msg = playHandler.obtainMessage();
        msg.what = 0;
        msg.arg1 = position;
        msg.arg2 = increment;
        playHandler.sendMessage(msg);
    }

    /**
     * Level message (what 1) with left and right peaks.
     */
    private void postLevels(int leftPeak, int rightPeak) {
        Message msg = playHandler.obtainMessage();
        msg.what = 1;
        msg.arg1 = leftPeak;
        msg.arg2 = rightPeak;
        playHandler.sendMessage(msg);
    }

    // Posts position and levels to the mixer handler.

    private void postMixPosition(int position, int leftLevel, int rightLevel) {
        // Sends position and levels as two separate messages. arg2 of the position message is not
        // set.
        Message msg = mixHandler.obtainMessage();
        msg.what = 0;
        msg.arg1 = position;
        mixHandler.sendMessage(msg);

        msg = mixHandler.obtainMessage();
        msg.what = 1;
        msg.arg1 = leftLevel;
        msg.arg2 = rightLevel;
        mixHandler.sendMessage(msg);
	}

    /**
     * Returns one of the private mode codes.
     */
    public static int getState() {
        return state;
	}


    /**
     * Same two-message pair as postPosition followed by postLevels.
     */
    private void postMeters(int position, int increment, int leftLevel, int rightLevel) {
        Message msg = playHandler.obtainMessage();
        msg.what = 0;
        msg.arg1 = position;
        msg.arg2 = increment;
        playHandler.sendMessage(msg);

        msg = playHandler.obtainMessage();
        msg.what = 1;
        msg.arg1 = leftLevel;
        msg.arg2 = rightLevel;
        playHandler.sendMessage(msg);
    }

    // Stops whatever is currently running.
    public static void advanceState() {
		// Ends the current mode: releases a blocked playTrack, stops monitoring, or stops playback
		// and recording. In off mode it does nothing.
		switch (state) {
		case PlaybackState.off:
			return;
		case PlaybackState.singleTrackPlaying:
			gate.open();
			break;
		case PlaybackState.monitoring:
			stopMonitor();
			break;
		default:
			stopPlayback();
			break;
		}
	}

}
