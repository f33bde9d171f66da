/*
 * Bridges Java to a native audio player and an optional recorder, all through static state.
 * configure sizes the buffers from the platform minimums. startStreams pre-renders a four-slot
 * player queue, starts a rendering thread and a recording thread, builds and starts the native
 * pipeline and primes the queues; stop tears them down. playerCallback and recorderCallback each
 * advance by one buffer per call and hand the slow work to the two threads through atomic counters
 * and ConditionVariables. When recording, a phased startup interleaves silence on both queues and
 * measures the player and recorder start times that getLatency compares.
 */
package com.brilarix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.ConditionVariable;
import android.os.Process;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeAudio {

	/**
    Native methods
	*/
	public static native int createEngine();
	public static native void destroyEngine();
	public static native short getMaxShort(byte[] bytes, int bytesRead, int frameSize);
	private static native int createAudioPlayer(int sampleRate, boolean mono, int bufferFrames);
	private static native void destroyAudioPlayer();
	private static native int createAudioRecorder(int sampleRate, int bufferFrames, int mixBufferFrames, int chunkFrames);
	private static native void destroyAudioRecorder();
	private static native int startPlaying();
	private static native int stopPlaying();
	private static native int startRecording();
	private static native int stopRecording();
	private static native int enqueuePlayerBuffer(short[] buffer, int size, boolean mono, short[] levels);
	private static native void setLinearRecordingGain(float linearGain);
	private static native int enqueueRecorderBuffer(int index);
	private static native int getRecordedBuffer(byte[] buffer, int size, boolean mono, short[] outBuffer, int outBufferSize);
	private static native void clearRecorderQueue();

	public static interface AudioCallback
	{
		/**
		 * Returns how many samples were written; a return of 0 marks end of playback and starts
		 * the drain sequence in playerCallback.
		 */
		public int renderPlayerBuffer(short[] buffer, boolean reportProgress);
		public void onPlayerDrained();
		public void onRecordedBuffer(byte[] buffer, int size, short maxLevel);
	};

	private static AudioCallback callback;
	private static int sampleRate;
	private static boolean stereo;
	private static volatile boolean recordEnabled;
	private static int recordingGain;
	private static int recordBufferSize;
	private static boolean recordFlag, playFlag;

	public static int minBufferFrames;
	private static int bufferFrames;
	public static int playerBufferScale;
	public static int recorderBufferScale;
	/**
	 * Four player slots: playerIndex is the next slot playerCallback enqueues, playerWriteIndex
	 * the next one the render thread refills.
	 */
	private static short[][] bufferQueue;
	/**
	 * Below zero means normal cycling, above zero counts silence buffers still to send, and zero
	 * means drained.
	 */
	private static int playerState;
	private static int playerIndex;
	private static volatile int playerWriteIndex;
    /**
     * Sample counts per slot as returned by renderPlayerBuffer; a zero marks end of track.
     */
    private static int[] bufferSizes = new int[4];

	private static byte[] recordBytes;
	private static short[] recordScratch;
	/**
	 * recorderSlot is the next recorder slot to enqueue, recordIndex the next one to read;
	 * startStreams sets them five apart.
	 */
	private static int recorderSlot;
	private static volatile int recordIndex;
	private static int recordQueueLength;
    private static int recordChunk;

	/**
	 * Pairs each startup recorder callback with one player callback; with a count of zero neither
	 * callback blocks on it.
	 */
	private static CountDownLatch startLatch;
	private static int recorderPhase, playerPhase;
	private static boolean playStarted, recordStarted;
	public static long playerLatencyNanos, recorderLatencyNanos;
	private static long playStartNanos;

	private static short[] silenceBuffer;
	private static volatile boolean running;

	private static final AtomicInteger pendingPlayerBuffers = new AtomicInteger();
    private static final AtomicInteger pendingRecordBuffers = new AtomicInteger();
    private static final ConditionVariable playerSignal = new ConditionVariable();
	private static final ConditionVariable recordSignal = new ConditionVariable();

	private static short[] ringBuffer;
	private static int ringWrite, ringRead;

	private static short[] latestLevels = new short[2];
	/**
	 * Filled from latestLevels after each enqueuePlayerBuffer, keeping the maximum since the last
	 * takePeakLevels.
	 */
	private static volatile int[] peakLevels = new int[2];

	public static void configure(AudioCallback callback, int sampleRate, boolean stereo, boolean recordEnabled, int recordingGain, int recordBufferSize, boolean recordFlag, boolean playFlag) {
		NativeAudio.callback = callback;
		NativeAudio.sampleRate = sampleRate;
		NativeAudio.stereo = stereo;
		NativeAudio.recordEnabled = recordEnabled;
		NativeAudio.recordingGain = recordingGain;
		NativeAudio.recordBufferSize = recordBufferSize;
		NativeAudio.recordFlag = recordFlag;
		NativeAudio.playFlag = playFlag;

		Arrays.fill(peakLevels, 0);

		// recorder chunk spans 1/50 sec
		minBufferFrames = NativeAudio.minRecordBufferSize(sampleRate);
		// At 48000 Hz this is 960 frames; a 3840-frame minimum then gives chunkCount 4.
		recordChunk = (int)((float)sampleRate / 50f);
		int chunkCount = minBufferFrames / recordChunk;
		recorderBufferScale = 1;
		// At 48000 Hz, 3840 frames means 12.5 buffers per second, so the scale stays 1; 960 frames
		// means 50 per second and needs a scale of 4 to reach 12.5.
		while (((float)sampleRate / (float)minBufferFrames / (float)recorderBufferScale) > 14f) // at most 14 buffers per second
			++recorderBufferScale;

		if (recordEnabled)
		{
			recordQueueLength = sampleRate / minBufferFrames; // about one second of recorder buffers
			// Keeps the queue longer than the five recorder buffers startStreams enqueues up
			// front.
			recordQueueLength = Math.max(6, recordQueueLength); // at least 6 slots
			recordBytes = new byte[minBufferFrames * 2]; // one minimum buffer of 16-bit samples
			recordScratch = new short[chunkCount + 1];
			// With chunkCount 4 the scratch holds 5 samples, giving a ring of 20 times
			// recorderBufferScale.
			ringBuffer = new short[recordScratch.length * 4 * recorderBufferScale]; // overwrites the oldest samples when full
			ringWrite = ringRead = 0;
		}

		bufferFrames = NativeAudio.minPlayBufferSize(sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
		// minPlayBufferSize counts 16-bit samples, so a stereo buffer holds half as many frames.
		int channelFrames = stereo ? bufferFrames / 2 : bufferFrames;
		playerBufferScale = 1;
		while (((float)sampleRate / (float)channelFrames / (float)playerBufferScale) > 14f) // at most 14 buffers per second
			++playerBufferScale;
		bufferQueue = new short[4][bufferFrames];

		silenceBuffer = new short[bufferFrames];
	}

	private static void writeRing(short[] buffer, int length)
	{
		for (int i = 0; i < length; i++)
		{
			if (ringWrite < ringBuffer.length)
				ringBuffer[ringWrite++] = buffer[i];
			else
			{
				ringWrite = 0;
				ringBuffer[ringWrite++] = buffer[i];
			}

            if (ringWrite == ringRead && ++ringRead >= ringBuffer.length)
                ringRead = 0;
		}
	}

	public static short readSample()
	{
		// Returns 0 when empty, the same value as a silent sample.
		if (ringRead != ringWrite)
		{
			short out = ringBuffer[ringRead++];
			if (ringRead >= ringBuffer.length)
				ringRead = 0;
			return out;
		}
		else
			return 0;
	}

	public static void takePeakLevels(int[] levels)
	{
		// Copies then clears, so each call gets the peaks reached since the previous call.
		levels[0] = peakLevels[0];
		levels[1] = peakLevels[1];
		Arrays.fill(peakLevels, 0);
	}

	public static int minRecordBufferSize(int sampleRate)
	{
		// getMinBufferSize returns bytes; halving gives mono 16-bit frames.
		return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
	}

	public static int minPlayBufferSize(int sampleRate, int channels)
	{
		return AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT) / 2;
	}

	private static int createPipeline()
	{
		// The player is created first; if the recorder then fails the player is destroyed, so no
		// half-built pipeline remains.
		int result = createAudioPlayer(sampleRate, stereo, bufferFrames);

		if (result != 0)
			return result;

		if (recordEnabled)
		{
			result = NativeAudio.createAudioRecorder(sampleRate, NativeAudio.recordBufferSize, recordQueueLength, minBufferFrames);
			// The gain is applied right after the recorder call, before its result is checked.
			NativeAudio.setRecordingGain(recordingGain);

			if (result != 0)
			{
				destroyAudioPlayer();
				return result;
			}
		}

		return 0;
	}

	public static void setRecordingGain(int gainDb)
	{
		NativeAudio.recordingGain = gainDb;
		// The factor is 10 to the power gainDb / 200: 0 gives 1, 200 gives 10, and -200 gives 0.1.
		NativeAudio.setLinearRecordingGain((float)Math.pow(10, (double) NativeAudio.recordingGain / 200.0));
	}

	public static int startStreams() {

		if (recordEnabled)
		{
			// playerPhase 1 makes the next counted player callback record playerLatencyNanos.
			Arrays.fill(bufferQueue[0], (short) 0); // blank the first buffer when recording
			bufferSizes[0] = bufferQueue[0].length;
			playerPhase = 1;
		} else
		{
			// Pre-rendered slots pass reportProgress false; only the render thread passes true.
			bufferSizes[0] = callback.renderPlayerBuffer(bufferQueue[0], false);
			playerPhase = 0;
		}

		for (int i = 1; i < 4; i++)
            bufferSizes[i] = callback.renderPlayerBuffer(bufferQueue[i], false);

		Arrays.fill(silenceBuffer, (short) 0);

		recorderPhase = 1;
        playStarted = recordStarted = false;

		pendingRecordBuffers.set(0);
		pendingPlayerBuffers.set(0);
		running = true;
        // Closed so both threads block until a callback, or a failure path, opens their signal.
        playerSignal.close();
        recordSignal.close();

        new Thread(new Runnable() { // thread for rendering player buffers
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (running) {
                    // wait for signal
                    playerSignal.block();
                    playerSignal.close();

                    // Each pending count stands for one slot playerCallback has just enqueued;
                    // slots are refilled in order 0 to 3, starting with slot 0, the first one
                    // enqueued.
                    while (pendingPlayerBuffers.get() > 0 && running) {
                        pendingPlayerBuffers.decrementAndGet();
                        bufferSizes[playerWriteIndex] = callback.renderPlayerBuffer(bufferQueue[playerWriteIndex], true);
                        if (++playerWriteIndex >= 4)
                            playerWriteIndex = 0;
                    }
                }
            }
        }).start();

		new Thread(new Runnable() { // thread for recording
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                if (!recordEnabled)
                    return;

                while (running) {
                    // wait for signal
                    recordSignal.block();
                    recordSignal.close();

                    while (pendingRecordBuffers.get() > 0 && running) {
                        pendingRecordBuffers.decrementAndGet();
                        // Reads recorder slot recordIndex into recordBytes and recordScratch; size
                        // is the number of samples returned and passed on.
                        int size = NativeAudio.getRecordedBuffer(recordBytes, recordIndex, recordFlag, recordScratch, recordChunk);

                        writeRing(recordScratch, size);

                        short max = recordScratch[0];
                        for (int i = 1; i < size; i++)
                            if (recordScratch[i] > max) max = recordScratch[i];

                        callback.onRecordedBuffer(recordBytes, size, max);

                        if (++recordIndex >= recordQueueLength)
                            recordIndex = 0;
                    }
                }
            }
        }).start();

		// A zero-count latch lets the first callbacks pass without blocking.
		startLatch = new CountDownLatch(0);

		int result = createPipeline();
		if (result != 0)
		{
			// Each failure path clears running and opens both signals so the two threads wake, see
			// running false and exit.
			running = false;
			playerSignal.open();
			recordSignal.open();
			return result;
		}

		result = startPlaying();
		if (result != 0)
		{
			running = false;
			playerSignal.open();
			recordSignal.open();
			return result;
		}

		// if this is not a recorded session, we must manually trigger the first playback batch

		if (!recordEnabled)
		{
			playerState = -1; // initial state
            // Slots 0 to 2 go out below, so slot 3 is the first one a callback enqueues.
            playerIndex = 3;
            playerWriteIndex = 0;

			for (int i = 0; i < 3; i++) // enqueue three buffers; callback will enqueue the fourth as it enters the ring state
            {
				if (bufferSizes[i] == 0) // stop early if a buffer is empty
				{
					// i is the number of real buffers already enqueued, which is how many silence
					// buffers playerCallback sends before reporting drained; if slot 0 is empty
					// the first callback reports drained at once.
					playerState = i; // store which buffer number we should start counting down at
					break;
				}

				result = enqueuePlayerBuffer(bufferQueue[i], bufferSizes[i], playFlag, latestLevels); // play it
				if (result != 0)
				{
					running = false;
					playerSignal.open();
					recordSignal.open();
					return result;
				}

				peakLevels[0] = Math.max(peakLevels[0], latestLevels[0]);
				peakLevels[1] = Math.max(peakLevels[1], latestLevels[1]);
			}

			// topped off; return
			return 0;
		}

		pendingRecordBuffers.set(0);
		recordIndex = 0;
		recorderSlot = 5; // next slot after the five enqueued below

		result = enqueueRecorderBuffer(0); // enqueue the first recorder buffer before starting
		if (result != 0)
		{
			running = false;
			playerSignal.open();
			recordSignal.open();
			return result;
		}

		result = startRecording(); // now kick off recording
		if (result != 0)
		{
			running = false;
			playerSignal.open();
			recordSignal.open();
			return result;
		}

		// Slots 1 to 4 follow once recording has started, giving five buffers in flight.
		for (int i = 1; i < 5; i++)
        {
			result = enqueueRecorderBuffer(i);
			if (result != 0)
			{
				running = false;
				playerSignal.open();
				recordSignal.open();
				return result;
			}
		}

		return 0;
	}

	public static void playerCallback() {

		if (!running)
			return;

		// During recording startup, one player callback is used up here for each silence buffer
		// the recorder side enqueued; it enqueues nothing.
		if (startLatch.getCount() > 0)
		{
			startLatch.countDown(); // release the recorder callback waiting on the latch
			return;
		}

		switch (playerPhase) {
			case 1:
				// Time from playStartNanos, set when the recorder side sends the first track
				// buffers, to the first counted player callback.
				playerLatencyNanos = System.nanoTime() - playStartNanos;
				playerPhase = 2;
				playStarted = true;
				break;

			case 2:
				playerPhase = 0;
				break;
		}

		if (playerState < 0) // ring state--enqueue next buffer
        {
            if (bufferSizes[playerIndex] != 0) {
                enqueuePlayerBuffer(bufferQueue[playerIndex], bufferSizes[playerIndex], playFlag, latestLevels);

                peakLevels[0] = Math.max(peakLevels[0], latestLevels[0]);
                peakLevels[1] = Math.max(peakLevels[1], latestLevels[1]);

                // The render thread refills one slot for each buffer enqueued here.
                pendingPlayerBuffers.incrementAndGet();
                if (++playerIndex >= 4)
                    playerIndex = 0;

                playerSignal.open(); // ask worker thread to render next buffer
            }
            else // EOF reached (0 bytes returned); enter counter state
            {
                // After this, the next callback drops the count to 0 and sends more silence, and
                // the one after that calls onPlayerDrained.
                playerState = 1;
                enqueuePlayerBuffer(silenceBuffer, silenceBuffer.length, playFlag, latestLevels); // enqueue silence before reporting the end
            }
		}
		else if (playerState > 0) // counter state: enqueue silence until the count reaches zero
		{
			--playerState;
			enqueuePlayerBuffer(silenceBuffer, silenceBuffer.length, playFlag, latestLevels);
		}
		else // notify the callback that playback has drained
			callback.onPlayerDrained();
	}

	public static void recorderCallback() {

		if (!running)
			return;

		// Phases 1 to 5 each set a one-count startLatch and enqueue silence, so the next recorder
		// call blocks until a player callback releases it; phase 6 sends the first three track
		// buffers and starts the clock, 7 records the recorder latency and 8 ends startup.
		if (recorderPhase != 0) // startup phases
		{
			try {
				startLatch.await(); // wait for the player callback to release the latch
				// stop counts the latch down to free a blocked caller, so running is checked again
				// here.
				if (!running)
					return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			switch (recorderPhase) {
				case 6:
					// pre-enqueue silence or starting track buffer
					playStartNanos = System.nanoTime();
					playerState = -1; // initial state
                    playerIndex = 3;
                    playerWriteIndex = 0;
					for (int i = 0; i < 3; i++) // enqueue three buffers; callback will enqueue the fourth as it enters the ring state
					{
						if (bufferSizes[i] == 0) // stop early if a buffer is empty
						{
							playerState = i; // store which buffer number we should start counting down at
							break;
						}
						enqueuePlayerBuffer(bufferQueue[i], bufferSizes[i], playFlag, latestLevels);

						peakLevels[0] = Math.max(peakLevels[0], latestLevels[0]);
						peakLevels[1] = Math.max(peakLevels[1], latestLevels[1]);
					}
					++recorderPhase;
					break;

				case 7: // measure the recorder start time
					recorderLatencyNanos = System.nanoTime() - playStartNanos;
					++recorderPhase;
					recordStarted = true;
					break;

				case 8:
					recorderPhase = 0;
					break;

				default: // 1 thru 5, let output queue get a head start
                {
                    startLatch = new CountDownLatch(1);
                    enqueuePlayerBuffer(silenceBuffer, silenceBuffer.length, playFlag, latestLevels);
                    ++recorderPhase;
                }
					break;
			}
		}

		// Re-enqueues one recorder slot per callback, keeping the number in flight constant.
		enqueueRecorderBuffer(recorderSlot);
		if (++recorderSlot >= recordQueueLength)
			recorderSlot = 0;

		// Only after startup are recorded slots handed to the recording thread; during startup
		// recordIndex just advances, so those buffers are skipped.
		if (recorderPhase == 0) {
			pendingRecordBuffers.incrementAndGet();
			recordSignal.open();
		} else if (++recordIndex >= recordQueueLength)
			recordIndex = 0;
	}

	public static long getLatency() {
		// The difference of the two start times, or 0 until both have been measured.
		return (playStarted && recordStarted) ? playerLatencyNanos - recorderLatencyNanos : 0;
	}

	public static void stop() {

		// Cleared first so callbacks that arrive during teardown return at once.
		running = false;
		if (startLatch.getCount() == 1) startLatch.countDown(); // in case of premature termination, release startup lock
		playerSignal.open(); recordSignal.open(); // in case terminating suddenly, release threads that are waiting and let them exit

		stopPlaying();
		destroyAudioPlayer();
		if (recordEnabled) {
			stopRecording();
			clearRecorderQueue(); // release enqueued empty recorder buffers
			destroyAudioRecorder();
		}
	}

}
