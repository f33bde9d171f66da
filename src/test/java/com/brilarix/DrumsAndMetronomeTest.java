/*
 * Robolectric tests that open the drum-pattern and metronome screens from the main screen's menu,
 * drive them with synthetic taps, tab clicks and dialog buttons, and then check the PCM written
 * into a track. open stores the main screen and the request intent, and returnResult needs both to
 * hand the finished screen's result back, so every test calls open before returnResult. Each input
 * helper idles the main looper afterwards so posted handlers run before the next step. assertHits
 * and peak check samples read back through TrackEnvelope against the expected hit times.
 */
package com.brilarix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TabHost;

import com.brilarix.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Drums and Metronome screens, opened from the main screen's menu, and the track they make. */
@RunWith(RobolectricTestRunner.class)
public class DrumsAndMetronomeTest {
	/**
	 * Set by open and read by returnResult, which delivers the result for this same request to
	 * this same main screen.
	 */
	BrilarixActivity main;
	Intent request;

	/** Starts the program and opens a screen from its menu, as Android would. */
	<T extends Activity> T open(Class<T> screen, int menuItem) {
		main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		shadowOf(main).clickMenuItem(menuItem);
		// Consumes the recorded start so the intent can later be matched by receiveResult.
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		// Fails at once if the menu item started a different screen class.
		assertEquals(screen.getName(), request.getComponent().getClassName());
		// The screen is built from the request intent so it sees the same extras the main screen
		// sent.
		return Robolectric.buildActivity(screen, request).setup().get();
	}

