package com.brilarix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilarix.full.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
	static final int RATE = 44100;
	/**
	 * 33075, the click at 0.75 s.
	 */
	static final int IMPULSE = RATE * 3 / 4;

	File project;
	BrilarixActivity main;

	/**
	 * Track 1, 2 s: a DC of 4000 for 0.5 s, silence with one 16000 click at 0.75 s, then sines of
	 * 1000 at 100 Hz, 2250 Hz and 15 kHz, a third of a second each.
	 */
	@Before
	public void startWithATrack() throws Exception {
		project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
		short[] s = new short[RATE * 2];
		for (int i = 0; i < s.length; i++) {
			// 100 Hz from 1 s, 2250 Hz from 4/3 s, and 15 kHz from 5/3 s to the end at 2 s.
			int f = i < RATE * 4 / 3 ? 100 : i < RATE * 5 / 3 ? 2250 : 15000;
			s[i] = (short) (i < RATE / 2 ? 4000 : i == IMPULSE ? 16000 : i < RATE ? 0 : 1000 * Math.sin(2 * Math.PI * f * i / RATE));
		}
		MainScreenTest.writeWav(new File(project, "Track1.wav"), RATE, s);
		main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
	}

	/** Effects in the main menu, then the selector for the track. */
	Activity openSelector() {
		shadowOf(main).clickMenuItem(R.id.menu_effects);
		// Peeked, not taken, so apply() can take the same intent for receiveResult.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(0, intent.getIntExtra("track", -1));
		return Robolectric.buildActivity(EffectSelector.class, intent).setup().get();
	}

	/** Taps an effect's radio (or the delay box), then OK, and hands the result back to the main screen. */
	short[] apply(int choice) throws Exception {
		Activity selector = openSelector();
		selector.findViewById(choice).performClick();
		shadowOf(selector).clickMenuItem(R.id.ok_menu_ok);
		assertTrue(selector.isFinishing());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		return samples(new File(project, "Track1.wav"));
	}

	/** Lets the app run until done holds, at most millis. */
	static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// The main looper is idled every 20 ms of real time until done holds or the time runs out.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The file the stand-in audio device plays into, none yet. */
	static File deviceOutput(String name) {
		File played = new File("target/" + name).getAbsoluteFile();
		// Deleted first so a length or content check sees only this test's output.
		played.delete();
		// Read by the audio device; clearDevice removes it after each test.
		System.setProperty("brilarix.audio.out", played.getPath());
		return played;
	}

	@After
	public void clearDevice() {
		System.clearProperty("brilarix.audio.out");
	}

	static short[] samples(File wav) throws Exception {
		byte[] bytes = Files.readAllBytes(wav.toPath());
		short[] s = new short[(bytes.length - 44) / 2];
		// Skips a 44-byte header.
		ByteBuffer.wrap(bytes, 44, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	static double rms(short[] s, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += (double) s[i] * s[i];
		// to must exceed from; an empty range gives NaN.
		return Math.sqrt(sum / (to - from));
	}

	static int firstAbove(short[] s, int from, int to, int level) {
		for (int i = from; i < to; i++)
			if (s[i] >= level)
				return i;
		// -1 when no sample in [from, to) reaches level; only positive samples count.
		return -1;
	}

	@Test
	public void eachEffectAppliedRendersTheOriginalAndNoneRestoresIt() throws Exception {
		byte[] original = Files.readAllBytes(new File(project, "Track1.wav").toPath());

		// reverb: the click rings on while the input is silent, and 100 ms of tail are added
		short[] out = apply(R.id.radio_reverb);
		// 2 s plus 100 ms of tail: 88200 + 4410 = 92610 samples.
		assertEquals(RATE * 2 + RATE / 10, out.length);
		// From 50 to 200 ms after the click, where the input is silent.
		assertTrue(rms(out, IMPULSE + RATE / 20, IMPULSE + RATE / 5) > 50);
		assertEquals(2100, TrackBank.getScale(0));
		assertEquals(TrackBank.peakDb(0), TrackBank.readGain(0), 0.001f);
		// The original is kept under Original/ and each later effect is rendered from it, so the
		// click below is still exactly 16000.
		assertTrue(new File(project, "Original/Track1.wav").exists());

		// chorus: the click at full level, and a half-level copy 30 to 37.5 ms later
		out = apply(R.id.radio_chorus);
		assertEquals(16000, out[IMPULSE]);
		int copy = firstAbove(out, IMPULSE + 1, IMPULSE + RATE / 10, 7900);
		// 30 ms is 1323 samples, 37.5 ms is 1653.
		assertTrue(copy - IMPULSE >= RATE * 30 / 1000 && copy - IMPULSE <= RATE * 75 / 2000);

		// distortion of degree 20: x / 1560 up to 1, then 2 - 1/x, times 16782
		out = apply(R.id.radio_distortion);
		// At 0.25 s, the DC of 4000 gives 16782 × 1.61, about 27018.
		assertEquals(16782 * (2 - 1560.3 / 4000), out[RATE / 4], 30);
		// The click of 16000 gives 16782 × 1.9025, about 31927.
		assertEquals(16782 * (2 - 1560.3 / 16000), out[IMPULSE], 30);
		// Silence stays silence.
		assertEquals(0, out[IMPULSE + 1]);

		// flanger: the click at half level, and again at half level up to 2 ms later
		out = apply(R.id.radio_flanger);
		assertEquals(8000, out[IMPULSE]);
		copy = firstAbove(out, IMPULSE + 1, IMPULSE + RATE / 10, 7900);
		// 2 ms is 88 samples; up to 89 are allowed.
		assertTrue(copy > IMPULSE && copy - IMPULSE <= RATE * 2 / 1000 + 1);

		// tremolo at 6 Hz, modulation 25: the DC swings between 1 and 0.75 of its level
		out = apply(R.id.radio_tremolo);
		for (int k = 0; k < 3; k++) {
			// At 6 Hz a period is 1/6 s; 1/24 s and 1/8 s fall a quarter and three quarters into
			// it, where the gain is 1 and 0.75. Three periods fit in the 0.5 s of DC.
			assertEquals(4000, out[RATE / 24 + k * RATE / 6], 10);
			assertEquals(3000, out[RATE / 8 + k * RATE / 6], 10);
		}

		// walkie-talkie, 2000 to 2500 Hz: the band passes, the lows and highs are gone
		out = apply(R.id.radio_walkie_talkie);
		// The 2250 Hz part, skipping its first 100 ms.
		double band = rms(out, RATE * 4 / 3 + RATE / 10, RATE * 5 / 3);
		assertTrue(band > 500);
		// The 100 Hz part must fall under 1% of the band.
		assertTrue(rms(out, RATE + RATE / 10, RATE * 4 / 3) < band / 100);
		// The 15 kHz part must fall under 10%.
		assertTrue(rms(out, RATE * 5 / 3 + RATE / 10, RATE * 2) < band / 10);

		apply(R.id.radio_no_effect);
		// No effect restores the file byte for byte.
		assertArrayEquals(original, Files.readAllBytes(new File(project, "Track1.wav").toPath()));
		assertEquals(2000, TrackBank.getScale(0));
	}

	@Test
	public void loudInputIsClippedNotWrappedAround() throws Exception {
		// a 2250 Hz sine near full scale
		short[] loud = new short[RATE];
		for (int i = 0; i < loud.length; i++)
			loud[i] = (short) (30000 * Math.sin(2 * Math.PI * 2250 * i / RATE));
		MainScreenTest.writeWav(new File(project, "Track1.wav"), RATE, loud);
		// Built again so the main screen reads the rewritten track.
		main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		// a sample that wraps jumps by about 65536; the sine itself moves at most 10500 a sample
		for (int effect : new int[] {R.id.radio_reverb, R.id.radio_chorus}) {
			short[] out = apply(effect);
			for (int i = 1; i < out.length; i++)
				assertTrue(effect + " at " + i, Math.abs(out[i] - out[i - 1]) < 20000);
		}
	}

	/** A clockwise quarter turn (three 30-degree steps) dragged on the knob through the screen. */
	static void turn(Activity screen, View knob) {
		int[] at = new int[2];
		knob.getLocationOnScreen(at);
		// Touches go to the screen in screen coordinates, on a circle a third of the knob's width
		// from its centre.
		float cx = at[0] + knob.getWidth() / 2f, cy = at[1] + knob.getHeight() / 2f, r = knob.getWidth() / 3f;
		long t = SystemClock.uptimeMillis();
		// Starts at 0°, right of the centre; y grows downward, so rising angles turn clockwise.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
		for (int deg = 10; deg <= 90; deg += 10)
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + deg, MotionEvent.ACTION_MOVE,
					cx + r * (float) Math.cos(Math.toRadians(deg)), cy + r * (float) Math.sin(Math.toRadians(deg)), 0));
	}

	@Test
	public void backAfterAChangeAsksAndYesKeepsTheOldSettings() throws Exception {
		Activity selector = openSelector();
		File fx = new File(project, "Track1.fx");
		String saved = new String(Files.readAllBytes(fx.toPath()));
		// The frequency is stored ×10: 60 is 6.0 Hz.
		assertTrue(saved.contains("[TremoloFrequencyInHzx10]\n60\n"));

		selector.findViewById(R.id.settings_tremolo).performClick();
		Intent intent = shadowOf(selector).getNextStartedActivity();
		assertEquals(Effects.TYPE_TREMOLO, intent.getIntExtra("type", 0));
		Activity tremolo = Robolectric.buildActivity(Effects.class, intent).setup().get();
		turn(tremolo, tremolo.findViewById(R.id.tremolo_knob_frequency));
		// The quarter turn adds 0.3 Hz, 0.1 for each 30° step.
		assertEquals("6.3", ((TextView) tremolo.findViewById(R.id.tremolo_display_frequency)).getText().toString());
		// Back on the effect screen finishes without asking.
		tremolo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tremolo.isFinishing());

		selector.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After a change, back on the selector asks instead of closing.
		assertTrue(!selector.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(selector.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
		// Yes leaves the saved settings, and the static frequency, as they were.
		assertEquals(saved, new String(Files.readAllBytes(fx.toPath())));
		assertEquals(60, Effects.tremoloFrequency);
	}

	@Test
	public void tremoloPreviewPlaysTheOriginalWithTheKnobsSettingsThroughTheDevice() throws Exception {
		File played = deviceOutput("preview-out.wav");
		Activity selector = openSelector();
		selector.findViewById(R.id.settings_tremolo).performClick();
		Activity tremolo = Robolectric.buildActivity(Effects.class, shadowOf(selector).getNextStartedActivity()).setup().get();
		// Three steps raise the modulation from 25 to 28.
		turn(tremolo, tremolo.findViewById(R.id.tremolo_knob_modulation));
		View play = tremolo.findViewById(R.id.mini_player_button_play_pause);
		play.performClick();
		// RATE bytes of 16-bit samples are the RATE / 2 read below.
		runUntil(() -> played.length() >= 44 + RATE, 10000);
		play.performClick();
		// Pauses, then waits until the playback state is back to 0.
		runUntil(() -> PlaybackState.getState() == 0, 5000);

		// the DC of Original/Track1.wav after the 100 ms fade-in, swinging at modulation 28
		short[] out = samples(played);
		short min = Short.MAX_VALUE, max = 0;
		// From 1/8 s, after the fade-in, to the end of the DC at 0.5 s.
		for (int i = RATE / 8; i < RATE / 2; i++) {
			min = (short) Math.min(min, out[i]);
			max = (short) Math.max(max, out[i]);
		}
		assertEquals(4000, max, 10);
		// Modulation 28 swings down to 1 − 0.28 = 0.72, which is 2880.
		assertEquals(4000 * 0.72, min, 10);
	}

	@Test
	public void theDelayBoxIsHeardAsEchoesInPlay() throws Exception {
		File played = deviceOutput("delay-out.wav");
		byte[] track = Files.readAllBytes(new File(project, "Track1.wav").toPath());
		apply(R.id.checkbox_delay);
		// The delay box leaves the file untouched; the echoes come only in play.
		assertArrayEquals(track, Files.readAllBytes(new File(project, "Track1.wav").toPath()));
		shadowOf(main).clickMenuItem(R.id.menu_play);
		runUntil(() -> PlaybackState.getState() == 0, 10000);

		// left channel: the click, then every 100 ms an echo of half the one before
		short[] out = samples(played);
		// Output is interleaved stereo with left at even indices; the step from the sample before
		// isolates the click from what lies under it.
		int click = out[2 * IMPULSE] - out[2 * IMPULSE - 2];
		assertTrue(click > 10000);
		// Each echo comes 4410 samples later at half the step, within 3.
		assertEquals(click / 2, out[2 * (IMPULSE + RATE / 10)] - out[2 * (IMPULSE + RATE / 10) - 2], 3);
		assertEquals(click / 4, out[2 * (IMPULSE + RATE / 5)] - out[2 * (IMPULSE + RATE / 5) - 2], 3);
	}
}
