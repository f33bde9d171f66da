/*
 * Drives the Instruments pattern editor through its touch grid, keybed, toolbar popups, dialogs,
 * menus and playlist tab. It checks results through the composer's data store, the files under the
 * storage path and the MediaPlayers Robolectric creates. The helpers x and y turn beats and rows
 * into pixels from the dp layout. run advances the main looper and draws a frame, which keeps the
 * layout, long-press timers and the composer field current between gestures. notes lists the
 * pattern as start:note:length:velocity, with 480 ticks to a beat as the expected strings show.
 */
package com.brilarix;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilarix.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest {

	private ActivityController<Instruments> editor;
	private InstrumentsComposerView composer;
	/**
	 * Filled by the create listener set up below, so tests can check that the player started by
	 * Play or by the keybed is playing.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Every media source reports a 1000 ms duration and no preparation delay, so players can
		// prepare without real audio behind them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Starts the app and opens the editor from its menu. */
	private Instruments open() {
		BrilarixActivity main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_instruments);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The controller is kept, not just the activity, so tests can pause, resume and destroy
		// the editor.
		editor = Robolectric.buildActivity(Instruments.class, intent).setup();
		// Lets start-up work settle and draws a first frame, so the composer has a size before any
		// touch reaches it.
		run(100);
		return editor.get();
	}

	/** Lets the app run, then draws a frame as the screen would. */
	private void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		View screen = editor.get().getWindow().getDecorView();
		// Drawing the decor view makes the composer lay out and draw. The field is read again each
		// time because reopening the editor creates a new view.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		composer = editor.get().findViewById(R.id.instruments_composer_view);
	}

	private void touch(int action, float x, float y, long down) {
		// Every event of one gesture carries the same down time, as real input does. The meta
		// state is 0.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		composer.dispatchTouchEvent(e);
		e.recycle();
	}

	// The grid starts right of the 92 dp keybed; a column is one beat, a row 30 dp (row 0 is note 72).
	private float x(float beat) {
		// At density 1, beat 1 gives 92 + 30 + 15 = 137 dp, the middle of that column. A
		// fractional beat lands inside a column.
		return (92 + 30 * beat + 15) * density();
	}

	private float y(float row) {
		// Row 3 gives 105 dp, the middle of a 30 dp row, and row 0 is note 72. So row r is note 72
		// - r, for example row 3 is note 69.
		return (30 * row + 15) * density();
	}

	private float density() {
		return composer.getResources().getDisplayMetrics().density;
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		// UP follows at once, so no long press starts. The 400 ms of looper time lets any delayed
		// tap handling run before the next gesture.
		touch(MotionEvent.ACTION_UP, x, y, down);
		run(400);
	}

	/** Presses at from, waits for the long press (if waitMillis), moves to to and lifts. */
	private void drag(float fromX, float fromY, float toX, float toY, long waitMillis) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, fromX, fromY, down);
		// A 600 ms wait outlasts the long-press timeout, so the note is picked up. With 0 the move
		// comes at once, as dragging the resize handle needs.
		run(waitMillis);
		touch(MotionEvent.ACTION_MOVE, toX, toY, down);
		touch(MotionEvent.ACTION_UP, toX, toY, down);
		run(100);
	}

	/** The pattern's notes as "start:note:length:velocity", in time order. */
	private String notes() {
		StringBuilder text = new StringBuilder();
		EventItem e;
		// getEvent returns null past the last event, which ends the loop. Only NOTE_ON events are
		// listed.
		for (int i = 0; (e = composer.dataStore.getEvent(i)) != null; i++)
			if (e.getType() == EventItem.NOTE_ON)
				text.append(e.getAbsoluteTime()).append(':').append(e.getNote()).append(':')
						.append(e.getDuration()).append(':').append(e.getVelocity()).append(' ');
		// The trim drops the trailing space, so an empty pattern gives "".
		return text.toString().trim();
	}

	/** Taps the button's popup menu item at index. */
	private void pick(int button, int index) {
		editor.get().findViewById(button).performClick();
		run(100);
		// The latest popup's content is taken to be the ListView of its items, and the item is
		// clicked by index.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(list.getChildAt(index), index, index);
		run(100);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void menu(int id) {
		shadowOf(editor.get()).clickMenuItem(id);
		run(100);
	}

	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(BrilarixActivity.getStoragePath() + name).toPath()), "UTF-8");
	}

	// The note at beat 1, row 3 spans x 30..60 dp of the grid and y 92..118 dp. Once it is
	// selected, its velocity badge and delete button sit above it, left and right of its middle,
	// and its right handle to its right.
	private void addAndSelect() {
		tap(x(1), y(3));
		// The second tap lands on the note the first one added, and it selects that note instead
		// of adding another.
		tap(x(1), y(3));
	}

	@Test
	public void tapsAddANoteAndAChordOfThreeNotes() {
		open();
		tap(x(1), y(3));
		pick(R.id.chord_button, 1); // Maj
		tap(x(3), y(5));
		// Row 3 at beat 1 is 480:69. The Maj chord tapped at row 5, beat 3, gives 67 with 71 and
		// 74 (root, +4, +7), all at 1440.
		assertEquals("480:69:480:100 1440:67:480:100 1440:71:480:100 1440:74:480:100", notes());
	}

	@Test
	public void aLongPressDragMovesANote() {
		open();
		tap(x(1), y(3));
		// The note moves two beats right and two rows down, giving 1440:67.
		drag(x(1), y(3), x(3), y(5), 600);
		assertEquals("1440:67:480:100", notes());

		// dragging another note drops the selection: no delete button follows the dragged note, a
		// tap there adds a note
		addAndSelect();
		drag(x(3), y(5), x(5), y(5), 600);
		// x(5) + 26 dp is 283 dp, which is beat 6 (2880), and 126 dp is row 4 (note 68). A delete
		// button following the dragged note would have removed a note here; instead a new one is
		// added. The dragged note now sits at 2400:67.
		tap(x(5) + 26 * density(), 126 * density());
		assertEquals("480:69:480:100 2400:67:480:100 2880:68:480:100", notes());
	}

	@Test
	public void theRightHandleResizesANote() {
		open();
		addAndSelect();
		// x(1) + 41 dp is on the right handle, past the note's right edge at 60 dp of the grid.
		// Dragging it 30 dp, one beat, makes the length 480 + 480 = 960.
		drag(x(1) + 41 * density(), y(3), x(2) + 41 * density(), y(3), 0);
		assertEquals("480:69:960:100", notes());
	}

	@Test
	public void theVelocityDialogSetsTheVelocity() {
		open();
		addAndSelect();
		// The badge sits 26 dp left of the note's middle, at 66 dp, which is above the note's top
		// at 92 dp.
		tap(x(1) - 26 * density(), 66 * density());
		NumberPicker picker = dialog().findViewById(R.id.numberPicker);
		assertEquals(15, picker.getValue()); // 100 shows as 80 %
		picker.setValue(9); // 50 %
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		// The values fit percent = 5 * value + 5 and velocity = that percent of 127, rounded down.
		// So value 9 is 50 %, and 127 / 2 = 63.5 gives 63, while 100 of 127 shows as value 15, 80
		// %.
		assertEquals("480:69:480:63", notes());
	}

	@Test
	public void theDeleteButtonRemovesANote() {
		open();
		addAndSelect();
		// The delete button mirrors the badge, 26 dp right of the note's middle.
		tap(x(1) + 26 * density(), 66 * density());
		assertEquals("", notes());
	}

	@Test
	public void undoAndRedoStepThroughTheEditsAlsoAfterASave() {
		open();
		tap(x(1), y(3));
		pick(R.id.chord_button, 1);
		tap(x(3), y(5));
		drag(x(1), y(3), x(2), y(3), 600);
		editor.pause().resume(); // saves the pattern
		// Undo still reaches edits made before the save. The first undo reverts the drag, so
		// 960:69 goes back to 480:69.
		menu(R.id.instruments_undo);
		assertEquals("480:69:480:100 1440:67:480:100 1440:71:480:100 1440:74:480:100", notes());
		menu(R.id.instruments_undo); // the chord goes as one
		assertEquals("480:69:480:100", notes());
		menu(R.id.instruments_undo);
		assertEquals("", notes());
		// Two redos bring back the first note and then the whole chord, and the third redoes the
		// drag.
		menu(R.id.instruments_redo);
		menu(R.id.instruments_redo);
		assertEquals("480:69:480:100 1440:67:480:100 1440:71:480:100 1440:74:480:100", notes());
		menu(R.id.instruments_redo);
		assertEquals("960:69:480:100 1440:67:480:100 1440:71:480:100 1440:74:480:100", notes());
	}

	/** The events of a MIDI file from MidiFileWriter, after its header and tempo, in hex. */
	private String events(byte[] midi) {
		StringBuilder events = new StringBuilder();
		for (int i = 29; i < midi.length; i++)
			events.append(String.format("%02x", midi[i]));
		return events.toString();
	}

	@Test
	public void playWritesTheNotesToTempMidAtTheTempoAndStartsThePlayer() throws Exception {
		open();
		tap(x(1), y(3));
		tap(x(2), y(4));
		editor.get().findViewById(R.id.instruments_play_stop).performClick();
		byte[] midi = Files.readAllBytes(new File(BrilarixActivity.getStoragePath() + "temp.mid").toPath());
		// Reads bytes 26 to 28 as one big-endian 24-bit number. It must equal microseconds per
		// beat at Metronome's tempo, rounded: at 120 bpm, 60 / 120 * 1e6 = 500000.
		int tempo = (midi[26] & 255) << 16 | (midi[27] & 255) << 8 | midi[28] & 255;
		assertEquals((int) (60.0f / Metronome.getTempo() * 1e6f + 0.5f), tempo);
		// program 0; after 480 ticks 69 on, after 480 69 off and 68 on, after 480 68 off; end
		assertEquals("00c000" + "8360904564" + "8360804500" + "00904464" + "8360804400" + "00ff2f00", events(midi));
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void aTouchOnTheKeybedPlaysTheKey() throws Exception {
		open();
		// 50 dp is inside the 92 dp keybed, and y(3) is the row of note 69. Only the DOWN is sent.
		touch(MotionEvent.ACTION_DOWN, 50 * density(), y(3), SystemClock.uptimeMillis());
		byte[] midi = Files.readAllBytes(new File(BrilarixActivity.getStoragePath() + "keyboard.mid").toPath());
		// The key goes to keyboard.mid rather than temp.mid. It sounds 480 ticks at velocity 0x50
		// (80).
		assertEquals("00c000" + "00904550" + "8360804500" + "00ff2f00", events(midi));
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void anOverlappingNoteIsRefused() {
		Instruments activity = open();
		pick(R.id.snap_button, 1); // 1/2 beat
		// x(1.25) is 52.5 dp into the grid, beat 1.75. The half-beat snap puts the note at 1.5
		// beats (720) with a length of 240.
		tap(x(1.25f), y(3)); // 720
		pick(R.id.snap_button, 0); // 1 beat
		// x(0.6) is 33 dp, beat 1.1. It snaps to beat 1 (480), and a one-beat note there would end
		// at 960, past 720, so it is refused.
		tap(x(0.6f), y(3)); // 480 would reach into it
		assertEquals("720:69:240:100", notes());
		TextView message = activity.findViewById(R.id.snackbar_text);
		assertEquals(activity.getString(R.string.instruments_snap_no_note), message.getText().toString());
	}

	private TabLayout.Tab tab(int index) {
		return ((TabLayout) editor.get().findViewById(R.id.instruments_tabs)).getTabAt(index);
	}

	private void addEntry(int pattern, int repeats) {
		editor.get().findViewById(R.id.instruments_playlist_add).performClick();
		run(100);
		ListView list = dialog().getListView();
		// The first dialog lists the patterns, and picking one opens a second dialog with a picker
		// for the repeat count.
		list.performItemClick(list.getChildAt(pattern), pattern, pattern);
		run(100);
		((NumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(repeats);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
	}

	private String rows() {
		RecyclerView list = editor.get().findViewById(R.id.recycler_view);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			text.append(((TextView) row.getChildAt(0)).getText()).append(" / ").append(((TextView) row.getChildAt(1)).getText()).append("; ");
		}
		return text.toString();
	}

	private void touchList(RecyclerView list, int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void thePlaylistAddsEditsReordersAndRemovesEntries() throws Exception {
		open();
		tap(x(1), y(3));
		tab(1).select();
		run(100);
		addEntry(0, 3);
		addEntry(1, 2); // the one-bar rest
		// Each line is id:repeats. Pattern 1 is stored as 1 and the rest as 0.
		assertEquals("1:3\n0:2\n", file("p"));
		assertEquals("3x Pattern 1 / 3x 1 bar = 3 bars; 2x Rest (1 bar) / 2x 1 bar = 2 bars; ", rows());

		RecyclerView list = editor.get().findViewById(R.id.recycler_view);
		// Tapping a row opens a dialog whose positive button is Edit entry. That leads to the same
		// pattern list and repeat picker as adding an entry.
		list.getChildAt(0).performClick();
		run(100);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Edit entry
		run(100);
		ListView patterns = dialog().getListView();
		patterns.performItemClick(patterns.getChildAt(0), 0, 0);
		run(100);
		((NumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(5);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertEquals("1:5\n0:2\n", file("p"));

		// long-press the first row and drag it below the second
		View first = list.getChildAt(0);
		// Aim at the middle of the first row, in the RecyclerView's coordinates.
		float x = first.getWidth() / 2f, from = first.getY() + first.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touchList(list, MotionEvent.ACTION_DOWN, x, from, down);
		// 700 ms of holding starts the reorder drag.
		run(700);
		for (int step = 1; step <= 6; step++) {
			// Moves in fifths of a row height, ending 1.2 heights down, past the middle of the
			// second row.
			touchList(list, MotionEvent.ACTION_MOVE, x, from + step * first.getHeight() / 5f, down);
			run(20);
		}
		touchList(list, MotionEvent.ACTION_UP, x, from + 1.2f * first.getHeight(), down);
		// The second gives the drop's animation time to finish and the new order time to be
		// written to p.
		run(1000);
		assertEquals("0:2\n1:5\n", file("p"));
		assertEquals("2x Rest (1 bar) / 2x 1 bar = 2 bars; 5x Pattern 1 / 5x 1 bar = 5 bars; ", rows());

		// swipe the first row away
		first = list.getChildAt(0);
		from = first.getY() + first.getHeight() / 2f;
		down = SystemClock.uptimeMillis();
		touchList(list, MotionEvent.ACTION_DOWN, 10, from, down);
		for (int step = 1; step <= 10; step++) {
			// Ten steps across the full row width, a swipe far enough to remove the row.
			touchList(list, MotionEvent.ACTION_MOVE, 10 + step * first.getWidth() / 10f, from, down);
			run(10);
		}
		touchList(list, MotionEvent.ACTION_UP, first.getWidth(), from, down);
		run(1000);
		assertEquals("1:5\n", file("p"));
		assertEquals("5x Pattern 1 / 5x 1 bar = 5 bars; ", rows());
	}

	@Test
	public void patternsSurviveLeavingAndReopeningTheEditor() throws Exception {
		open();
		tap(x(1), y(3));
		menu(R.id.instruments_new_pattern);
		tap(x(2), y(4));
		// Destroying the editor means the reopened one must read its patterns back from storage.
		editor.pause().stop().destroy();

		Instruments activity = open();
		// It reopens on the pattern last edited. Its 960:68 is the tap at beat 2, row 4.
		assertEquals("Pattern 2", activity.getSupportActionBar().getTitle());
		assertEquals("960:68:480:100", notes());
		menu(R.id.instruments_select_pattern);
		ListView names = dialog().getListView();
		assertEquals(2, names.getCount());
		names.performItemClick(names.getChildAt(0), 0, 0);
		run(100);
		assertEquals("Pattern 1", activity.getSupportActionBar().getTitle());
		assertEquals("480:69:480:100", notes());

		menu(R.id.instruments_delete_pattern);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertEquals("Pattern 2", activity.getSupportActionBar().getTitle());
		assertEquals(1, activity.getPatternIds().length);
		// With Pattern 1 deleted, its file e1 is expected to be gone, and Pattern 2 is shown.
		assertFalse(new File(BrilarixActivity.getStoragePath() + "e1").exists());
	}
}