	/** Runs the app until the screen has finished, then hands its result to the main screen. */
	void returnResult(Activity screen) throws InterruptedException {
		// Up to 1500 rounds of 20 ms, about 30 s, before the assertion below gives up.
		for (int i = 0; i < 1500 && !screen.isFinishing(); i++)
			run(20);
		assertTrue(screen.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static void run(long millis) throws InterruptedException {
		// Advances the paused main looper's clock so its delayed messages run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The real sleep lets work on other threads progress too, which idling the looper alone
		// does not do.
		Thread.sleep(millis);
	}

	static void tap(View view, float x, float y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event is stamped 50 ms after the down at the same point; then a second of looper
		// time lets the tap's handlers run.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void showTab(Activity drums, int tab) {
		((TabHost) drums.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
		// Idling lets the tab-change handling run before the test reads the new tab.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a step of an instrument's row in the shown pattern. */
	static void tapCell(Activity drums, int step, int row) throws InterruptedException {
		DrumsComposerView composer = drums.findViewById(R.id.DrumsComposerView);
		// Cells are 30 dp wide, converted to pixels; at density 1, step 4 is tapped at x = 4.5 ×
		// 30 = 135.
		float cell = 30 * drums.getResources().getDisplayMetrics().density;
		// The y skips the title line and aims at the middle of the row's line.
		tap(composer, (step + 0.5f) * cell, composer.getTitlelineHeight() + (row + 0.5f) * composer.getLineHeight());
	}

	/** Taps a sequencer row (its last row adds an entry), sets the dialog and presses a button. */
	static void arrange(Activity drums, boolean add, int pattern, int repeat, int button) throws InterruptedException {
		SequencerView sequencer = drums.findViewById(R.id.SequencerView);
		// y = 100000 lies below every row, so it lands on the last row and adds an entry; y = 1
		// opens the first entry.
		tap(sequencer, 10, add ? 100000 : 1);
		// The dialog the tap just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.drums_seq_pattern)).setValue(pattern);
		((NumberPicker) dialog.findViewById(R.id.drums_seq_repeat)).setValue(repeat);
		((AlertDialog) dialog).getButton(button).performClick();
		// Runs whatever the button posted before the caller checks the sequencer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asserts hits start at these times (quiet just before, loud within 10 ms) and nothing else sounds. */
	static void assertHits(short[] audio, int rate, double... seconds) {
		// Marks samples explained by a listed hit; whatever stays unmarked must be quiet.
		boolean[] covered = new boolean[audio.length];
		for (double t : seconds) {
			// Sample index of the hit; every t needs at least rate / 50 samples before it, since
			// copyOfRange throws on a negative start.
			int start = (int) (t * rate);
			// The window from 20 ms to 2 ms before the hit must stay under 300.
			assertTrue("quiet before " + t + " s", peak(Arrays.copyOfRange(audio, start - rate / 50, start - rate / 500)) < 300);
			// Within the first 10 ms the hit must pass 2000.
			assertTrue("hit at " + t + " s", peak(Arrays.copyOfRange(audio, start, start + rate / 100)) > 2000);
			// Each hit explains 2 ms before it through 600 ms after, clamped to the array's end.
			Arrays.fill(covered, start - rate / 500, Math.min(audio.length, start + rate * 6 / 10), true);
		}
		// Any unexplained sample at 300 or more fails, with its time in seconds.
		for (int i = 0; i < audio.length; i++)
			if (!covered[i] && Math.abs(audio[i]) >= 300)
				fail("sound at " + (double) i / rate + " s");
	}

	/**
	 * Largest absolute sample; 0 for an empty array, and -32768 counts as 32768 because abs works
	 * on int here.
	 */
	static int peak(short[] audio) {
		int peak = 0;
		for (short s : audio)
			peak = Math.max(peak, Math.abs(s));
		return peak;
	}

	/**
	 * Reads a whole track from its start; getScale is taken as milliseconds, so 9000 gives 9 ×
	 * sampleRate samples.
	 */
	static short[] readTrack(int track) {
		TrackEnvelope envelope = new TrackEnvelope(track, false);
		// Multiplying before dividing by 1000 keeps rates that aren't whole kilohertz exact.
		short[] audio = new short[TrackBank.getScale(track) * BrilarixActivity.sampleRate / 1000];
		// Positions at sample 0 before the single read fills the array.
		envelope.seek(0);
		envelope.read(audio);
		envelope.close();
		return audio;
	}

	@Test
	public void patternArrangedTwiceIsGeneratedIntoTheSelectedTrack() throws Exception {
		Drums drums = open(Drums.class, R.id.menu_drums);
		// A first entry playing pattern 1 once.
		arrange(drums, true, 1, 1, DialogInterface.BUTTON_POSITIVE);
		showTab(drums, 1);
		// Step 0 sounds at the 1 s start delay, and step 4 four steps of 0.125 s later, at 1.5 s.
		tapCell(drums, 0, 0);
		tapCell(drums, 4, 8);
		// a step of four hits played and taken out again leaves the level as it was
		for (int row = 1; row <= 4; row++)
			tapCell(drums, 2, row);
		// Played while step 2 holds four hits, which the taps below remove again.
		click(drums, R.id.drums_button_play);
		for (int row = 1; row <= 4; row++)
			tapCell(drums, 2, row);
		showTab(drums, 0);
		// the entry outlived its tab; change its repeat count to 2
		assertEquals(1, ((SequencerView) drums.findViewById(R.id.SequencerView)).getPattern().size());
		// Taps the existing first entry rather than adding one, and confirms a repeat of 2.
		arrange(drums, false, 1, 2, DialogInterface.BUTTON_POSITIVE);
		click(drums, R.id.drums_button_generate);
		returnResult(drums);

		// The selected track 0 now holds audio.
		assertFalse(TrackBank.isMissing(0));
		assertFalse(TrackBank.isAvailable(1));
		// 1 s start delay, 2 bars of 4 beats of 4 steps at 120 BPM: a step is 0.125 s, a pattern 4 s
		assertEquals(9000, TrackBank.getScale(0), 1);
		// Hits at 1.0 and 1.5 s, then again one 4 s pattern later at 5.0 and 5.5 s; step 2 stays
		// silent.
		assertHits(readTrack(0), BrilarixActivity.sampleRate, 1.0, 1.5, 5.0, 5.5);
		// the gain follows this arrangement's busiest step, one hit: the bass at 23564, not a quarter
		assertTrue(peak(Arrays.copyOfRange(readTrack(0), BrilarixActivity.sampleRate, BrilarixActivity.sampleRate * 3 / 2)) > 20000);
	}

	@Test
	public void playPreviewsThePattern() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte written to an AudioTrack during the preview.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		Drums drums = open(Drums.class, R.id.menu_drums);
		showTab(drums, 3);
		tapCell(drums, 2, 1);
		click(drums, R.id.drums_button_play);
		File sample = new File(BrilarixActivity.getDataPath() + "Sample.wav");
		// Waits until audio has been written and Sample.wav no longer exists, or about 30 s.
		for (int i = 0; i < 1500 && (played.size() == 0 || sample.exists()); i++)
			run(20);

		short[] audio = new short[played.size() / 2];
		// The written data is read as 16-bit little-endian samples.
		ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audio);
		// 0.3 s lead-in and one pattern of 32 steps of 0.125 s
		assertEquals(4.3, (double) audio.length / BrilarixActivity.sampleRate, 0.001);
		// Step 2 starts 2 × 0.125 s after the 0.3 s lead-in, at 0.55 s.
		assertHits(audio, BrilarixActivity.sampleRate, 0.3 + 2 * 0.125);
	}

	@Test
	public void emptyPatternEmptyTimelineAndBadTempoAreRefused() throws Exception {
		Drums drums = open(Drums.class, R.id.menu_drums);
		// With no entries in the timeline, generating only shows a toast.
		click(drums, R.id.drums_button_generate);
		assertEquals(drums.getString(R.string.drums_timeline_empty), ShadowToast.getTextOfLatestToast());

		arrange(drums, true, 1, 1, DialogInterface.BUTTON_POSITIVE);
		((EditText) drums.findViewById(R.id.drums_edit_tempo)).setText("301");
		// A tempo of 301 is refused with a toast, and the screen stays open.
		click(drums, R.id.drums_button_generate);
		assertEquals(drums.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertFalse(drums.isFinishing());

		showTab(drums, 1);
		// Pattern 1 has no hits, so play is refused.
		click(drums, R.id.drums_button_play);
		assertEquals(drums.getString(R.string.drums_empty), ShadowToast.getTextOfLatestToast());

		// a pattern played with a hit and then cleared is empty again
		tapCell(drums, 0, 0);
		click(drums, R.id.drums_button_play);
		// Clearing old toasts means the assertion below can only see a toast from the final play.
		ShadowToast.reset();
		click(drums, R.id.drums_button_clear);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the confirmed clear before playing again.
		shadowOf(Looper.getMainLooper()).idle();
		click(drums, R.id.drums_button_play);
		assertEquals(drums.getString(R.string.drums_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void patternsArrangementAndTempoSurviveARestart() throws Exception {
		Drums drums = open(Drums.class, R.id.menu_drums);
		setText(drums, R.id.drums_edit_tempo, "60");
		// Entries (3,2), (2,1) and (8,4); the neutral button below removes the first one.
		arrange(drums, true, 3, 2, DialogInterface.BUTTON_POSITIVE);
		arrange(drums, true, 2, 1, DialogInterface.BUTTON_POSITIVE);
		arrange(drums, true, 8, 4, DialogInterface.BUTTON_POSITIVE);
		arrange(drums, false, 1, 1, DialogInterface.BUTTON_NEUTRAL);
		// Tab 2 shows the second pattern, read back below as pattern index 1.
		showTab(drums, 2);
		tapCell(drums, 7, 3);
		showTab(drums, 0);
		// Closing asks for confirmation; the positive button lets the screen finish.
		click(drums, R.id.drums_button_close);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drums.isFinishing());

		// A fresh Drums screen, so what follows is loaded back from storage.
		drums = open(Drums.class, R.id.menu_drums);
		SequencerView sequencer = drums.findViewById(R.id.SequencerView);
		// The remaining entries (2,1) and (8,4); getPattern reports each pattern number one lower,
		// hence 1 and 7.
		assertEquals(Arrays.asList(1, 7), sequencer.getPattern());
		assertEquals(Arrays.asList(1, 4), sequencer.getRepeat());
		assertEquals("60", ((EditText) drums.findViewById(R.id.drums_edit_tempo)).getText().toString());
		// The step-7 tap reads back as velocity 1000 at step argument 6, while 7 stays 0.
		assertEquals(0, drums.getCellVelocity(1, 7, 3));
		assertEquals(1000, drums.getCellVelocity(1, 6, 3));
	}

	static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the Metronome with 4 bars of 4 at 120 BPM after a 2 s start delay, and taps OK. */
	Metronome metronomeOk() {
		Metronome metronome = open(Metronome.class, R.id.menu_metronome);
		setText(metronome, R.id.metro_edit_tempo, "120");
		setText(metronome, R.id.metro_edit_start_delay, "2");
		setText(metronome, R.id.metro_edit_beats_per_bar, "4");
		setText(metronome, R.id.metro_edit_num_bars, "4");
		((CheckBox) metronome.findViewById(R.id.metro_accent_first_beat)).setChecked(true);
		// OK validates the fields and, if they pass, finishes with a result for returnResult.
		shadowOf(metronome).clickMenuItem(R.id.ok_menu_ok);
		return metronome;
	}

	@Test
	public void metronomeClicksLandInTheSelectedTrack() throws Exception {
		returnResult(metronomeOk());

		int rate = BrilarixActivity.sampleRate;
		short[] audio = readTrack(0);
		// 2 s delay plus 4 bars × 4 beats × 0.5 s makes 10 s, or 10000.
		assertEquals(10000, TrackBank.getScale(0), 1);
		double[] clicks = new double[16];
		for (int k = 0; k < 16; k++)
			clicks[k] = 2 + 0.5 * k;
		assertHits(audio, rate, clicks);
		// the high click at half scale starts each bar, the low one at a third plays the other beats
		for (int k = 0; k < 16; k++) {
			int start = (int) (clicks[k] * rate);
			// k = 4 is the click at 4.0 s, the start of the second bar, so it needs the higher
			// peak.
			assertEquals(k % 4 == 0 ? 16383 : 10813, peak(Arrays.copyOfRange(audio, start, start + rate / 50)), 300);
		}
	}

	@Test
	public void metronomeRefusesAnOutOfRangeField() throws Exception {
		Metronome metronome = open(Metronome.class, R.id.menu_metronome);
		// 17 beats per bar is outside the accepted range.
		setText(metronome, R.id.metro_edit_beats_per_bar, "17");
		shadowOf(metronome).clickMenuItem(R.id.ok_menu_ok);
		assertEquals(metronome.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertFalse(metronome.isFinishing());
	}

	@Test
	public void noFreeTrackRefusesTheTrack() throws Exception {
		File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
		for (int i = 1; i <= 8; i++)
			MainScreenTest.writeWav(new File(project, "Track" + i + ".wav"), 48000, new short[4800]);
		returnResult(metronomeOk());

		assertEquals(main.getString(R.string.no_free_track), ShadowToast.getTextOfLatestToast());
		// No track was overwritten: each still spans 100.
		for (int i = 0; i < 8; i++)
			assertEquals(100, TrackBank.getScale(i));
	}
}
