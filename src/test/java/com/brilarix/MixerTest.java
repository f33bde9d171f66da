/*
 * Tests the Mixer, opened from a started main screen whose Track1.wav holds one second at a
 * constant 10000. It checks how level, pan, master, mute, back and preference changes reach the
 * project files, TrackBank and playback. openMixer builds main only once per test and reuses it,
 * and returnToMain forwards the Mixer's result, which Robolectric does not do by itself. play
 * renders playback into a WAV file named by a system property and waits for PlaybackState to reach
 * 0.
 */
package com.brilarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brilarix.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {
	File project;
	BrilarixActivity main;

	/** Starts the app with Track1.wav holding 1 s of 10000, and opens the Mixer from its menu. */
	Mixer openMixer() throws Exception {
		// Main is built only on the first call. So reopening the Mixer in the same test returns to
		// the same main screen and project.
		if (main == null) {
			project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
			short[] samples = new short[48000];
			Arrays.fill(samples, (short) 10000);
			MainScreenTest.writeWav(new File(project, "Track1.wav"), 48000, samples);
			main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		}
		shadowOf(main).clickMenuItem(R.id.menu_mixer);
		// The Mixer is built from the intent the menu started for a result.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Mixer mixer = Robolectric.buildActivity(Mixer.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return mixer;
	}

	/** Hands the Mixer's result back to the main screen, as the system does when it finishes. */
	void returnToMain(Mixer mixer) {
		ShadowActivity shadow = shadowOf(mixer);
		assertTrue(mixer.isFinishing());
		// The request is matched by an intent naming Mixer, like the one the menu started.
		shadowOf(main).receiveResult(new Intent(main, Mixer.class), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Taps a button of the dialog on show. */
	static void tap(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void levelPanAndMasterSavedInTheMixerAreInTheFilesAndHeardInPlay() throws Exception {
		Mixer mixer = openMixer();
		// Closes the dialog shown when the Mixer opens, which is the performance tip in the last
		// test.
		tap(AlertDialog.BUTTON_POSITIVE);
		// -6.0 dB on track 1, 30 % right, master -3.0 dB
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_level1)).setProgress(140);
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_pan1)).setProgress(13);
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_master)).setProgress(34);
		shadowOf(mixer).clickMenuItem(R.id.mixer_menu_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(mixer).getResultCode());
		returnToMain(mixer);

		// Levels are stored in tenths of a dB and pan in percent, so -6.0 dB is "-60" and 30 %
		// right is "30".
		assertEquals("-60", BrilarixActivity.readLines(new File(project, "Track1.lev"))[0]);
		assertEquals("30", BrilarixActivity.readLines(new File(project, "Panorama.ini"))[0]);
		assertEquals("-30", BrilarixActivity.readLines(new File(project, "Mixer.ini"))[1]);
		// the track now holds the level; the Original keeps the take
		assertEquals(5012, sample(new File(project, "Track1.wav"), 100));
		assertEquals(10000, sample(new File(project, "Original/Track1.wav"), 100));
		assertEquals(5012, TrackBank.maxPeaks[0][10]);

		File out = play();
		// stereo: the pan's gains (30 % right) and the master's
		double radians = 130 / 200.0 * Math.PI / 2;
		// The master of -30 tenths of a dB is 10^(-0.15), about 0.708.
		float master = (float) Math.pow(10, -30 / 200.0);
		// sample reads by sample index, so 20000 and 20001 are the left and right of stereo frame
		// 10000. That is about 1853 on the left and 3025 on the right, within 1.
		assertEquals((int) (5012 * (float) Math.cos(radians) * master), sample(out, 20000), 1);
		assertEquals((int) (5012 * (float) Math.sin(radians) * master), sample(out, 20001), 1);
	}

	/** Taps Play on the main screen and lets the song play to its end; returns what the device played. */
	File play() throws Exception {
		File out = new File("target/mixer-out.wav").getAbsoluteFile();
		// The property is cleared in finally, even if playback throws, so it does not carry into
		// other tests in the same JVM.
		System.setProperty("brilarix.audio.out", out.getPath());
		try {
			shadowOf(main).clickMenuItem(R.id.menu_play);
			// Waits at most 500 * 20 ms = 10 s of real time for PlaybackState 0. It idles the
			// looper each round so main-thread work queued during playback runs.
			for (int i = 0; i < 500 && PlaybackState.getState() != 0; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			System.clearProperty("brilarix.audio.out");
		}
		return out;
	}

	@Test
	public void stereoMixerSwitchedOffInPreferencesPlaysMonoWithoutThePan() throws Exception {
		Mixer mixer = openMixer();
		tap(AlertDialog.BUTTON_POSITIVE);
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_pan1)).setProgress(0);
		shadowOf(mixer).clickMenuItem(R.id.mixer_menu_ok);
		returnToMain(mixer);
		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		Preferences preferences = Robolectric.buildActivity(Preferences.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		clickPreference(preferences, "mixer_stereo");
		preferences.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		File out = play();
		try (RandomAccessFile file = new RandomAccessFile(out, "r")) {
			// Byte 22 of the canonical header is the channel count, and it must be 1 after the
			// stereo mixer is switched off.
			file.seek(22);
			assertEquals(1, Short.reverseBytes(file.readShort()));
		}
		// Sample index 20000 is the plain 10000 of the track. The level and master were not
		// changed, and the pan does not apply.
		assertEquals(10000, sample(out, 20000));
	}

	short sample(File wav, int frame) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
			// Skips the 44-byte header, at 2 bytes per sample. RandomAccessFile reads big-endian,
			// so the bytes are reversed for the WAV's little-endian samples.
			file.seek(44 + frame * 2);
			return Short.reverseBytes(file.readShort());
		}
	}

	@Test
	public void muteInTheMixerShowsOnTheMainRows() throws Exception {
		Mixer mixer = openMixer();
		CheckBox mute = mixer.findViewById(R.id.mixer_checkbox_mute1);
		mute.performClick();
		// Mute takes effect at once, without the OK menu item. The muted file lists index 0.
		assertTrue(TrackBank.isMuted(0));
		assertEquals("0", BrilarixActivity.readLines(new File(project, "muted"))[0]);
		// a missing track cannot be muted
		assertFalse(mixer.findViewById(R.id.mixer_checkbox_mute2).isEnabled());
	}

	@Test
	public void backAfterAChangeAsksAndYesDiscards() throws Exception {
		Mixer mixer = openMixer();
		tap(AlertDialog.BUTTON_POSITIVE);
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_master)).setProgress(20);
		// Back after a change asks before leaving, so the Mixer is not yet finishing. The positive
		// button discards the change.
		mixer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(mixer.isFinishing());
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mixer).getResultCode());
		returnToMain(mixer);
		assertFalse(new File(project, "Mixer.ini").exists());
		// the discarded master no longer plays
		assertEquals(1.0f, Mixer.getMasterGain(), 0.0f);
	}

	@Test
	public void showMessagesAgainInPreferencesBringsBackThePerformanceTip() throws Exception {
		Mixer mixer = openMixer();
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ticks the first CheckBox in the tip dialog's views before closing it, which turns the
		// tip off.
		checkBoxIn(tip.getWindow().getDecorView()).performClick();
		tap(AlertDialog.BUTTON_POSITIVE);
		assertFalse(BrilarixActivity.shouldShowPerformanceTip());

		shadowOf(mixer).clickMenuItem(R.id.mixer_menu_preferences);
		Preferences preferences = Robolectric.buildActivity(Preferences.class,
				shadowOf(mixer).getNextStartedActivity()).setup().get();
		clickPreference(preferences, "show_messages_again");
		preferences.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preferences.isFinishing());

		// Finishes this Mixer and opens another from the same main screen. Only a tip shown again
		// gives a new, showing dialog.
		mixer.finish();
		openMixer();
		assertNotSame(tip, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	static void clickPreference(Preferences preferences, String key) {
		ListView list = preferences.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void theLanguageSetInPreferencesAppliesAtStart() {
		// commit writes the setting synchronously, before the activity that reads it at start is
		// built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("language", "2").commit();
		BrilarixActivity activity = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	static CheckBox checkBoxIn(View view) {
		// Searches depth-first in child order and returns the first CheckBox found, or null if the
		// tree has none.
		if (view instanceof CheckBox)
			return (CheckBox) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CheckBox found = checkBoxIn(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
