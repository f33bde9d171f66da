package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * Mixer activity.
 *
 **/
public class Mixer extends AppCompatActivity {
	// Panorama settings
	private static int[] pans = new int[8];
	/**
	 * The saved arrays hold the values as loaded from file. They are static, so they outlive this
	 * activity instance for other readers.
	 */
	private static int[] savedPans = new int[8];
	// Master volume
	private static int masterVolume;
	private static int savedMasterVolume;
	// Global gain from master volume
	private static float masterGain;
	// Levels
	private static int[] levels = new int[8];
	private static int[] savedLevels = new int[8];
	private static float[] baseLevels = new float[8];
	// If track levels has changed
	private static boolean[] levelChanged = new boolean[8];
	// Panorama seek bar listener
	private SeekBar.OnSeekBarChangeListener panListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int id;

			// One listener serves all eight bars, so the track is found by matching view ids.
			for (id = 0; id < 8; id ++)
				if (seekBar.getId() == panSeekBars[id].getId()) {
					onPanChanged(id);
					return;
				}
		}
	};
	// Mute checkbox listener
	private CompoundButton.OnCheckedChangeListener muteListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id;
			boolean wasPlaying;

			for (id = 0; id < 8; id ++)
				if (buttonView.getId() == muteBoxes[id].getId()) {
					// Stop playback before changing the mute state
					wasPlaying = playing;
					if (playing)
						stopPlayback();

					// The mute state is changed only while stopped. Playback then resumes from the
					// same seek bar position.
					TrackBank.setMuted(id, isChecked);
					BrilarixActivity.trackGuis[id].refresh();
					BrilarixActivity.trackGuis[id].refresh(false);

					// Restart playback
					if (wasPlaying)
						startPlayback(playerSeekBar.getProgress());
					return;
				}
		}
	};
	// Level seek bar listener
	private SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int id;

			for (id = 0; id < 8; id ++)
				if (seekBar.getId() == levelSeekBars[id].getId()) {
					onLevelChanged(id);
					return;
				}
		}
	};
	// Master volume seek bar listener
	private SeekBar.OnSeekBarChangeListener masterListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			onMasterChanged();
		}
	};
	// Player seek bar listener
	private SeekBar.OnSeekBarChangeListener playerListener = new SeekBar.OnSeekBarChangeListener() {
		private boolean wasPlaying;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// This remembers whether to resume after dragging. stopPlayback resets playing, so it
			// cannot be read later.
			wasPlaying = playing;
			if (playing)
				stopPlayback();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (wasPlaying)
				startPlayback(playerSeekBar.getProgress());
		}
	};
	// Track names
	private TextView[] trackTitles = new TextView[8];
	// Mute checkboxes
	private AppCompatCheckBox[] muteBoxes = new AppCompatCheckBox[8];
	// Pan texts
	private TextView[] panTexts = new TextView[8];
	// Pan seek bars
	private SeekBar[] panSeekBars = new SeekBar[8];
	// Level texts
	private TextView[] levelTexts = new TextView[8];
	// Level seek bars
	private SeekBar[] levelSeekBars = new SeekBar[8];
	// Master volume text
	private TextView masterText;
	// Master volume seek bar
	private SeekBar masterSeekBar;
	// Play / pause button
	private ImageButton playPauseButton = null;
	// Position seek bar
	private SeekBar playerSeekBar;
	// Level indicators
	private LevelIndicator leftIndicator, rightIndicator;
	// Context
	private final Context context = this;
	// Playback handler
	private Handler handler;
	// If playing
	private boolean playing = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.mixer);

		// Create Handler
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Update position cursor if playing
				if (message.what == 0) {
					// what == 0 carries the playback position in arg1. Any other message carries
					// left and right peaks in arg1 and arg2.
					playerSeekBar.setProgress(message.arg1);

					// Playback stops on its own when it reaches the end of the bar or when
					// PlaybackState reports it is flushed.
					if (message.arg1 >= playerSeekBar.getMax() || PlaybackState.flushed) {
						stopPlayback();
						playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
					}
				} else {
					// Update level indicators
					leftIndicator.setLevelLinear(message.arg1 / 32767.0f);
					rightIndicator.setLevelLinear(message.arg2 / 32767.0f);
					leftIndicator.invalidate();
					rightIndicator.invalidate();
				}
			}
		};

		// Toolbar
		Toolbar toolbar = findViewById(R.id.mixer_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.mixer));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Manage volume buttons as media buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get controls

		// Master volume
		masterSeekBar = findViewById(R.id.mixer_seekBar_master);
		masterText = findViewById(R.id.mixer_text_master);

		// Track names
		trackTitles[0] = findViewById(R.id.mixer_text_title1);
		trackTitles[1] = findViewById(R.id.mixer_text_title2);
		trackTitles[2] = findViewById(R.id.mixer_text_title3);
		trackTitles[3] = findViewById(R.id.mixer_text_title4);
		trackTitles[4] = findViewById(R.id.mixer_text_title5);
		trackTitles[5] = findViewById(R.id.mixer_text_title6);
		trackTitles[6] = findViewById(R.id.mixer_text_title7);
		trackTitles[7] = findViewById(R.id.mixer_text_title8);

		// Mute checkboxes
		muteBoxes[0] = findViewById(R.id.mixer_checkbox_mute1);
		muteBoxes[1] = findViewById(R.id.mixer_checkbox_mute2);
		muteBoxes[2] = findViewById(R.id.mixer_checkbox_mute3);
		muteBoxes[3] = findViewById(R.id.mixer_checkbox_mute4);
		muteBoxes[4] = findViewById(R.id.mixer_checkbox_mute5);
		muteBoxes[5] = findViewById(R.id.mixer_checkbox_mute6);
		muteBoxes[6] = findViewById(R.id.mixer_checkbox_mute7);
		muteBoxes[7] = findViewById(R.id.mixer_checkbox_mute8);

		// Pan texts
		panTexts[0] = findViewById(R.id.mixer_text_pan1);
		panTexts[1] = findViewById(R.id.mixer_text_pan2);
		panTexts[2] = findViewById(R.id.mixer_text_pan3);
		panTexts[3] = findViewById(R.id.mixer_text_pan4);
		panTexts[4] = findViewById(R.id.mixer_text_pan5);
		panTexts[5] = findViewById(R.id.mixer_text_pan6);
		panTexts[6] = findViewById(R.id.mixer_text_pan7);
		panTexts[7] = findViewById(R.id.mixer_text_pan8);

		// Pan seek bars
		panSeekBars[0] = findViewById(R.id.mixer_seekBar_pan1);
		panSeekBars[1] = findViewById(R.id.mixer_seekBar_pan2);
		panSeekBars[2] = findViewById(R.id.mixer_seekBar_pan3);
		panSeekBars[3] = findViewById(R.id.mixer_seekBar_pan4);
		panSeekBars[4] = findViewById(R.id.mixer_seekBar_pan5);
		panSeekBars[5] = findViewById(R.id.mixer_seekBar_pan6);
		panSeekBars[6] = findViewById(R.id.mixer_seekBar_pan7);
		panSeekBars[7] = findViewById(R.id.mixer_seekBar_pan8);

		// Level texts
		levelTexts[0] = findViewById(R.id.mixer_text_level1);
		levelTexts[1] = findViewById(R.id.mixer_text_level2);
		levelTexts[2] = findViewById(R.id.mixer_text_level3);
		levelTexts[3] = findViewById(R.id.mixer_text_level4);
		levelTexts[4] = findViewById(R.id.mixer_text_level5);
		levelTexts[5] = findViewById(R.id.mixer_text_level6);
		levelTexts[6] = findViewById(R.id.mixer_text_level7);
		levelTexts[7] = findViewById(R.id.mixer_text_level8);

		// Level seek bars
		levelSeekBars[0] = findViewById(R.id.mixer_seekBar_level1);
		levelSeekBars[1] = findViewById(R.id.mixer_seekBar_level2);
		levelSeekBars[2] = findViewById(R.id.mixer_seekBar_level3);
		levelSeekBars[3] = findViewById(R.id.mixer_seekBar_level4);
		levelSeekBars[4] = findViewById(R.id.mixer_seekBar_level5);
		levelSeekBars[5] = findViewById(R.id.mixer_seekBar_level6);
		levelSeekBars[6] = findViewById(R.id.mixer_seekBar_level7);
		levelSeekBars[7] = findViewById(R.id.mixer_seekBar_level8);

		// Load mixing parameters
		loadPans(pans);
		// Both arrays are read from the same file, so they start out equal. hasPanChanges compares
		// them to detect edits.
		loadPans(savedPans);

		// Loop over tracks
		for (int i = 0; i < 8; i ++) {
			// Initialize pan seek bar (in steps of 10%)
			panSeekBars[i].setProgress(pans[i] / 10 + 10);
			panSeekBars[i].setOnSeekBarChangeListener(panListener);

			// Get track name
			String trackName = BrilarixActivity.getTrackName(i);

			// Possibly append [empty] in gray
			if (TrackBank.isMissing(i)) {
				trackName += " (" + getResources().getString(R.string.empty) + ")";
				muteBoxes[i].setEnabled(false);
				panSeekBars[i].setEnabled(false);
				levelSeekBars[i].setEnabled(false);
				levelTexts[i].setTextColor(Color.GRAY);
				panTexts[i].setTextColor(Color.GRAY);
				trackTitles[i].setTextColor(Color.GRAY);
			}

			// Initialize track name, checkbox, and pan text
			trackTitles[i].setText(trackName);
			muteBoxes[i].setChecked(TrackBank.isMuted(i));
			muteBoxes[i].setOnCheckedChangeListener(muteListener);

			// This is called directly because the listener is attached after setProgress, and
			// setting the progress alone would not fill pans or the text.
			onPanChanged(i);

			// Make track backup and get track level
			if (TrackBank.isMissing(i))
				baseLevels[i] = -1000.0f;
			else {
				// Make track backup
				try {
					TrackBank.backupOriginal(i);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Get original gain
				if (Effects.readTrack(i) == Effects.APPLIED_EFFECT_NONE)
					// Get original gain
					baseLevels[i] = TrackBank.originalPeakDb(i);
				else
					// Get amplified track gain
					baseLevels[i] = TrackBank.readGain(i);
			}

			// Save overall track level
			levels[i] = BrilarixActivity.getTrackLevel(i);
			// This snapshot is the reference for both change detection and getLevelGains, so it
			// must be taken before any seek bar moves.
			savedLevels[i] = levels[i];

			// Initialize level seek bar (in steps of 0.1 dB)
			levelSeekBars[i].setProgress(levels[i] + 200);
			levelSeekBars[i].setOnSeekBarChangeListener(levelListener);

			// Update level text
			onLevelChanged(i);
		}

		// Load master state
		loadMasterState();

		// Initialize master volume seek bar (in steps of 0.5 dB)
		masterSeekBar.setProgress(masterVolume / 5 + 40);
		masterSeekBar.setOnSeekBarChangeListener(masterListener);

		// Update master gain
		onMasterChanged();

		// Instantiate play / pause button
		playPauseButton = findViewById(R.id.mixer_button_play_pause);

		// Set position seek bar maximum
		int maxSeekBar = (int) ((float) TrackBank.maxScale() * BrilarixActivity.timeScale / 1000.0f);
		playerSeekBar = findViewById(R.id.mixer_seekbar_player);
		playerSeekBar.setMax(maxSeekBar);
		playerSeekBar.setOnSeekBarChangeListener(playerListener);

		// Play / pause button listener
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (playing) {
					// Switch button to play icon
					playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
					stopPlayback();
				} else {
					// Switch button to pause icon
					playPauseButton.setImageResource(R.drawable.ic_pause_white_36dp);
					startPlayback(playerSeekBar.getProgress());
				}
			}
		});

		// Display first run message
		if (BrilarixActivity.shouldShowPerformanceTip()) {
			// Create layout
			ScrollView layout = new ScrollView(this);
			layout.setPadding(0, AppUtils.dpToPx(this, 10.0f), 0, AppUtils.dpToPx(this, 10.0f));
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setPadding(
					AppUtils.dpToPx(this, 20.0f),
					AppUtils.dpToPx(this, 10.0f),
					AppUtils.dpToPx(this, 20.0f),
					AppUtils.dpToPx(this, 10.0f)
			);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			// Create message
			TextView message = new TextView(this);
			message.setPadding(
					AppUtils.dpToPx(this, 5.0f),
					AppUtils.dpToPx(this, 5.0f),
					AppUtils.dpToPx(this, 20.0f),
					AppUtils.dpToPx(this, 15.0f)
			);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			message.setTextColor(getResources().getColor(R.color.primary_text));
			message.setGravity(Gravity.START);
			message.setText(R.string.performance_tip);
			// Create check box
			final AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
			checkBox.setPadding(0, 0, 0, 0);
			checkBox.setText(R.string.dont_show_again);
			checkBox.setChecked(false);
			linearLayout.addView(message);
			linearLayout.addView(checkBox);
			layout.addView(linearLayout);
			// Create dialog
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.info).setView(layout).setCancelable(false).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (checkBox.isChecked())
								BrilarixActivity.setShowPerformanceTip(false);
						}
					}
			).show();
		}

		// Level indicators
		leftIndicator = findViewById(R.id.level_indicator_left);
		rightIndicator = findViewById(R.id.level_indicator_right);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop playback when pause
		if (playing) {
			// Switch button to play icon
			playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
			stopPlayback();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted so unsaved changes can be confirmed, the same as the home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mixer_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stop playback
		if (playing) {
			// Switch button to play icon
			playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
			stopPlayback();
		}

		// Return to parent
		if (item.getItemId() == R.id.mixer_menu_ok) {
			saveAndExit();
			return true;
		} else if (item.getItemId() == R.id.mixer_menu_preferences) {
			Intent preferencesIntent = new Intent(this, Preferences.class);
			startActivity(preferencesIntent);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			handleBack();
			return true;
		}

		return false;
	}

	/**
	 * Returns the (saved) pan of a track, ranging from - 100 to +100, for 100% left to 100% right.
	 *
	 * @param track Track index.
	 * @return      Pan of track track.
	 */
	public static int getSavedPan(int track) {
		return savedPans[track];
	}

	/**
	 * Returns the pan of a track, ranging from - 100 to +100, for 100% left to 100% right.
	 *
	 * @param track Track index.
	 * @return      Pan of track track.
	 */
	public static int getPan(int track) {
		return pans[track];
	}

	/**
	 * Returns the (saved) level of a track, in dB * 10.
	 *
	 * @param track Track index.
	 * @return      Level of track track.
	 */
	public static int getSavedLevel(int track) {
		return savedLevels[track];
	}

	/**
	 * Returns the level of a track, in dB * 10.
	 *
	 * @param track Track index.
	 * @return      Level of track track.
	 */
	public static int getLevel(int track) {
		return levels[track];
	}

	/**
	 * Loads master settings from file.
	 */
	public static void loadMasterState() {
		loadMixerSettings();

		savedMasterVolume = masterVolume;
		// The master volume is stored in tenths of a dB, so 10^(v / 200) equals 10^(dB / 20), the
		// amplitude gain. For example, -60 is -6.0 dB, which gives about 0.501.
		masterGain = (float) Math.pow(10.0, (double) savedMasterVolume / 200.0);
	}

	/**
	 * Per-track flags of changed levels.
	 *
	 * @return Array.
	 */
	public static boolean[] getLevelChanged() {
		return levelChanged;
	}

	/**
	 * Checks if mixer pans has changed.
	 *
	 * @return True if changed.
	 */
	private boolean hasPanChanges() {
		for (int i = 0; i < 8; i ++)
			if (pans[i] != savedPans[i] && !TrackBank.isMissing(i))
				return true;

		return false;
	}

	/**
	 * Checks if master level has changed.
	 *
	 * @return True if changed.
	 */
	private boolean hasMasterChange() {
		return masterVolume != savedMasterVolume;
	}

	/**
	 * Checks if levels had changed, and records which of them.
	 *
	 * @return True if any track has changed.
	 */
	private boolean updateLevelChanges() {
		boolean levelHasChanges = false;

		for (int i = 0; i < 8; i ++)
			if (levels[i] != savedLevels[i] && !TrackBank.isMissing(i)) {
				levelChanged[i] = true;
				levelHasChanges = true;
			} else
				levelChanged[i] = false;

		return levelHasChanges;
	}

	/**
	 * Saves mixer parameters and return to parent.
	 */
	private void saveAndExit() {
		stopPlayback();

		// Save master
		if (hasMasterChange())
			saveMixerSettings();

		boolean panHasChanges = hasPanChanges();
		// This call also fills levelChanged, which the save loop below relies on.
		boolean levelHasChanges = updateLevelChanges();

		if (!panHasChanges && !levelHasChanges) {
			Intent mixerIntent = new Intent();
			setResult(RESULT_CANCELED, mixerIntent);
			finish();
		} else {
			// Save mixer
			if (panHasChanges)
				savePans(pans);
			// Save levels
			if (levelHasChanges)
				for (int i = 0; i < 8; i ++)
					if (levelChanged[i])
						BrilarixActivity.saveTrackLevel(i, levels[i]);

			// Return to parent
			Intent mixerIntent = new Intent();
			setResult(RESULT_OK, mixerIntent);
			finish();
		}
	}

	/**
	 * Handles back button.
	 */
	private void handleBack() {
		// Switch button to play icon
		playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
		stopPlayback();

		// Evaluation short-circuits, so if pans changed, levelChanged is not refreshed here. It
		// matters only for the flags, not for the decision.
		if (hasPanChanges() || updateLevelChanges() || hasMasterChange()) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle(R.string.cancel)
						 .setMessage(R.string.confirm_cancel)
						 .setCancelable(true)
						 .setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent mixerIntent = new Intent();
									setResult(RESULT_CANCELED, mixerIntent);
									finish();
								}
							} )
						 .setNegativeButton(R.string.no, null)
						 .show();
		} else {
			// Return to parent
			Intent mixerIntent = new Intent();
			setResult(RESULT_CANCELED, mixerIntent);
			finish();
		}
	}

	/**
	 * Thread-safe read access to pans.
	 *
	 * @return Array of pans, in % (from - 100 to + 100).
	 */
	public static synchronized int[] getPans() {
		// This returns the live array rather than a copy, so callers see later edits.
		return pans;
	}

	/**
	 * Gains corresponding to track level changes.
	 *
	 * @return Array of gains.
	 */
	public static synchronized float[] getLevelGains() {
		// A new array is built on each call from the current levels.
		float[] levelGains = new float[8];

		for (int track = 0; track < 8; track ++)
			levelGains[track] = (float) Math.pow(10.0, (double) (levels[track] - savedLevels[track]) / 200.0);

		return levelGains;
	}

	/**
	 * Thread-safe read access to master gain.
	 */
	public static synchronized float getMasterGain() {
		return masterGain;
	}

	/**
	 * Updates pan list and display after a pan seek bar movement.
	 *
	 * @param id Track number.
	 */
	private void onPanChanged(int id) {
		// Get pan value in % and update pan array
		int newPan = 10 * (panSeekBars[id].getProgress() - 10);
		updatePanText(id, newPan);
		pans[id] = newPan;
	}

	/**
	 * Updates a pan text view.
	 *
	 * @param id  Track number.
	 * @param pan New pan value.
	 */
	private void updatePanText(int id, int pan) {
		if (pan == 0) {
			panTexts[id].setText(getResources().getString(R.string.pan) + ": "
						  + getResources().getString(R.string.centered));
		} else if (pan < 0) {
			panTexts[id].setText(getResources().getString(R.string.pan) + ": "
						  + Integer.toString(-pan) + "% "
						  + getResources().getString(R.string.left));
		} else {
			panTexts[id].setText(getResources().getString(R.string.pan) + ": "
						  + Integer.toString(pan) + "% "
						  + getResources().getString(R.string.right));
		}
	}

	/**
	 * Updates level list and display after a level seek bar movement.
	 *
	 * @param id Track number.
	 */
	private void onLevelChanged(int id) {
		// Get level value in dB * 10 and update level array, under the lock the playback thread
		// reads it with
		synchronized (Mixer.class) {
			levels[id] = levelSeekBars[id].getProgress() - 200;
		}
		updateLevelText(id, levels[id]);
	}

	/**
	 * Updates master volume after master seek bar movement.
	 */
	private void onMasterChanged() {
		// Get master volume value
		masterVolume = (masterSeekBar.getProgress() - 40) * 5;
		// Update master text view
		float masterDb = (float) masterVolume / 10.0f;
		masterText.setText(getResources().getString(R.string.master_volume) + ": "
				    + String.format("%+.1f", masterDb) + " dB");
		// Update global gain from master value, under the lock of getMasterGain
		synchronized (Mixer.class) {
			masterGain = (float) Math.pow(10.0, (double) masterVolume / 200.0);
		}
	}

	/**
	 * Updates a level text view.
	 *
	 * @param id    Track number.
	 * @param level New level value.
	 */
	private void updateLevelText(int id, int level) {
		// Get total level
		float levelDb = (float) level / 10.0f;
		// The colour reflects the level the track would reach, meaning its base peak plus this
		// adjustment. Only the adjustment is shown as text.
		float totalLevelDb = baseLevels[id] + levelDb;

		// Set color in function of overall level
		levelTexts[id].setPaintFlags(levelTexts[id].getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		if (!TrackBank.isMissing(id)) {
			// Thresholds: at or below -2 dB is green, at or below -1 dB is yellow, and above that
			// is red, with strike-through from 0 dB up.
			if (totalLevelDb <= -2.0f)
				levelTexts[id].setTextColor(ContextCompat.getColor(BrilarixActivity.getAppContext(), R.color.green));
			else if (totalLevelDb <= -1.0f)
				levelTexts[id].setTextColor(ContextCompat.getColor(BrilarixActivity.getAppContext(), R.color.yellow));
			else {
				levelTexts[id].setTextColor(ContextCompat.getColor(BrilarixActivity.getAppContext(), R.color.red));
				if (totalLevelDb >= 0.0f)
					levelTexts[id].setPaintFlags(levelTexts[id].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		// Update level text view
		levelTexts[id].setText(getResources().getString(R.string.level) + ": "
						+ String.format("%+.1f", levelDb) + " dB");
	}

	/**
	 * Starts playback.
	 *
	 * @param trackPosition Position of the player seek bar.
	 */
	private void startPlayback(int trackPosition) {
		PlaybackState playbackState = BrilarixActivity.playbackState;

		// Reset level indicators
		leftIndicator.resetState();
		rightIndicator.resetState();
		leftIndicator.invalidate();
		rightIndicator.invalidate();

		// Get preferences
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Playback channels
		boolean playbackStereo = sharedPreferences.getBoolean("mixer_stereo", true);
		// Preamp gain
		int preampStream = Preferences.audioStreamType(sharedPreferences.getString("preamp", "0"));

		// Start playback
		int playbackStatus = playbackState.startPlayback(
				false,
				0, 0,
				null, handler, false,
				trackPosition, 0,
				0,
				playbackStereo, true, false,
				preampStream
		);

		// Set playing flag
		playing = true;

		// Stop if the project has nothing to play
		if (playbackStatus == 1) {
			// Switch button to play icon
			playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
			playing = false;

			// Display warning message
			Toast toast = Toast.makeText(getApplicationContext(), R.string.no_playable_track, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Stops playback.
	 */
	private void stopPlayback() {
		// playing is cleared even if nothing was playing. saveAndExit and handleBack call this
		// unconditionally.
		PlaybackState.advanceState();

		// Set playing flag
		playing = false;

		// Reset level indicators
		leftIndicator.resetState();
		rightIndicator.resetState();
		leftIndicator.invalidate();
		rightIndicator.invalidate();
	}

	/**
	 * Saves [MasterVolumedBx10] to Mixer.ini file.
	 */
	private static void saveMixerSettings() {
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter fileWriter = null;

		String fileName = BrilarixActivity.getWorkingDir();
		// Append 'Mixer.ini'
		fileName +=  "Mixer.ini";

		// Project file
		File file = new File(fileName);

		// Write output
		try {
			fileOutputStream = new FileOutputStream(file);
			fileWriter = new OutputStreamWriter(fileOutputStream);
			// Write global level parameter
			fileWriter.write("[MasterVolumedBx10]\n");
			fileWriter.write(Integer.toString(masterVolume) + "\n");
			// Flush file
			fileWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clean up
			try {
				fileWriter.close();
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load [MasterVolumedBx10] from Mixer.ini file.
	 */
	private static void loadMixerSettings() {
		// The default is 0 dB when the file is absent or has no matching entry.
		masterVolume = 0;

		String fileName = BrilarixActivity.getWorkingDir();
		// Append 'Mixer.ini'
		fileName +=  "Mixer.ini";

		// Project file
		File file = new File(fileName);

		// Do not proceed if Mixer.ini does not exists
		if (!file.exists())
			return;

		// Initialize buffer to file size
		char[] buffer = new char[(int) (file.length() * 2)];
		FileInputStream fileInputStream = null;
		InputStreamReader fileReader = null;
		String content = null;

		// Read file
		try {
			fileInputStream = new FileInputStream(file);
			fileReader = new InputStreamReader(fileInputStream);
			fileReader.read(buffer);
			content = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable file keeps the default
			return;
		} finally {
			// Clean up
			try {
				fileReader.close();
				fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String[] lines = content.split("\n");

		// Loop over lines
		for (int i = 0; i < lines.length - 1; i += 2)
			if (lines[i].equals("[MasterVolumedBx10]"))
				masterVolume = Integer.parseInt(lines[i + 1]);
	}

	/**
	 * Saves pan array to Panorama.ini file.
	 *
	 * @param pans Array of pans, in [- 100, + 100].
	 */
	public static void savePans(int[] pans) {
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter fileWriter = null;

		String fileName = BrilarixActivity.getWorkingDir();
		// Append 'Panorama.ini'
		fileName +=  "Panorama.ini";

		// Project file
		File file = new File(fileName);

		// Write output
		try {
			fileOutputStream = new FileOutputStream(file);
			fileWriter = new OutputStreamWriter(fileOutputStream);
			// One pan per line in track order, the same order loadPans reads back.
			for (int pan : pans)
				fileWriter.write(Integer.toString(pan) + "\n");
			// Flush file
			fileWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clean up
			try {
				fileWriter.close();
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load pan array from Panorama.ini file.
	 *
	 * @param pans Array of pans, to be filled.
	 */
	public static void loadPans(int[] pans) {
		// Project file
		File file = new File(BrilarixActivity.getWorkingDir() + "Panorama.ini");

		// Initialise to zero
		Arrays.fill(pans, 0);

		// Load file if exists
		if (!file.exists())
			return;

		// Read lines
		String[] lines = BrilarixActivity.readLines(file);

		// Parse pans
		int i = 0;

		// Extra lines beyond the array length are ignored.
		while (i < lines.length && i < pans.length) {
			try {
				pans[i] = Integer.parseInt(lines[i]);
			} catch (Exception e) {
				// An unparsable line falls back to centre instead of aborting the load.
				pans[i] = 0;
			} finally {
				// Make sure pan range is within [- 100, + 100]
				pans[i] = Math.max(- 100, pans[i]);
				pans[i] = Math.min(pans[i], 100);
			}

			i ++;
		}
	}
}
