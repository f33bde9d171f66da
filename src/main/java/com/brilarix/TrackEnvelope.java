package com.brilarix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * A 16-bit mono PCM WAV track file with the canonical 44-byte header. Nothing touches the file
 * until a method needs it. Reading and writing are separate: prepare/seek and read open the file
 * for reading, create opens a new file for writing and closeWrite patches its two size fields.
 */
public class TrackEnvelope {
	private static final int HEADER = 44;

	private final String path;
	private RandomAccessFile reader;
	private RandomAccessFile writer;
	private int rate;
	private int frames;
	private int written;
	private int lastRead;
	private byte[] bytes = new byte[0];

	public TrackEnvelope(int track, boolean unused) {
		this(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(track + 1) + ".wav", unused);
	}

	public TrackEnvelope(String path, boolean unused) {
		this.path = path;
	}

	// ---- whole file

	/** Duration in milliseconds. */
	public int getScale() {
		if (!readHeader())
			return 0;
		// The long math keeps frames * 1000 from overflowing: 88200 frames at 44100 Hz give 2000
		// ms.
		return (int) ((long) frames * 1000 / rate);
	}

	/** Number of envelope bins less one; a bin is rate / 50 frames, so 50 bins make a second. */
	public int getLength() {
		if (!readHeader())
			return 0;
		int bin = binSize();
		// The division rounds up. At 44100 Hz a bin is 882 frames, so 44100 frames make 50 bins
		// and this returns 49. An empty file also returns 0.
		return Math.max(1, (frames + bin - 1) / bin) - 1;
	}

	/** Fills each bin's lowest and highest sample; both arrays hold getLength() + 1 bins. */
	public synchronized void fillPeaks(short[] min, short[] max) {
		if (!seek(0))
			return;
		int bin = binSize();
		short[] buffer = new short[bin];
		for (int b = 0; b < min.length && b < max.length; b++) {
			int n = read(buffer);
			if (n <= 0)
				break;
			short lo = buffer[0], hi = buffer[0];
			for (int i = 1; i < n; i++) {
				if (buffer[i] < lo) lo = buffer[i];
				if (buffer[i] > hi) hi = buffer[i];
			}
			min[b] = lo;
			max[b] = hi;
		}
		// The reader is closed afterwards, even if it was open before this call.
		close();
	}

	private int binSize() {
		// Rates below 50 give one frame per bin rather than zero.
		return Math.max(1, rate / 50);
	}

	/** Reads the rate and length, leaving the file as open or closed as it was. */
	private synchronized boolean readHeader() {
		boolean wasOpen = reader != null;
		boolean valid = open();
		// The file is closed only if this call opened it.
		if (valid && !wasOpen)
			close();
		return valid;
	}

	// ---- reading

	private synchronized boolean open() {
		if (reader != null)
			return true;
		try {
			reader = new RandomAccessFile(path, "r");
			byte[] header = new byte[HEADER];
			reader.readFully(header);
			ByteBuffer wrapped = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			rate = wrapped.getInt(24);
			// Frames are the smaller of the header's data size and the bytes actually present,
			// halved for 2-byte samples.
			frames = (int) Math.min(wrapped.getInt(40), reader.length() - HEADER) / 2;
			// getScale and binSize divide by the rate, so a file without a positive rate is
			// refused.
			if (rate <= 0)
				throw new IOException("no sample rate");
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	/** Opens the file and positions it at frame; false when the file has no frame there. */
	public boolean prepare(int frame) {
		return seek(frame);
	}

	public boolean seekTo(int frame) {
		return seek(frame);
	}

	public boolean skipTo(int frame) {
		return seek(frame);
	}

	public synchronized boolean seek(int frame) {
		// An empty file has no frame 0, so seek(0) fails for it.
		if (!open() || frame < 0 || frame >= frames)
			return false;
		try {
			reader.seek(HEADER + (long) frame * 2);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int read(short[] buffer) {
		return read(buffer, buffer.length);
	}

	/** Reads up to max frames into buffer; returns how many, 0 at the end of the file. */
	public synchronized int read(short[] buffer, int max) {
		// This is reset first, so available() reports 0 after a failed read.
		lastRead = 0;
		if (!open())
			return 0;
		try {
			// The read is limited by max, by the buffer and by the frames left before the data's
			// end; bytes past the data size are never read.
			int n = (int) Math.min(Math.min(max, buffer.length), (HEADER + (long) frames * 2 - reader.getFilePointer()) / 2);
			if (n <= 0)
				return 0;
			// The byte buffer only grows and is reused for later reads.
			if (bytes.length < n * 2)
				bytes = new byte[n * 2];
			reader.readFully(bytes, 0, n * 2);
			ByteBuffer.wrap(bytes, 0, n * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer, 0, n);
			lastRead = n;
			return n;
		} catch (IOException e) {
			return 0;
		}
	}

	/** Reads a buffer, then counts the latch down; available() tells how many frames it got. */
	public void read(short[] buffer, CountDownLatch latch) {
		read(buffer);
		latch.countDown();
	}

	public synchronized int available() {
		return lastRead;
	}

	public synchronized void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reader = null;
		}
	}

	public void closeRead() {
		close();
	}

	// ---- writing

	/** Starts a new, empty file at the given sample rate. */
	public synchronized void create(int sampleRate) {
		rate = sampleRate;
		written = 0;
		try {
			File file = new File(path);
			// Deleting the old file keeps a shorter take from leaving an old tail behind.
			if (file.exists())
				file.delete();
			writer = new RandomAccessFile(file, "rw");
			// The sizes read 0 here until closeWrite patches them.
			writer.write(header(0));
		} catch (IOException e) {
			e.printStackTrace();
			writer = null;
		}
	}

	public synchronized void write(short[] buffer, int n) {
		if (writer == null || n <= 0)
			return;
		byte[] data = new byte[n * 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, 0, n);
		write(data, 0, data.length);
	}

	/** Writes n frames of silence. */
	public void fill(short[] buffer, int n) {
		Arrays.fill(buffer, 0, n, (short) 0);
		write(buffer, n);
	}

	/** Writes little-endian 16-bit samples as they are. */
	public void write(byte[] data) {
		write(data, 0, data.length);
	}

	public synchronized void write(byte[] data, int offset, int n) {
		if (writer == null || n <= 0)
			return;
		try {
			writer.write(data, offset, n);
			// This counts frames of 2 bytes each.
			written += n / 2;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Ends the file: patches the RIFF and data sizes into the header. */
	public synchronized void closeWrite() {
		if (writer == null)
			return;
		try {
			writer.seek(0);
			writer.write(header(written));
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writer = null;
	}

	private byte[] header(int frameCount) {
		ByteBuffer h = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 plus the data bytes: 4410 frames give 8820 data bytes and a RIFF
		// size of 8856. The byte rate is rate * 2 for mono 16-bit.
		h.putInt(1179011410).putInt(36 + frameCount * 2).putInt(1163280727).putInt(544501094);
		h.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
		h.putShort((short) 2).putShort((short) 16).putInt(1635017060).putInt(frameCount * 2);
		return h.array();
	}
}
