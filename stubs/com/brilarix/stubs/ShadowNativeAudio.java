/*
 * Stands in for the audio device behind NativeAudio's native methods (an OpenSL device library
 * that isn't here), as a Robolectric shadow. One device clock (frames since the streams started)
 * runs in real time:
 * - the player thread takes each enqueued buffer (size in bytes), plays it for its duration, writes
 *   it to the WAV named by -Dbrilarix.audio.out (rewritten at each player creation, mono or stereo
 *   as created) and then calls NativeAudio.playerCallback();
 * - the recorder thread fills each enqueued slot with what the microphone hears during it and then
 *   calls NativeAudio.recorderCallback(): the WAV named by -Dbrilarix.audio.in (16-bit, from the
 *   moment recording starts; silence after its end or without one), plus, with
 *   -Dbrilarix.audio.loopback=ms, what the player played that many ms earlier (a speaker heard by
 *   the microphone);
 * - getRecordedBuffer copies a slot with the linear gain applied and one peak per chunk,
 *   enqueuePlayerBuffer returns the buffer's peaks when metering is asked for, getMaxShort the peak.
 * Callbacks run on the device's own threads, never inside an enqueue. After a pause of the whole
 * program the device goes on from the time it wakes, never hurrying to catch up.
 * As a device does, it tells AudioTrack.getMinBufferSize its smallest player buffer: 8192 bytes,
 * where Robolectric's own 1024 bytes (6 ms of stereo) leave the app's renderer too little time on
 * a busy machine.
 */
package com.brilarix.stubs;

import com.brilarix.NativeAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;

@Implements(NativeAudio.class)
@DoNotInstrument
public class ShadowNativeAudio {

	static {
		// AudioTrack.getMinBufferSize then gives a fixed 8192 bytes, where Android works the size
		// out from the sample rate, channels and format.
		ShadowAudioTrack.setMinBufferSize(8192);
	}

	private static Player player;
	private static Recorder recorder;
	private static float gain = 1.0f;
	private static long epoch = -1;

	@Implementation
	protected static int createEngine() {
		return 0;
	}

	@Implementation
	protected static void destroyEngine() {
		stopPlaying();
		destroyAudioPlayer();
		stopRecording();
		destroyAudioRecorder();
	}

	@Implementation
	protected static short getMaxShort(byte[] bytes, int bytesRead, int frameSize) {
		ByteBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int max = 0;
		for (int i = 0; i < Math.min(bytesRead, bytes.length / 2); i++)
			max = Math.max(max, Math.abs(samples.getShort(i * 2)));
		return (short) Math.min(max, 32767);
	}

	@Implementation
	protected static synchronized int createAudioPlayer(int sampleRate, boolean stereo, int bufferFrames) {
		destroyAudioPlayer();
		player = new Player(sampleRate, stereo ? 2 : 1);
		return 0;
	}

	@Implementation
	protected static synchronized void destroyAudioPlayer() {
		if (player != null)
			player.end();
		player = null;
	}

	@Implementation
	protected static synchronized int createAudioRecorder(int sampleRate, int preset, int slots, int slotFrames) {
		destroyAudioRecorder();
		recorder = new Recorder(sampleRate, slots, slotFrames);
		return 0;
	}

	@Implementation
	protected static synchronized void destroyAudioRecorder() {
		if (recorder != null)
			recorder.end();
		recorder = null;
	}

	@Implementation
	protected static synchronized int startPlaying() {
		if (player == null)
			return -1;
		epoch = System.nanoTime();
		player.begin();
		return 0;
	}

	@Implementation
	protected static synchronized int stopPlaying() {
		if (player != null)
			player.end();
		return 0;
	}

	@Implementation
	protected static synchronized int startRecording() {
		if (recorder == null)
			return -1;
		if (player == null || !player.running)
			epoch = System.nanoTime();
		recorder.begin();
		return 0;
	}

	@Implementation
	protected static synchronized int stopRecording() {
		if (recorder != null)
			recorder.end();
		return 0;
	}

