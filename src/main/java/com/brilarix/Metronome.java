/*
 * Screen for editing the metronome settings: tempo, start delay, beats per bar, number of bars and
 * first-beat accent. The settings live in static fields that other classes read through the
 * getters. Each reader parses an edit box straight into its static, so typing changes the shared
 * values live and the text watcher refreshes the length label. OK validates, saves and sets up
 * ToneSynth, while home or back reloads the saved file to undo the edits. Settings persist in
 * Metronome.ini as alternating header and value lines, and a tap area estimates a tempo into the
 * tempo box.
 */
package com.brilarix;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class Metronome extends AppCompatActivity
{
	/**
	 * Defaults stay in use until a settings file is read, and are written out when no file exists.
	 */
	private static int tempo = 120;
	private static int startDelay = 1;
	private static int beatsPerBar = 4;
	private static int numBars = 10;
	private static boolean accentFirstBeat = true;

	/**
	 * Ring buffer of the last four tap times in uptime milliseconds. tapIndex is the newest slot,
	 * tapStartIndex the oldest, and tapCount the number held (1 to 4), which is 0 only before the
	 * first tap.
	 */
	private long[] tapTimes = new long[4];
	private int tapIndex;
	private int tapCount;
	private int tapStartIndex;

	private TextWatcher tempoWatcher;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metronome);
		setSupportActionBar(findViewById(R.id.metronome_toolbar));
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(R.string.metronome);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attached to all four edit boxes, so any edit recomputes the length label.
		tempoWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Metronome.this.updateLengthLabel();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		};

		// Clearing the flag forces a fresh read of the file each time this screen opens.
		loaded = false;
		loadSettingsOnce();

		TextView v = findViewById(getResources().getIdentifier("metro_text_tempo", "id", getPackageName()));
		v.setText(getResources().getString(R.string.tempo) + "\n[30 - 300 BPM]");

		v = findViewById(getResources().getIdentifier("metro_text_start_delay", "id", getPackageName()));
		v.setText(getResources().getString(R.string.start_delay) + "\n[1 - 10 sec]");

		v = findViewById(getResources().getIdentifier("metro_text_beats_per_bar", "id", getPackageName()));
		v.setText(getResources().getString(R.string.beats_per_bar) + "\n[1 - 16]");

		v = findViewById(getResources().getIdentifier("metro_text_num_bars", "id", getPackageName()));
		v.setText(getResources().getString(R.string.num_bars) + "\n[1 - 500]");


		EditText e = findViewById(getResources().getIdentifier("metro_edit_tempo", "id", getPackageName()));
		e.setText(Integer.toString(tempo));
		e.addTextChangedListener(tempoWatcher);

		e = findViewById(getResources().getIdentifier("metro_edit_start_delay", "id", getPackageName()));
		e.setText(Integer.toString(startDelay));
		e.addTextChangedListener(tempoWatcher);

		e = findViewById(getResources().getIdentifier("metro_edit_beats_per_bar", "id", getPackageName()));
		e.setText(Integer.toString(beatsPerBar));
		e.addTextChangedListener(tempoWatcher);

		e = findViewById(getResources().getIdentifier("metro_edit_num_bars", "id", getPackageName()));
		e.setText(Integer.toString(numBars));
		e.addTextChangedListener(tempoWatcher);


		AppCompatCheckBox cb = findViewById(getResources().getIdentifier("metro_accent_first_beat", "id", getPackageName()));
		cb.setChecked(accentFirstBeat);

      	// Reads all four boxes back into the statics and shows the resulting length.
      	updateLengthLabel();

		tapIndex = 0;
		tapStartIndex = 0;
		tapCount = 0;

		TextView t = findViewById(R.id.tap_area);
		t.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN)
				{
					long now = SystemClock.uptimeMillis();
					EditText e = findViewById(R.id.metro_edit_tempo);

					// One tap gives no interval, so the first one only records its time and clears
					// the tempo box.
					if (tapCount == 0)
					{
						tapIndex = 0;
						tapStartIndex = tapIndex;
						tapCount = 1;
						tapTimes[tapIndex] = now;

						e.setText("");

						return true;
					}
					// Landing on the oldest slot means the buffer is full, so the start moves
					// forward and the oldest tap is dropped.
					tapIndex++;
					if (tapIndex > 3)
						tapIndex = 0;

					if (tapIndex == tapStartIndex)
					{
						tapStartIndex++;
						if (tapStartIndex > 3)
							tapStartIndex = 0;
					}

					tapTimes[tapIndex] = now;

					float span = (tapTimes[tapIndex] - tapTimes[tapStartIndex]) / 1000.0f;
					if (tapCount < 4)
						tapCount++;
					// tapCount taps span tapCount - 1 intervals: taps at 0, 500 and 1000 ms give 2
					// / 1.0 s * 60 = 120 BPM. Once four taps are held, each new tap replaces the
					// oldest and three intervals are averaged.
					int bpm = (int) ((float) (tapCount - 1) / span * 60.0f + 0.5f);

					// A rate under 10 BPM, such as two taps more than 6 s apart, restarts the
					// sequence with this tap as the first.
					if (bpm < 10)
					{
						tapStartIndex = tapIndex;
						tapCount = 1;

						e.setText("");
						return true;
					}

					// Setting the text fires the watcher, which also stores the tapped tempo in
					// the static.
					e.setText(Integer.toString(bpm));
				}

				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.ok_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.ok_menu_ok)
		{
			boolean valid = true;

			// The && chain stops at the first invalid field and leaves later boxes unread. An
			// out-of-range value stays in its static, because each reader assigns before it checks
			// the range.
			valid = valid && readTempo();
			valid = valid && readStartDelay();
			valid = valid && readBeatsPerBar();
			valid = valid && readNumBars();

			if (valid)
			{
				applyAndFinish();
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.invalid_entry, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			return true;
		}
		else if (item.getItemId() == android.R.id.home)
		{
			cancelAndFinish();

			return true;
		}

		return false;
	}


	/**
	 * Return values are ignored here, so out-of-range or partly typed numbers still feed the
	 * label.
	 */
	private void updateLengthLabel()
	{
		readTempo();
		readStartDelay();
		readBeatsPerBar();
		readNumBars();

		// Length is the start delay plus the period of every beat: the defaults give 1 + 10 * 4 /
		// (120 / 60) = 21 s, so 21050 ms shows 0:21.0.
		float seconds = (float) startDelay + (float) numBars * (float) beatsPerBar / ((float) tempo / 60.0f);
		// round to the nearest tenth of a second
		int millis = (int) (seconds * 1000.0f) + 50;
		int min = millis / 60000;
		millis -= min * 60000;
		int sec = millis / 1000;
		millis -= sec * 1000;
		int tenths = millis / 100;
		String s = String.format(Locale.US, "%d" + ":" + "%02d" + "." + "%d", min, sec, tenths);
		// Negative inputs show dashes. A tempo of 0 makes the length infinite; the cast saturates
		// to the largest int and adding 50 wraps it negative, so dashes appear then too.
		if (min < 0 || sec < 0 || tenths < 0)
			s = "-" + ":" + "--" + "." + "-";

		TextView t = findViewById(getResources().getIdentifier("metro_length", "id", getPackageName()));
		t.setText("(" + getResources().getString(R.string.length) + ": " + s + ")");
	}

	private void applyAndFinish()
	{
		AppCompatCheckBox cb = findViewById(getResources().getIdentifier("metro_accent_first_beat", "id", getPackageName()));
		// The accent box is read only on OK, and everything is saved before ToneSynth builds the
		// pattern at the app's sample rate.
		accentFirstBeat = cb.isChecked();

		saveSettings();

		ToneSynth.setupPattern(startDelay, tempo, beatsPerBar, numBars, BrilarixActivity.sampleRate, accentFirstBeat);
		setResult(RESULT_OK, new Intent());

		finish();
	}

	private void cancelAndFinish()
	{
		// The fields read while typing go back to the saved settings.
		loadSettings();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back cancels the same way as the home button.
		cancelAndFinish();
	}


	/**
	 * Static, so one flag covers every instance of this screen and also the marker overlay's first
	 * draw.
	 */
	private static boolean loaded = false;

	public static synchronized void loadSettingsOnce()
	{
		if (loaded)
			return;

		loaded = true;

		File f = new File(BrilarixActivity.getDataPath() + "Metronome.ini");

		// A missing file is created from the current statics, so the first run writes the
		// defaults.
		if (!f.exists())
			saveSettings();
		else
			loadSettings();
	}

	public static int getTempo()
	{
		return tempo;
	}

	public static int getStartDelay()
	{
		return startDelay;
	}

	public static int getBeatsPerBar()
	{
		return beatsPerBar;
	}

	/**
	 * Each reader stores the parsed number even when it is out of range, and returns whether it
	 * lies in the allowed range. A non-numeric entry leaves the static unchanged and returns
	 * false.
	 */
	private boolean readTempo()
	{
		EditText e = findViewById(getResources().getIdentifier("metro_edit_tempo", "id", getPackageName()));

		try
		{
			tempo = Integer.parseInt(e.getText().toString().trim());
		}
		catch (NumberFormatException x)
		{
			return false;
		}

		return (tempo >= 30 && tempo <= 300);
	}

	private boolean readStartDelay()
	{
		EditText e = findViewById(getResources().getIdentifier("metro_edit_start_delay", "id", getPackageName()));

		try
		{
			startDelay = Integer.parseInt(e.getText().toString().trim());
		}
		catch (NumberFormatException x)
		{
			return false;
		}

		return (startDelay >= 1 && startDelay <= 10);
	}

	private boolean readBeatsPerBar()
	{
		EditText e = findViewById(getResources().getIdentifier("metro_edit_beats_per_bar", "id", getPackageName()));

		try
		{
			beatsPerBar = Integer.parseInt(e.getText().toString().trim());
		}
		catch (NumberFormatException x)
		{
			return false;
		}

		return (beatsPerBar >= 1 && beatsPerBar <= 16);
	}

	private boolean readNumBars()
	{
		EditText e = findViewById(getResources().getIdentifier("metro_edit_num_bars", "id", getPackageName()));

		try
		{
			numBars = Integer.parseInt(e.getText().toString().trim());
		}
		catch (NumberFormatException x)
		{
			return false;
		}

		return (numBars >= 1 && numBars <= 500);
	}


	/**
	 * Writes each setting as a bracketed header line followed by its value line, the layout
	 * loadSettings reads in pairs; errors are only printed.
	 */
	private static void saveSettings()
	{
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;

		File f = new File(BrilarixActivity.getDataPath() + "Metronome.ini");

		try
		{
			fos = new FileOutputStream(f);
			writer = new OutputStreamWriter(fos);
			writer.write("[Tempo]\n");
			writer.write(Integer.toString(tempo) + "\n");
			writer.write("[StartDelay]\n");
			writer.write(Integer.toString(startDelay) + "\n");
			writer.write("[BeatsPerBar]\n");
			writer.write(Integer.toString(beatsPerBar) + "\n");
			writer.write("[NumBars]\n");
			writer.write(Integer.toString(numBars) + "\n");
			writer.write("[AccentFirstBeat]\n");
			writer.write(Boolean.toString(accentFirstBeat) + "\n");
			writer.flush();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		finally
		{
			try
			{
				writer.close();
				fos.close();
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
	}

	private static void loadSettings()
	{
		FileInputStream fis = null;
		InputStreamReader is = null;
		String fileContents = null;

		File f = new File(BrilarixActivity.getDataPath() + "Metronome.ini");
		// The buffer holds twice the byte length in chars and is filled by one read call. Unfilled
		// chars stay '\0' and form a last piece after the final newline.
		char[] inputBuffer = new char[(int) (f.length() * 2L)];

		try
		{
			fis = new FileInputStream(f);
			is = new InputStreamReader(fis);
			is.read(inputBuffer);
			fileContents = new String(inputBuffer);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
				fis.close();
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}

		String[] line = fileContents.split("\n");
		// Takes lines as header and value pairs from index 0 and skips an unpaired last piece.
		// Unknown headers are ignored, and a non-numeric value makes parseInt throw
		// NumberFormatException out of this method.
		for (int i = 0; i < line.length - 1; i += 2)
		{
			if (line[i].equals("[Tempo]"))
				tempo = Integer.parseInt(line[i + 1]);
			if (line[i].equals("[StartDelay]"))
				startDelay = Integer.parseInt(line[i + 1]);
			if (line[i].equals("[BeatsPerBar]"))
				beatsPerBar = Integer.parseInt(line[i + 1]);
			if (line[i].equals("[NumBars]"))
				numBars = Integer.parseInt(line[i + 1]);
			if (line[i].equals("[AccentFirstBeat]"))
				accentFirstBeat = Boolean.parseBoolean(line[i + 1]);
		}
	}
}
