package com.brilarix;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlaybackState through the stand-in audio device. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	static ByteBuffer readWav(File file) throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsATrackIntoTheOutput() throws Exception {
		File out = new File("target/play-out.wav").getAbsoluteFile();
		System.setProperty("brilarix.audio.out", out.getPath());
		File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
		short[] samples = new short[44100];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) (i % 1000);
		MainScreenTest.writeWav(new File(project, "Track1.wav"), 44100, samples);
		Robolectric.buildActivity(BrilarixActivity.class).setup();
		Mixer.loadMasterState();
		assertEquals(0, BrilarixActivity.playbackState.startPlayback(false, 0, 0, new Handler(Looper.getMainLooper()),
				null, false, 0, 0, 0, false, true, false, 0));
		for (int i = 0; i < 100 && !PlaybackState.flushed; i++)
			run(50);
		PlaybackState.advanceState();
		System.clearProperty("brilarix.audio.out");
		ByteBuffer b = readWav(out);
		// after the 100 ms fade-in, the output is the track
		for (int i = 4410; i < samples.length; i++)
			assertEquals("at " + i, samples[i], b.getShort(44 + i * 2));
	}

	@Test
	public void recordsTheInputIntoATrack() throws Exception {
		File in = new File("target/record-in.wav").getAbsoluteFile();
		short[] samples = new short[44100 * 6];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) (i % 20000);
		MainScreenTest.writeWav(in, 44100, samples);
		System.setProperty("brilarix.audio.in", in.getPath());
		Robolectric.buildActivity(BrilarixActivity.class).setup();
		assertEquals(0, BrilarixActivity.playbackState.startPlayback(true, 0, 0, new Handler(Looper.getMainLooper()),
				null, false, 0, 0, 0, false, true, false, 0));
		run(3000);
		PlaybackState.advanceState();
		System.clearProperty("brilarix.audio.in");
		ByteBuffer b = readWav(new File(BrilarixActivity.getWorkingDir() + "Track1.wav"));
		int frames = (b.limit() - 44) / 2;
		assertTrue(frames > 11025);
		// a stretch of the input, sample after sample
		for (int i = 1; i < frames; i++)
			assertEquals((b.getShort(44) + i) % 20000, b.getShort(44 + i * 2));
	}
}
