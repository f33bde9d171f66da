package com.brilarix;

import android.os.Looper;

import com.brilarix.full.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's Record, Play, Loop, Monitor and Stop, through the stand-in audio device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {
	/**
	 * The app reads and writes its track files in this folder.
	 */
	private final File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
	private final File in = new File("target/audio-in.wav").getAbsoluteFile();
	private final File out = new File("target/audio-out.wav").getAbsoluteFile();
	private BrilarixActivity activity;

	@After
	public void clearDevice() {
		System.clearProperty("brilarix.audio.in");
		System.clearProperty("brilarix.audio.out");
	}

	/** 1, 2, ... period, 1, 2, ... */
	private static short[] pattern(int length, int period) {
		short[] samples = new short[length];
		for (int i = 0; i < length; i++)
			samples[i] = (short) (i % period + 1);
		return samples;
	}

	/** A short silent track 8 at 44.1 kHz makes that the app's rate whatever tests ran before. */
	private void silentTrack8() throws Exception {
		MainScreenTest.writeWav(new File(project, "Track8.wav"), 44100, new short[4410]);
	}

	private void start() {
		// These must be set before the activity is built, because the audio device reads them at
		// start.
		System.setProperty("brilarix.audio.in", in.getPath());
		System.setProperty("brilarix.audio.out", out.getPath());
		activity = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
	}

	/** Taps a toolbar item, then lets the app run for millis. */
	private void tap(int id, long millis) throws InterruptedException {
		shadowOf(activity).clickMenuItem(id);
		runUntil(() -> false, millis);
	}

	/** Lets the app run until done holds, at most millis. */
	private static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// This polls every 20 ms, running the main looper's pending work each time.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records a take until the rows have scrolled a second past where they stood, then stops. */
	private void recordATake() throws InterruptedException {
		int from = BrilarixActivity.trackGuis[0].getCenterIndex();
		tap(R.id.menu_record, 0);
		// There are 50 envelope bins per second, so 50 more in the centre index means one second.
		runUntil(() -> BrilarixActivity.trackGuis[0].getCenterIndex() >= from + 50, 10000);
		tap(R.id.menu_stop, 0);
	}

	private static ByteBuffer samples(File wav) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// This skips the 44-byte WAV header.
		b.position(44);
		return b.slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Where the take starts in the input, after checking that past the silence up to the position it
	 * was recorded at, the take is the input sample after sample.
	 */
	private int offsetInInput(int track, int period) throws Exception {
		ByteBuffer take = samples(new File(project, "Track" + track + ".wav"));
		int start = 0;
		// Leading zeros are the silence written before the take.
		while (take.getShort(start * 2) == 0)
			start++;
		// The take must hold more than a quarter second of input at 44.1 kHz.
		assertTrue(take.limit() / 2 - start > 11025);
		for (int i = start; i < take.limit() / 2; i++)
			assertEquals((take.getShort(start * 2) + i - start - 1) % period + 1, take.getShort(i * 2));
		// Input sample k has the value k + 1 (below the period), so the difference of two returned
		// values is the difference of their offsets in the input.
		return take.getShort(start * 2);
	}

	@Test
	public void recordWritesTheInputShiftedByTheLatencyIntoTheSelectedTrack() throws Exception {
		MainScreenTest.writeWav(in, 44100, pattern(44100 * 8, 30000));
		silentTrack8();
		start();
		recordATake();
		BrilarixActivity.setLatency(100);
		recordATake();

		assertEquals(0, PlaybackState.getState());
		assertFalse(TrackBank.isMissing(0));
		assertFalse(TrackBank.isMissing(1));
		assertTrue(TrackBank.maxPeaks[0][0] > 0);
		// 100 ms more latency starts the take 4410 samples later in the input
		assertEquals(4410, offsetInInput(2, 30000) - offsetInInput(1, 30000));
	}

	@Test
	public void playMixesAllTracksIntoTheOutputAndStopsWhenDrained() throws Exception {
		short[] first = pattern(44100, 1000), second = pattern(22050, 300);
		// loud enough that the two add up past the 16-bit range, which the mix clips
		for (int i = 0; i < first.length; i++)
			first[i] *= 30;
		for (int i = 0; i < second.length; i++)
			second[i] *= 100;
		MainScreenTest.writeWav(new File(project, "Track1.wav"), 44100, first);
		MainScreenTest.writeWav(new File(project, "Track2.wav"), 44100, second);
		start();
		tap(R.id.menu_play, 0);
		runUntil(() -> PlaybackState.getState() == 0, 10000);

		assertEquals(0, PlaybackState.getState());
		// stereo, both tracks panned to the centre
		float gain = (float) Math.cos(Math.PI / 4);
		ByteBuffer played = samples(out);
		// The first 4410 frames, a tenth of a second, are not checked.
		for (int i = 4410; i < first.length; i++) {
			// Both tracks get the centre gain of about 0.707, and the sum is clipped at 32767.
			int mix = Math.min(32767, (int) (first[i] * gain + (i < second.length ? second[i] * gain : 0)));
			// Output frames are stereo, 4 bytes each: left first, then right.
			assertEquals("at " + i, mix, played.getShort(i * 4), 1);
			assertEquals(mix, played.getShort(i * 4 + 2), 1);
		}
		// the rows scrolled together to the end of the song
		assertEquals(50, BrilarixActivity.trackGuis[0].getCenterIndex(), 5);
		assertEquals(BrilarixActivity.trackGuis[0].getCenterIndex(), BrilarixActivity.trackGuis[7].getCenterIndex());
	}

	@Test
	public void loopPlaysTheMarkedRegionAgainUntilStopped() throws Exception {
		// the track ends at 0.75 s, inside the region, so each pass ends in silence
		short[] track = pattern(33075, 1000);
		MainScreenTest.writeWav(new File(project, "Track1.wav"), 44100, track);
		Files.write(new File(project, "Markers.ini").toPath(), "0.5\n1.0\n".getBytes());
		start();
		tap(R.id.menu_loop, 0);
		// The test waits until more than 50000 frames have been played.
		runUntil(() -> out.length() > 44 + 50000 * 4, 10000);
		tap(R.id.menu_stop, 300);

		assertEquals(0, PlaybackState.getState());
		ByteBuffer played = samples(out);
		int length = played.limit() / 4;
		assertTrue(length > 44100);
		float gain = (float) Math.cos(Math.PI / 4);
		for (int i = 4410, t; i < length; i++)
			assertEquals(i + " of " + length, (t = 22050 + i % 22050) < track.length ? (int) (track[t] * gain) : 0, played.getShort(i * 4), 1);
		// Stop ended it: the output grows no more
		Thread.sleep(300);
		assertEquals(length * 4, samples(out).limit());
	}

	@Test
	public void monitorMovesTheLevelMeterUntilStopped() throws Exception {
		short[] loud = new short[44100 * 4];
		for (int i = 0; i < loud.length; i++)
			loud[i] = (short) (i % 100 < 50 ? 16384 : -16384);
		MainScreenTest.writeWav(in, 44100, loud);
		silentTrack8();
		start();
		LevelIndicator meter = activity.findViewById(R.id.level_indicator);
		tap(R.id.menu_monitor, 0);
		runUntil(() -> meter.getLevelLinear() > 0, 10000);

		assertEquals(0.5f, meter.getLevelLinear(), 0.01f);
		tap(R.id.menu_stop, 0);
		assertEquals(0, PlaybackState.getState());
	}

	@Test
	public void recordWithAllTracksFullAndPlayWithNoTrackAreRefused() throws Exception {
		start();
		tap(R.id.menu_play, 0);
		assertEquals(activity.getString(R.string.no_playable_track), ShadowToast.getTextOfLatestToast());

		// All eight tracks are filled, so no track is free to record into.
		for (int i = 1; i <= 8; i++)
			MainScreenTest.writeWav(new File(project, "Track" + i + ".wav"), 44100, pattern(4410, 100));
		// The activity is built again so that it loads the new track files.
		start();
		tap(R.id.menu_record, 0);
		assertEquals(activity.getString(R.string.no_free_track), ShadowToast.getTextOfLatestToast());
		assertEquals(0, PlaybackState.getState());
	}
}
