/*
 * Holds the WAV writer that the other tests share, plus one start-up test. The test writes a
 * two-second 48 kHz square wave to Track3.wav before building the main activity. It then checks
 * the sample rate, the eight track rows, TrackBank's missing flags, scale and peaks, and the
 * envelope file written for the track.
 */
package com.brilarix;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Writes a 16-bit mono WAV with the canonical header; each sample is value. */
	static void writeWav(File file, int rate, short[] samples) throws Exception {
		// The header is 44 bytes, plus 2 bytes per sample. 36 + data bytes is the size of
		// everything after the first 8 bytes. The byte rate is rate * 2 and the block align is 2,
		// for one 16-bit channel.
		ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1179011410).putInt(36 + samples.length * 2).putInt(1163280727).putInt(544501094)
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).putInt(1635017060).putInt(samples.length * 2);
		for (short s : samples)
			b.putShort(s);
		// Creates the project or export folder if it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
	}

	@Test
	public void startShowsEightRowsAndAPresentTracksWaveform() throws Exception {
		File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
		short[] samples = new short[48000 * 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) (i % 480 < 240 ? 12000 : -8000);
		writeWav(new File(project, "Track3.wav"), 48000, samples);

		BrilarixActivity activity = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The rate comes from the present track, not from a default.
		assertEquals(48000, BrilarixActivity.sampleRate);
		for (int i = 0; i < 8; i++)
			assertEquals(i, BrilarixActivity.trackGuis[i].getTrackIndex());
		assertFalse(TrackBank.isMissing(2));
		assertTrue(TrackBank.isMissing(0));
		// 2000 for a two-second track, against the 1000 seen for one second in ImportShareTest.
		assertEquals(2000, TrackBank.getScale(2));
		// 2 s at 50 bins a second; each bin spans both levels of the square wave
		assertEquals(100, TrackBank.maxPeaks[2].length);
		assertEquals(12000, TrackBank.maxPeaks[2][10]);
		assertEquals(-8000, TrackBank.minPeaks[2][10]);
		assertTrue(new File(project, "Track3.env").exists());
		// the first missing track is the record target
		assertFalse(TrackBank.isAvailable(0));
		assertTrue(activity.findViewById(com.brilarix.full.R.id.text_field).isShown());
	}
}