	@Implementation
	protected static int enqueuePlayerBuffer(short[] buffer, int size, boolean meter, short[] levels) {
		Player p = player;
		if (p == null)
			return -1;
		int n = Math.min(size / 2, buffer.length);
		levels[0] = levels[1] = 0;
		for (int i = 0; meter && i < n; i++) {
			int channel = p.channels == 2 ? i & 1 : 0;
			levels[channel] = (short) Math.max(levels[channel], Math.min(32767, Math.abs(buffer[i])));
		}
		if (p.channels == 1)
			levels[1] = levels[0];
		p.enqueue(buffer, n);
		return 0;
	}

	@Implementation
	protected static void setLinearRecordingGain(float linearGain) {
		gain = linearGain;
	}

	@Implementation
	protected static int enqueueRecorderBuffer(int index) {
		Recorder r = recorder;
		if (r == null)
			return -1;
		r.enqueue(index);
		return 0;
	}

	@Implementation
	protected static int getRecordedBuffer(byte[] buffer, int index, boolean givenPeak, short[] peaks, int chunk) {
		Recorder r = recorder;
		if (r == null)
			return 0;
		short[] slot = r.slots[index];
		ByteBuffer out = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		int count = 0;
		for (int start = 0; start < slot.length && count < peaks.length; start += chunk) {
			int peak = 0;
			for (int i = start; i < Math.min(start + chunk, slot.length); i++) {
				int value = Math.max(-32768, Math.min(32767, Math.round(slot[i] * gain)));
				out.putShort(i * 2, (short) value);
				peak = Math.max(peak, Math.abs(value));
			}
			peaks[count++] = (short) Math.min(peak, 32767);
		}
		return count;
	}

	@Implementation
	protected static void clearRecorderQueue() {
		Recorder r = recorder;
		if (r != null)
			r.clear();
	}

	/** Device frames since the streams started. */
	private static long now(int rate) {
		return (System.nanoTime() - epoch) * rate / 1000000000L;
	}

	/** The common part of the player and the recorder: a queue served by a thread in real time. */
	@DoNotInstrument
	private abstract static class Stream<T> implements Runnable {
		final int rate;
		final ArrayDeque<T> queue = new ArrayDeque<>();
		volatile boolean running;
		long nextFrame;
		private Thread thread;

		Stream(int rate) {
			this.rate = rate;
		}

		synchronized void begin() {
			running = true;
			nextFrame = now(rate);
			thread = new Thread(this, getClass().getSimpleName());
			thread.setDaemon(true);
			thread.start();
		}

