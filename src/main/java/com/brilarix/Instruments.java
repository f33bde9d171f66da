package com.brilarix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The instruments editor: the piano roll edits one pattern's notes, the song page lists patterns
 * with repeat counts. Its files are in the MIDI folder: "patterns" holds the open pattern's id,
 * then an id and a name line for each pattern; the composer and the playlist keep e<id>, v<id>,
 * temp/u<id>, numbars and p there. Tempo and beats per bar are the metronome's.
 */
public class Instruments extends AppCompatActivity implements InstrumentsComposerView.ComposerHost,
		InstrumentsPianoRollFragment.ComposerListener, InstrumentsPlaylistFragment.FragmentListener {

	private String directory;
	private ArrayList<Integer> patternIds = new ArrayList<>();
	private ArrayList<String> patternNames = new ArrayList<>();
	private int patternId;
	private TabLayout tabs;
	private InstrumentsPianoRollFragment pianoRoll;
	private InstrumentsComposerView composerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		directory = BrilarixActivity.getStoragePath();
		// The composer keeps temp/u<id> under this folder, so it has to exist before a pattern
		// opens.
		new File(directory + "temp/").mkdirs();
		// Tempo and beats per bar come from the metronome, so its settings load before anything
		// here reads them.
		Metronome.loadSettingsOnce();
		File file = new File(directory + "patterns");
		if (file.exists()) {
			String[] lines = BrilarixActivity.readLines(file);
			// The first line is the open pattern's id. Id and name pairs follow, and a last id
			// with no name line after it is skipped.
			patternId = Integer.parseInt(lines[0]);
			for (int i = 1; i + 1 < lines.length; i += 2) {
				patternIds.add(Integer.parseInt(lines[i]));
				patternNames.add(lines[i + 1]);
			}
		}
		else
			patternId = addPattern();

		setContentView(R.layout.instruments);
		setSupportActionBar((Toolbar) findViewById(R.id.instruments_toolbar));
		tabs = findViewById(R.id.instruments_tabs);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showPage(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		showPage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The open pattern is saved on every pause, and the list is written after it in the format
		// onCreate reads back.
		savePattern();
		StringBuilder text = new StringBuilder(patternId + "\n");
		for (int i = 0; i < patternIds.size(); i++)
			text.append(patternIds.get(i)).append("\n").append(patternNames.get(i)).append("\n");
		try (FileOutputStream out = new FileOutputStream(directory + "patterns")) {
			out.write(text.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.instruments_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Undo and redo act on the pattern the piano roll shows.
		boolean editing = composerView != null && tabs.getSelectedTabPosition() == 0;
		menu.findItem(R.id.instruments_undo).setEnabled(editing && composerView.dataStore.canUndo());
		menu.findItem(R.id.instruments_redo).setEnabled(editing && composerView.dataStore.canRedo());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.instruments_undo:
				composerView.clearSelection();
				composerView.dataStore.undo();
				// This re-runs onPrepareOptionsMenu, so undo and redo show whether any steps
				// remain.
				invalidateOptionsMenu();
				return true;
			case R.id.instruments_redo:
				composerView.clearSelection();
				composerView.dataStore.redo();
				invalidateOptionsMenu();
				return true;
			case R.id.instruments_new_pattern:
				selectPattern(addPattern());
				return true;
			case R.id.instruments_select_pattern:
				new AlertDialog.Builder(this)
						.setTitle(R.string.instruments_select_pattern)
						.setItems(getPatternNames(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectPattern(patternIds.get(which));
							}
						})
						.show();
				return true;
			case R.id.instruments_delete_pattern:
				new AlertDialog.Builder(this)
						.setMessage(R.string.instruments_confirm_delete)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The reset deletes the pattern's files and leaves an empty store
								// with nothing to save.
								composerView.startSession(true);
								// When the last pattern is deleted, a new one is made, so there is
								// always a pattern open.
								int index = patternIds.indexOf(patternId);
								patternIds.remove(index);
								patternNames.remove(index);
								selectPattern(patternIds.isEmpty() ? addPattern() : patternIds.get(0));
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** Shows the piano roll (0) or the song (1); each page is made anew when shown. */
	private void showPage(int page) {
		Fragment fragment;
		// The piano roll is kept so that key presses and snap resets reach the roll on screen.
		if (page == 0)
			fragment = pianoRoll = new InstrumentsPianoRollFragment();
		else
			fragment = new InstrumentsPlaylistFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.instruments_page, fragment).commit();
		getSupportActionBar().setTitle(getPatternName(patternId));
		invalidateOptionsMenu();
	}

	/**
	 * The new id is one more than the highest id in use, and never below 1: ids 1 and 3 give 4. Id
	 * 0 is left for the rest, and gaps are not reused.
	 */
	private int addPattern() {
		int id = 1;
		for (int known : patternIds)
			id = Math.max(id, known + 1);
		patternIds.add(id);
		patternNames.add(getString(R.string.instruments_pattern_name, id));
		return id;
	}

	/** Saves the open pattern and opens the given one in a new piano roll, which reads its id. */
	private void selectPattern(int id) {
		// This save happens before patternId changes, while the store still holds the old pattern.
		savePattern();
		patternId = id;
		// On the song page, selecting tab 0 lets onTabSelected show the roll, so it is not shown
		// twice.
		if (tabs.getSelectedTabPosition() == 0)
			showPage(0);
		else
			tabs.getTabAt(0).select();
	}

	private void savePattern() {
		if (composerView != null)
			composerView.dataStore.save(getBeatCount(), getBeatUnit());
	}

	// ---- InstrumentsComposerView.ComposerHost

	@Override
	public void onKeyPressed(int note) {
		pianoRoll.playKeyboard(note);
	}

	@Override
	public void onEventsChanged() {
		invalidateOptionsMenu();
	}

	@Override
	public void onSnapReset() {
		pianoRoll.updateSnapButton();
	}

	@Override
	public int getBeatCount() {
		return Metronome.getBeatsPerBar();
	}

	@Override
	public int getBeatUnit() {
		return 4;
	}

	@Override
	public boolean isChordsAllowed() {
		return true;
	}

	@Override
	public String getDataDirectory() {
		return directory;
	}

	@Override
	public int getDefaultNoteValue() {
		return 4;
	}

	@Override
	public int getDefaultVelocity() {
		return 100;
	}

	@Override
	public int getSessionId() {
		return patternId;
	}

	// ---- InstrumentsPianoRollFragment.ComposerListener

	@Override
	public void bindComposerView(InstrumentsComposerView composerView) {
		this.composerView = composerView;
	}

	/** Chords are always allowed here; play writes temp.mid anew, so there is nothing to refresh. */
	@Override
	public boolean refreshPlayback(boolean fast) {
		return true;
	}

	/** Writes the open pattern to temp.mid at the metronome's tempo; false when it has no notes. */
	@Override
	public boolean buildSequence(boolean isLoop) {
		// A pattern with no events writes no file.
		EventItem event = composerView.dataStore.getEvent(0);
		if (event == null)
			return false;
		MidiFileWriter writer = new MidiFileWriter(BrilarixActivity.getStoragePath() + "temp.mid", Metronome.getTempo(), 480);
		writer.open();
		writer.programChange(0, getInstrument());
		// Each event is written as a delta from the one before it, so events must come in time
		// order. Events at 0, 480 and 960 are written as 0, 480 and 480.
		int time = 0;
		for (int i = 0; (event = composerView.dataStore.getEvent(i)) != null; i++) {
			if (event.getType() == EventItem.NOTE_ON)
				writer.noteOn(event.getAbsoluteTime() - time, 0, event.getNote(), event.getVelocity());
			else
				writer.noteOff(event.getAbsoluteTime() - time, 0, event.getNote());
			time = event.getAbsoluteTime();
		}
		writer.close();
		return true;
	}

	@Override
	public int getMeter() {
		return getBeatUnit();
	}

	/** General MIDI program 0, the grand piano. */
	@Override
	public int getInstrument() {
		return 0;
	}

	// ---- InstrumentsPlaylistFragment.FragmentListener

	/** The song page reads numbars, so the open pattern's bar count is saved first. */
	@Override
	public void notifyAttached() {
		savePattern();
	}

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public CharSequence[] getPatternNames() {
		return patternNames.toArray(new CharSequence[0]);
	}

	@Override
	public Integer[] getPatternIds() {
		return patternIds.toArray(new Integer[0]);
	}

	/** Pattern 0 is the one-bar rest; null for a deleted pattern. */
	@Override
	public String getPatternName(int id) {
		// Id 0 is never handed out by addPattern, which starts at 1.
		if (id == 0)
			return getString(R.string.instruments_rest);
		int index = patternIds.indexOf(id);
		return index < 0 ? null : patternNames.get(index);
	}
}
