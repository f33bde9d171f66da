/*
 * Robolectric tests drive the main screen by menu items, taps and drags, then read back
 * Track1.wav, Clipboard.wav, Markers.ini, the muted file and TextField.ini. start writes a
 * 3000-sample ramp at 1000 Hz, so each sample's value equals its index and every expected result
 * can be built from ramp and join. Unlike the drum tests, idle only advances the main looper's
 * clock and never sleeps. Each edit test undoes its change before the next, so each paste starts
 * again from the plain ramp.
 */
package com.brilarix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brilarix.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's editing, driven as a person does: menu items, taps and drags on the rows and the text lane. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest {

	/**
	 * Both are set by start, which every test calls first.
	 */
	private File project;
	private BrilarixActivity activity;

	/** Starts on Track1.wav holding 0, 1, ... 2999 at 1000 Hz (3 s), with the markers from the menu when asked. */
	private void start(boolean markers) throws Exception {
		project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
		// Sample i holds the value i, so a time of 1.0 s is sample 1000.
		MainScreenTest.writeWav(new File(project, "Track1.wav"), 1000, ramp(0, 3000));
		activity = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		// Lets the launch finish loading the track before any input.
		idle(10);
		// With no drag first, the markers land at 1.0 and 1.5 s, so the edits below work on
		// samples 1000 to 1499.
		if (markers)
			click(R.id.menu_markers);
	}

	private void click(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle(10);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		// Each event is recycled once it has been dispatched.
		e.recycle();
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// 500 ms after the release lets the tap's click handling run.
		idle(500);
	}

	/** Down, a move by dx, a rest there (so no fling), up. */
	private static void drag(View view, float x, float y, float dx) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		idle(500);
		// The second move at the same point after 500 ms is the rest before release.
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		idle(50);
		touch(view, MotionEvent.ACTION_UP, x + dx, y);
		idle(500);
	}

	/**
	 * Values from up to to - 1; the short cast is exact for the small ranges used here.
	 */
	private static short[] ramp(int from, int to) {
		short[] s = new short[to - from];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) (from + i);
		return s;
	}

	/**
	 * Concatenates by growing a copy each time; empty parts add nothing.
	 */
	private static short[] join(short[]... parts) {
		short[] all = new short[0];
		for (short[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}

	/** The samples of a WAV in the project folder. */
	private short[] wav(String name) throws Exception {
		byte[] b = Files.readAllBytes(new File(project, name).toPath());
		// Assumes a plain 44-byte header with the samples straight after; an odd trailing byte is
		// dropped.
		short[] s = new short[(b.length - 44) / 2];
		ByteBuffer.wrap(b, 44, b.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	@Test
	public void markersToggleAroundTheCentreSnappedToBeats() throws Exception {
		start(false);
		// Dragging 100 px left moves the centre from 1.5 s to 2 s.
		drag(BrilarixActivity.trackGuis[0], 250, 10, -100);
		click(R.id.menu_markers);
		// centre 2 s; 1 s and 3 s on beats of 0.5 s after the 1 s start delay
		assertEquals("1.0\n3.0\n", new String(Files.readAllBytes(new File(project, "Markers.ini").toPath())));
		// A second toggle deletes the file, and getMarkers then reports none.
		click(R.id.menu_markers);
		assertFalse(new File(project, "Markers.ini").exists());
		assertFalse(BrilarixActivity.getMarkers(new float[2]));
	}

	@Test
	public void cutSilencesTheSelectionAndUndoRedoSwapTheAudio() throws Exception {
		start(true);
		click(R.id.menu_cut);
		// Cut zeroes samples 1000 to 1499 in place, so the track keeps its 3000 ms.
		short[] cut = join(ramp(0, 1000), new short[500], ramp(1500, 3000));
		assertArrayEquals(cut, wav("Track1.wav"));
		assertArrayEquals(ramp(1000, 1500), wav("Clipboard.wav"));
		assertEquals(3000, TrackBank.getScale(0));
		click(R.id.menu_undo);
		assertArrayEquals(ramp(0, 3000), wav("Track1.wav"));
		click(R.id.menu_redo);
		assertArrayEquals(cut, wav("Track1.wav"));
		assertFalse(TrackBank.isMissing(0));
	}

	@Test
	public void deleteShrinksTheTrack() throws Exception {
		start(true);
		click(R.id.menu_delete);
		// Delete removes the same 500 samples, so the track shrinks to 2500 ms.
		assertArrayEquals(join(ramp(0, 1000), ramp(1500, 3000)), wav("Track1.wav"));
		assertArrayEquals(ramp(1000, 1500), wav("Clipboard.wav"));
		assertEquals(2500, TrackBank.getScale(0));
	}

	@Test
	public void copyThenPasteInsertOverwriteAppendAtTheCentre() throws Exception {
		start(true);
		click(R.id.menu_copy);
		assertArrayEquals(ramp(0, 3000), wav("Track1.wav"));
		short[] clip = ramp(1000, 1500);
		assertArrayEquals(clip, wav("Clipboard.wav"));
		// The centre moves to 2 s, sample 2000, where each paste below lands.
		drag(BrilarixActivity.trackGuis[0], 250, 10, -100);
		click(R.id.menu_paste_insert);
		assertArrayEquals(join(ramp(0, 2000), clip, ramp(2000, 3000)), wav("Track1.wav"));
		click(R.id.menu_undo);
		click(R.id.menu_paste_overwrite);
		// Overwrite replaces samples 2000 to 2499 instead of shifting them.
		assertArrayEquals(join(ramp(0, 2000), clip, ramp(2500, 3000)), wav("Track1.wav"));
		click(R.id.menu_undo);
		click(R.id.menu_paste_append);
		// Append ignores the centre and adds the clip at the end.
		assertArrayEquals(join(ramp(0, 3000), clip), wav("Track1.wav"));
		click(R.id.menu_undo);
		assertArrayEquals(ramp(0, 3000), wav("Track1.wav"));
	}

	@Test
	public void cutWithoutMarkersAndPasteWithoutClipboardChangeNothing() throws Exception {
		start(false);
		click(R.id.menu_cut);
		// With no clipboard file yet, paste also leaves the track untouched.
		click(R.id.menu_paste_insert);
		assertArrayEquals(ramp(0, 3000), wav("Track1.wav"));
		assertFalse(new File(project, "Clipboard.wav").exists());
		// nothing was kept for undo either
		click(R.id.menu_markers);
		click(R.id.menu_cut);
		// The second undo finds nothing, so the track ends as the plain ramp.
		click(R.id.menu_undo);
		click(R.id.menu_undo);
		assertArrayEquals(ramp(0, 3000), wav("Track1.wav"));
	}

	@Test
	public void rowTapsMuteSelectTheRecordTargetAndTheEditTrack() throws Exception {
		MainScreenTest.writeWav(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
				"Project/Track3.wav"), 1000, ramp(0, 2000));
		start(true);
		WaveformView[] rows = BrilarixActivity.trackGuis;
		// 320 px rows: buttons 45 px wide after a 5 px margin
		tap(rows[0], 20, 10);
		assertTrue(TrackBank.isMuted(0));
		// The muted file lists the index of each muted track.
		assertEquals("0\n", new String(Files.readAllBytes(new File(project, "muted").toPath())));
		tap(rows[0], 20, 10);
		assertFalse(TrackBank.isMuted(0));
		assertFalse(TrackBank.isAvailable(1));
		// x = 70 is the second button: afterwards track 4, not 1, is the one reported unavailable.
		tap(rows[4], 70, 10);
		assertFalse(TrackBank.isAvailable(4));
		assertTrue(TrackBank.isAvailable(1));
		// A tap beyond the buttons picks row 2 as the edit track, so the delete shortens Track3
		// from 2000 to 1500 ms and leaves track 0 at 3000.
		tap(rows[2], 250, 10);
		click(R.id.menu_delete);
		assertEquals(3000, TrackBank.getScale(0));
		assertEquals(1500, TrackBank.getScale(2));
	}

	@Test
	public void dragsScrollRowsTextLaneAndMarkersTogether() throws Exception {
		start(true);
		View frame = (View) activity.findViewById(R.id.marker_overlay).getParent();
		View lane = activity.findViewById(R.id.text_field);
		drag(frame, 250, frame.getHeight() / 2, -100);
		// A drag on the text lane scrolls the same shared centre as the drag on the frame.
		drag(lane, 250, 10, -50);
		for (WaveformView row : BrilarixActivity.trackGuis)
			assertEquals(150, row.getCenterIndex());
		// marker 1 (1.5 s) is at 75 + 160 - 150 px; its handle is right of it
		View overlay = activity.findViewById(R.id.marker_overlay);
		// The overlay is rendered into a throwaway bitmap before its handle is dragged.
		overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
		// The marker at 1.5 s sits at 85 px, and its handle at 95 px; 50 px right moves it to 2.5
		// s.
		drag(frame, 95, frame.getHeight() / 2, 50);
		assertEquals("1.0\n2.5\n", new String(Files.readAllBytes(new File(project, "Markers.ini").toPath())));
		// Dragging a handle moves only the marker and does not scroll the rows.
		assertEquals(150, BrilarixActivity.trackGuis[0].getCenterIndex());
	}

	private Dialog editLabel(View lane, float x, String text) {
		tap(lane, x, 10);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With null the dialog stays open, so the caller can press another button.
		if (text != null) {
			((EditText) dialog.findViewById(R.id.text_view_input)).setText(text);
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(10);
		}
		return dialog;
	}

	private String textField() throws Exception {
		File file = new File(BrilarixActivity.getDataPath(), "TextField.ini");
		// Null when the file is absent, which is how a deleted last label shows.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	@Test
	public void textLabelAddMoveEditDeleteAreSavedAndUndone() throws Exception {
		start(false);
		View lane = activity.findViewById(R.id.text_field);
		// the song's start is at the lane's centre (160 px); 50 px a second
		editLabel(lane, 185, "Verse");
		assertEquals("1\n0.5\n0\nVerse\n", textField());
		touch(lane, MotionEvent.ACTION_DOWN, 190, 10);
		// The finger rests a second before moving; the 50 px move then takes the label from 0.5 to
		// 1.5 s.
		idle(1000);
		touch(lane, MotionEvent.ACTION_MOVE, 240, 10);
		touch(lane, MotionEvent.ACTION_UP, 240, 10);
		idle(500);
		assertEquals("1\n1.5\n0\nVerse\n", textField());
		// A tap on the label at 1.5 s opens its dialog, and the new text replaces the old.
		editLabel(lane, 240, "Chorus");
		assertEquals("1\n1.5\n0\nChorus\n", textField());
		Dialog dialog = editLabel(lane, 240, null);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(10);
		// The neutral button deleted the only label, so the file is gone.
		assertNull(textField());
		// undo is the first round button at the lane's left, redo the second
		tap(lane, 20, 10);
		assertEquals("1\n1.5\n0\nChorus\n", textField());
		tap(lane, 20, 10);
		// Two more undos step back through the rename and the move, back to Verse at 0.5 s.
		tap(lane, 20, 10);
		assertEquals("1\n0.5\n0\nVerse\n", textField());
		// Redo reapplies the move to 1.5 s.
		tap(lane, 70, 10);
		assertEquals("1\n1.5\n0\nVerse\n", textField());
	}
}