		void end() {
			Thread t;
			synchronized (this) {
				running = false;
				notifyAll();
				t = thread;
				thread = null;
			}
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		synchronized void add(T item) {
			queue.add(item);
			notifyAll();
		}

		synchronized void clear() {
			queue.clear();
		}

		/**
		 * Waits for the next item. It starts at nextFrame, or now when the device is late (after an
		 * empty queue or a pause of the whole program): the device never hurries to catch up.
		 */
		synchronized T next() throws InterruptedException {
			while (running && queue.isEmpty())
				wait();
			if (!running)
				return null;
			nextFrame = Math.max(nextFrame, now(rate));
			return queue.poll();
		}

		/** Lets the device clock reach frame; false when the stream was stopped meanwhile. */
		synchronized boolean waitFor(long frame) throws InterruptedException {
			long left;
			while (running && (left = (frame - now(rate)) * 1000 / rate) > 0)
				wait(left);
			return running;
		}

		@Override
		public void run() {
			try {
				while (running && step())
					;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		abstract boolean step() throws InterruptedException;
	}

	/** An enqueued player buffer; its samples are read when it is played, as a device does. */
	@DoNotInstrument
	private static class Entry {
		final short[] buffer;
		final int samples;

		Entry(short[] buffer, int samples) {
			this.buffer = buffer;
			this.samples = samples;
		}
	}

	@DoNotInstrument
	private static class Player extends Stream<Entry> {
		final int channels;
		private RandomAccessFile out;
		private long written;
		/** Mono copy of what was played, by device frame, for the loopback. */
		private final short[] heard;
		private long heardEnd;

		Player(int rate, int channels) {
			super(rate);
			this.channels = channels;
			heard = new short[rate * 8];
			String path = System.getProperty("brilarix.audio.out", "");
			if (path.isEmpty())
				return;
			try {
				new File(path).delete();
				out = new RandomAccessFile(path, "rw");
				out.write(header(rate, channels, 0));
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
			}
		}

		void enqueue(short[] buffer, int samples) {
			add(new Entry(buffer, samples));
		}

		@Override
		boolean step() throws InterruptedException {
			Entry entry = next();
			if (entry == null)
				return false;
			short[] data = Arrays.copyOf(entry.buffer, entry.samples);
			long start = nextFrame;
			nextFrame += data.length / channels;
			write(data);
			remember(start, data);
			if (!waitFor(nextFrame))
				return false;
			NativeAudio.playerCallback();
			return true;
		}

		private synchronized void write(short[] data) {
			if (out == null)
				return;
			try {
				ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				bytes.asShortBuffer().put(data);
				out.seek(44 + written * 2);
				out.write(bytes.array());
				written += data.length;
				out.seek(0);
				out.write(header(rate, channels, written * 2));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private synchronized void remember(long start, short[] data) {
			for (long f = heardEnd; f < start; f++)
				heard[(int) (f % heard.length)] = 0;
			for (int i = 0; i < data.length / channels; i++) {
				int sum = 0;
				for (int c = 0; c < channels; c++)
					sum += data[i * channels + c];
				heard[(int) ((start + i) % heard.length)] = (short) (sum / channels);
			}
			heardEnd = Math.max(heardEnd, start + data.length / channels);
		}

		/** What the speaker played at device frame f; silence before, after or too long ago. */
		synchronized short heardAt(long f) {
			if (f < 0 || f >= heardEnd || f < heardEnd - heard.length)
				return 0;
			return heard[(int) (f % heard.length)];
		}

		@Override
		void end() {
			super.end();
			synchronized (this) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
		}
	}

	@DoNotInstrument
	private static class Recorder extends Stream<Integer> {
		final short[][] slots;
		private short[] input = new short[0];
		/** Frames heard so far: the input goes on where the last buffer left it. */
		private int heardFrames;
		private final int loopback;

		Recorder(int rate, int slotCount, int slotFrames) {
			super(rate);
			slots = new short[slotCount][slotFrames];
			String path = System.getProperty("brilarix.audio.in", "");
			if (!path.isEmpty())
				input = readWav(path);
			String delay = System.getProperty("brilarix.audio.loopback", "");
			loopback = delay.isEmpty() ? -1 : (int) (Long.parseLong(delay) * rate / 1000);
		}

		void enqueue(int index) {
			add(index);
		}

		@Override
		boolean step() throws InterruptedException {
			Integer index = next();
			if (index == null)
				return false;
			short[] slot = slots[index];
			long start = nextFrame;
			nextFrame += slot.length;
			if (!waitFor(nextFrame))
				return false;
			Player p = player;
			for (int i = 0; i < slot.length; i++) {
				int value = heardFrames + i < input.length ? input[heardFrames + i] : 0;
				if (loopback >= 0 && p != null)
					value += p.heardAt(start + i - loopback);
				slot[i] = (short) Math.max(-32768, Math.min(32767, value));
			}
			heardFrames += slot.length;
			NativeAudio.recorderCallback();
			return true;
		}
	}

	/** The samples of a 16-bit PCM WAV, channels averaged to mono. */
	private static short[] readWav(String path) {
		try {
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
			int channels = 1;
			int pos = 12;
			while (pos + 8 <= b.limit()) {
				int id = b.getInt(pos), size = b.getInt(pos + 4);
				if (id == 0x20746d66) // "fmt "
					channels = b.getShort(pos + 10);
				if (id == 0x61746164) { // "data"
					int frames = Math.min(size, b.limit() - pos - 8) / 2 / channels;
					short[] samples = new short[frames];
					for (int i = 0; i < frames; i++) {
						int sum = 0;
						for (int c = 0; c < channels; c++)
							sum += b.getShort(pos + 8 + (i * channels + c) * 2);
						samples[i] = (short) (sum / channels);
					}
					return samples;
				}
				pos += 8 + size + (size & 1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new short[0];
	}

	private static byte[] header(int rate, int channels, long dataBytes) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(0x46464952).putInt((int) (36 + dataBytes)).putInt(0x45564157).putInt(0x20746d66);
		h.putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * 2 * channels);
		h.putShort((short) (2 * channels)).putShort((short) 16).putInt(0x61746164).putInt((int) dataBytes);
		return h.array();
	}
}
