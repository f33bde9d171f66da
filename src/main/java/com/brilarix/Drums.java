/*
 * Hosts a drum pattern editor with eight patterns and a sequencer tab, and turns the arranged
 * patterns into one step list for ToneSynth. Each pattern is kept as a flat list of (step,
 * instrument, velocity) triples sorted by step, then instrument. The composer view reads and edits
 * those lists through the DrumsData callbacks, and each pattern is saved to its own text file,
 * with tempo, start delay, level and default velocity in a separate settings file. Ten drum
 * samples are decoded and resampled on a background task whose end is signalled by loadLatch, and
 * a play or generate request made before then is recorded and replayed when loading completes.
 * Generating audio saves everything and finishes with RESULT_OK, while the exits through
 * confirmExit finish with RESULT_CANCELED.
 */
package com.brilarix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.full.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the radio-group listener for the velocity dialog, and DrumsData so the composer view
 * can query and change the pattern lists held here.
 */
public class Drums extends AppCompatActivity

								implements RadioGroup.OnCheckedChangeListener,
                                DrumsComposerView.DrumsData {
	
	/**
	 * Writes spinner choices back into the current pattern's size or into the global level and
	 * default velocity. Each branch first compares the position with the stored value, so a
	 * selection that only repeats the current value, as when setSelection restores it, marks
	 * nothing as modified.
	 */
	public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
	        if(adapter == barsSpinner) {
		        // Spinner positions are zero-based counts, so position 1 means two bars; the same
		        // offset of one applies to beats and subbeats.
		        if(position != bars[currentPattern]-1) {
		        	bars[currentPattern] = position+1;
			        composerView.setGroupCount(bars[currentPattern]);
			        patternModified[currentPattern] = true;
		        }
	        }
	        else if (adapter == beatsSpinner) {
		        if(position != beats[currentPattern]-1) {
		        	beats[currentPattern] = position+1;
			        composerView.setSubgroupCount(beats[currentPattern]);
			        patternModified[currentPattern] = true;
		        }			        
	        }
	        else if (adapter == subbeatsSpinner) {
		        if(position != subbeats[currentPattern]-1) {
		        	subbeats[currentPattern] = position+1;
			        composerView.setStepCount(subbeats[currentPattern]);
			        patternModified[currentPattern] = true;
		        }			        
	        }
	        else if (adapter == levelSpinner) {
		        // Level positions 0..12 map to 0..-12 dB, so position 3 stores -3 and a stored -3
		        // matches position 3 without change.
		        if(position != -levelDb)	{
		        	levelDb = -position;
		        	settingsChanged = true;
		        }
	        }
	        else if (adapter == defaultVelocitySpinner) {
		        // Compared through velocityToIndex so a stored value outside 0..-12 still maps to
		        // a valid spinner position.
		        if(position != velocityToIndex(defaultVelocityDb))	{
		        	defaultVelocityDb = indexToDb(position);
		        	settingsChanged = true;
		        }
	        }
	    }
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Decodes all ten samples off the UI thread; loadLatch is what the rest of the activity waits
	 * on to know loading has finished or stopped.
	 */
	private class SampleLoadTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute()
        {
			// The dialog is only built here; generateAudio and playPattern show it when they have
			// to wait, and onSamplesLoaded dismisses it.
			progressDialog = new ProgressDialog(Drums.this);
	   		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	   		progressDialog.setMessage(getResources().getString(R.string.drums_preparation));
	   		progressDialog.setIndeterminate(true);
       		progressDialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(Void... args)
        {
        	return loadAllSamples(args);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
        	onSamplesLoaded(result);
        }

        protected Integer loadAllSamples(Void... args)
        {
        	// Stop loading further samples once cancelled, but always release the latch
        	loading: {
	        	// The array index is the instrument number used in pattern events, in the same
	        	// order as the label rows drawn in selectPattern.
	        	sampleData[0] = loadSample(R.raw.bass_drum);
	        	if(isCancelled()) break loading;
	        	sampleData[1] = loadSample(R.raw.snare_drum);
	        	if(isCancelled()) break loading;
	        	sampleData[2] = loadSample(R.raw.tom1);
	        	if(isCancelled()) break loading;
	        	sampleData[3] = loadSample(R.raw.tom2);
	        	if(isCancelled()) break loading;
	        	sampleData[4] = loadSample(R.raw.tom3);
	        	if(isCancelled()) break loading;
	        	sampleData[5] = loadSample(R.raw.break1);
	        	if(isCancelled()) break loading;
	        	sampleData[6] = loadSample(R.raw.crash);
	        	if(isCancelled()) break loading;
	        	sampleData[7] = loadSample(R.raw.ride);
	        	if(isCancelled()) break loading;
	        	sampleData[8] = loadSample(R.raw.hihat1);
	        	if(isCancelled()) break loading;
	        	sampleData[9] = loadSample(R.raw.hihat2);
        	}
	        
	        // Counted down whether or not the block was left early, so the await in confirmExit
	        // also returns after a cancel.
	        loadLatch.countDown();
	        
	        return 0;
        }

        protected void onSamplesLoaded(Integer setupResult)
        {
        	progressDialog.dismiss();
        	
        	// Replays a generate or play request that arrived while loading; pendingPlayIndex
        	// stays -1 when no play was requested.
        	if(generatePending) generateAudio();
        	if(pendingPlayIndex >= 0) playPattern(pendingPlayIndex);
        }
	}

	final Context context = this;

    private FragmentTabHost     tabHost;
    private DrumsComposerView   composerView;
    private Spinner barsSpinner;
    private Spinner beatsSpinner;
    private Spinner subbeatsSpinner;
    private Spinner levelSpinner;
    private Spinner defaultVelocitySpinner;
    private SequencerView       sequencerView;
    private EditText            tempoEdit;
    private EditText            startDelayEdit;
    /**
     * Static so getDefaultVelocityDb can return it without an instance; held in dB from 0 down to
     * -12.
     */
    private static int			defaultVelocityDb;
    /**
     * Per-pattern sizes indexed 0..7; a pattern spans bars*beats*subbeats steps, which is 32 for
     * the default 2x4x4.
     */
    private int[] bars = new int[8];
	private int[] beats = new int[8];
	private int[] subbeats = new int[8];
	/**
	 * One list per pattern of flattened triples (step, instrument, velocity), ascending by step
	 * and within a step by instrument; getCellVelocity, setNoteVelocity and clearCell rely on that
	 * order to stop early or insert in place.
	 */
	private ArrayList<ArrayList<Integer>> patternEvents;
	private int currentPattern;
	private int selectedStep;
	private int selectedInstrument;
	private int tempo;
	private int startDelay;
	private int levelDb;
	/**
	 * Set by buildPatternEvents to the largest number of instruments hit on any single step; 0
	 * afterwards means the pattern has no hits.
	 */
	private int maxHitsPerStep;
	private boolean[] patternModified = new boolean[8];
	private boolean settingsChanged;
	private RadioGroup velocityGroup;
	private AppCompatRadioButton[] velocityButtons;
	/**
	 * One-element placeholders until SampleLoadTask replaces each row with resampled PCM.
	 */
	private short[][] sampleData = new short[10][1];
	private AsyncTask<Void, Void, Integer> loadTask;
	/**
	 * Count 0 means nothing is playing; playPattern swaps in a count-1 latch and hands it to
	 * ToneSynth.playSample.
	 */
	private CountDownLatch renderLatch = new CountDownLatch(0);
	/**
	 * Starts open and is replaced with a count-1 latch in onCreate just before the load task is
	 * started.
	 */
	private CountDownLatch loadLatch = new CountDownLatch(0);
	private AlertDialog.Builder velocityDialogBuilder;
	private AlertDialog velocityDialog;
	private ProgressDialog progressDialog;
	/**
	 * Set when a generate request arrives before the samples are ready.
	 */
	private boolean generatePending;
	/**
	 * Pattern index of a play request waiting for the samples; -1 means none.
	 */
	private int pendingPlayIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drums);

        Toolbar toolbar = findViewById(R.id.drums_toolbar);
        setSupportActionBar(toolbar);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		// Tab tags are -1 for the sequencer and 0..7 for the patterns, while the indicators show
		// 1..8.
		tabHost.addTab(tabHost.newTabSpec("-1").setIndicator("Seq", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator("1", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("1").setIndicator("2", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("2").setIndicator("3", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("3").setIndicator("4", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("4").setIndicator("5", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("5").setIndicator("6", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("6").setIndicator("7", null), DrumsFragment.class, null);
	    tabHost.addTab(tabHost.newTabSpec("7").setIndicator("8", null), DrumsFragment.class, null);

        tabHost.setCurrentTab(0);


	    File file = new File(BrilarixActivity.getDataPath() + "Drums.ini");
	    // First run: write defaults so the settings file exists; indexToDb(velocityToIndex(0))
	    // evaluates to 0 dB.
	    if(!file.exists())
	    {
		    tempo = 120;
		    startDelay = 1;
		    levelDb = 0;
		    defaultVelocityDb = indexToDb(velocityToIndex(0));
		    saveSettings();
	    }
	    else loadSettings();
	
	    // The latch is created before the task starts, so no code can see an open latch while
	    // loading is under way.
	    loadLatch = new CountDownLatch(1);
	    generatePending = false;
	    pendingPlayIndex = -1;
	    // Runs on the thread pool executor rather than the serial default, so it does not queue
	    // behind other AsyncTasks.
	    loadTask = new SampleLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	    velocityGroup = new RadioGroup(Drums.this);
	    velocityButtons = new AppCompatRadioButton[13];
	    velocityGroup.setPadding(dpToPx(30),  dpToPx(10),  dpToPx(20),  dpToPx(30));
	    velocityGroup.setOrientation(RadioGroup.VERTICAL);
	    velocityGroup.setGravity(Gravity.LEFT);
	    velocityGroup.setOnCheckedChangeListener(this);

		String[] velocityArray = getResources().getStringArray(R.array.drums_velocity_array);

	    // Button ids equal their index 0..12, which onCheckedChanged negates to get the velocity
	    // in dB.
	    for(int i=0; i<13; i++)
	    {
		    velocityButtons[i] = new AppCompatRadioButton(this);
		    velocityButtons[i].setPadding(dpToPx(10), 0, 0, 0);
		    velocityButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		    velocityButtons[i].setText(velocityArray[i]);
		    velocityButtons[i].setId(i);
		    velocityGroup.addView(velocityButtons[i]);
	    }

	    final ScrollView velocityScrollView = new ScrollView(this);
	    velocityScrollView.setPadding(0, dpToPx(10), 0, 0);
	    velocityScrollView.addView(velocityGroup);

	    velocityDialogBuilder = new AlertDialog.Builder(this);
	    velocityDialogBuilder.setTitle(R.string.drums_velocity);
	    velocityDialogBuilder.setView(velocityScrollView);
	    velocityDialogBuilder.setCancelable(true);
	    velocityDialog = velocityDialogBuilder.create();

		// Shown on each start until the user ticks the checkbox and confirms; the choice is
		// persisted through BrilarixActivity.
		if(BrilarixActivity.showDrumsVelocityInfo())
		{
			final LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayout.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

			final ScrollView scrollView = new ScrollView(this);

			TextView velocityHelpText = new TextView(this);
			velocityHelpText.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
			velocityHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			velocityHelpText.setText(getResources().getString(R.string.drums_velocity_message));

			final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
			dontShowAgain.setText(R.string.dont_show_again);
			dontShowAgain.setChecked(false);

			linearLayout.addView(velocityHelpText);
			linearLayout.addView(dontShowAgain);
			scrollView.addView(linearLayout);

			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			infoDialogBuilder.setTitle(R.string.info);
			infoDialogBuilder.setView(scrollView);
			infoDialogBuilder.setCancelable(false);
			infoDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dontShowAgain.isChecked())
						BrilarixActivity.setShowDrumsVelocityInfo(false);
				}
			});

			infoDialogBuilder.show();
		}

	    // Cleared after setup so only later edits count as unsaved settings.
	    settingsChanged = false;

	    patternEvents = new ArrayList<>(8);
	    // The empty list is added before loadPattern because loadPattern replaces the entry with
	    // set, which needs the index to exist.
	    for(int i=0; i<8; i++)	{
			patternEvents.add(new ArrayList<Integer>());
		    loadPattern(i);
		    // Loading fills the list through addEvent rather than the edit callbacks, so a freshly
		    // loaded pattern starts clean.
		    patternModified[i] = false;
	    }
    }

    @Override
    public void onPause() {
		super.onPause();

	    // Stops a running preview and blocks until its render latch is released before the
	    // activity goes to the background.
	    if(renderLatch.getCount() != 0)	{
		    ToneSynth.stop();

		    try {
			    renderLatch.await();
		    } catch (InterruptedException e1) {
			    e1.printStackTrace();
		    }
	    }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same save prompt as the close button instead of finishing
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Binds the composer view to a pattern, draws the instrument label column to match its rows,
     * and rewires the size spinners and the clear and play buttons for that pattern.
     */
    public void selectPattern(final int pattern)	{
	    currentPattern = pattern;
	
	    composerView = findViewById(R.id.DrumsComposerView);
	    composerView.setData(this, currentPattern, bars[pattern], beats[pattern], subbeats[pattern]);
		
	    // Instrument names image
		String[] instrumentArray = {"Bass", "Snare", "Tom 1", "Tom 2", "Tom 3", "Rimshot",
								"Crash", "Ride", "Hi-Hat 1", "Hi-Hat 2"}; 
		maxHitsPerStep = 0;
		
		Paint backgroundPaint = new Paint(); 
		backgroundPaint.setColor(ContextCompat.getColor(BrilarixActivity.getAppContext(), R.color.drums_outbgnd));
		
		Paint textPaint = new Paint();
	    textPaint.setTextSize(dpToPx(15));
	    textPaint.setAntiAlias(true);
	    textPaint.setColor(ContextCompat.getColor(BrilarixActivity.getAppContext(), R.color.drums_text));
	
	    Rect textBounds = new Rect();
	    // "Hi-Hat 2" is measured to size the label column; 8 is its full length.
	    textPaint.getTextBounds("Hi-Hat 2", 0, 8, textBounds);
	
	    // Width fits the measured label plus 15dp, and the height equals the composer bitmap so
	    // the label rows line up with the grid rows.
	    Bitmap instrumentBitmap = Bitmap.createBitmap(
			    	      				textBounds.width() + dpToPx(15),
			    	      				composerView.getBitmapHeight(), 
			    	      				Bitmap.Config.RGB_565);
	    Canvas instrumentCanvas = new Canvas(instrumentBitmap);
	    instrumentCanvas.drawPaint(backgroundPaint);
	    
        int y = composerView.getTitlelineHeight();
        int lineHeight = composerView.getLineHeight();
        int textX = dpToPx(5);
	    // Centres the text in the first row below the title line: with y=30, lineHeight=40 and
	    // text height 12, the baseline is 30+14+12=56.
	    int textY = y + (lineHeight - textBounds.height())/2 + textBounds.height();
	    
	    for(int i=0; i<instrumentArray.length; i++) {
	    	instrumentCanvas.drawText(instrumentArray[i], textX, textY, textPaint);
	    	textY += lineHeight; 
	    }
	    
	    // Grid lines start at the title line and repeat every row to the bitmap bottom, using the
	    // composer's own dark grid paint and spacing.
	    while(y < instrumentBitmap.getHeight())	{
	    	instrumentCanvas.drawLine(0.0f, (float)y, instrumentBitmap.getWidth(), (float)y, composerView.getPaintGridDark());
	    	y += lineHeight;
	    }
	    
	    ImageView instrumentsImageView = findViewById(R.id.DrumsInstrumentsImageView);
	    instrumentsImageView.setImageBitmap(instrumentBitmap);
	    
	    
	    // Bars and beats spinners
	    barsSpinner = findViewById(R.id.DrumsBarsSpinner);
	    beatsSpinner = findViewById(R.id.DrumsBeatsSpinner);
	    subbeatsSpinner = findViewById(R.id.DrumsSubbeatsSpinner);

        // Selections are restored before the listeners are attached; the equality checks in the
        // listener also keep later echoes from marking the pattern modified.
        barsSpinner.setSelection(bars[pattern]-1);
        beatsSpinner.setSelection(beats[pattern]-1);
        subbeatsSpinner.setSelection(subbeats[pattern]-1);

        // A separate listener per spinner works because each call tests which adapter fired it.
        barsSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        beatsSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        subbeatsSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        
        composerView.rebuildBitmap();

	    // Clear button
	    ImageView clearView = findViewById(R.id.drums_button_clear);
	    clearView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    confirmClearPattern(pattern);
		    }
	    });

	    // The play button passes this pattern's index, while playPattern builds its events from
	    // currentPattern.
	    ImageView playView = findViewById(R.id.drums_button_play);
	    playView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    playPattern(pattern);
		    }
	    });
    }
    
    /**
     * Binds the sequencer tab's views to the current settings and marks the settings dirty on any
     * text edit; the typed values are parsed only on generate or on a save at exit.
     */
    public void setupSequencerControls() {
	    sequencerView = findViewById(R.id.SequencerView);
	    
	    TextView text = findViewById(R.id.drums_text_tempo);
	    text.setText(getResources().getString(R.string.tempo) + "\n[30 - 300 BPM]");
	    text = findViewById(R.id.drums_text_start_delay);
	    text.setText(getResources().getString(R.string.start_delay) + "\n[1 - 10 sec]");
	    text = findViewById(R.id.drums_text_seq_help);
	    text.setTypeface(null, Typeface.ITALIC);
	    text.setText(getResources().getString(R.string.drums_seq_help));
	    
	    tempoEdit = findViewById(R.id.drums_edit_tempo);
	    tempoEdit.setText(Integer.toString(tempo));
	    tempoEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				settingsChanged = true;
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}	
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	    startDelayEdit = findViewById(R.id.drums_edit_start_delay);
	    startDelayEdit.setText(Integer.toString(startDelay));
	    startDelayEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				settingsChanged = true;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}	
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	    
	    levelSpinner = findViewById(R.id.DrumsLevelSpinner);
	    // abs maps the stored 0..-12 dB to spinner positions 0..12.
	    levelSpinner.setSelection(Math.abs(levelDb));
	    levelSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());

		defaultVelocitySpinner = findViewById(R.id.DrumsDefaultVelocitySpinner);
		defaultVelocitySpinner.setSelection(velocityToIndex(defaultVelocityDb));
		defaultVelocitySpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
	    
	    Button button = findViewById(R.id.drums_button_generate);
	    button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				generateAudio();
		    }
	    });

	    button = findViewById(R.id.drums_button_close);
	    button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    confirmExit();
		    }
	    });
    }

	/**
	 * Maps a dB velocity to a dialog or spinner index by negating and clamping to 0..12: -5 gives
	 * 5, 3 gives 0, -20 gives 12.
	 */
	private int velocityToIndex(int velocity) {
		return Math.max(Math.min(-velocity, 12), 0);
	}
	
	/**
	 * Inverse of velocityToIndex within 0..12: index 7 is -7 dB.
	 */
	public static int indexToDb(int index)	{
		return -index;
	}

	public static int getDefaultVelocityDb() {
		return defaultVelocityDb;
	}

	/**
	 * Called by the composer view to edit a cell's velocity; it remembers the cell so
	 * onCheckedChanged knows where to write.
	 */
	@Override
	public void setCellVelocity(int step, int instrument, int velocity) {
		selectedInstrument = instrument;
		selectedStep = step;
		velocityButtons[velocityToIndex(velocity)].setChecked(true);
		velocityDialog.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is the button index, so id 4 writes -4 dB to the remembered cell.
		composerView.setCell(selectedStep, selectedInstrument, -checkedId, false);
		composerView.postInvalidate();
		velocityDialog.dismiss();
	}

	/**
	 * Asks about saving only when something is dirty. Each exit path cancels the load task and
	 * waits for loadLatch, so the sample task has stopped writing sampleData before finish.
	 */
	private void confirmExit()	{
		if(hasUnsavedChanges())	{
			AlertDialog.Builder bld = new AlertDialog.Builder(this.context);
			bld.setTitle(R.string.drums);
			bld.setMessage(R.string.drums_ask_save);
			bld.setCancelable(true);
			bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// cancel(true) also interrupts the worker thread, but the task itself checks
					// isCancelled only between samples.
					loadTask.cancel(true);
					// reads the typed tempo and start delay into the fields saveAll writes
					isTempoValid();
					isStartDelayValid();
					saveAll();
					try {
						loadLatch.await();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Intent result = new Intent();
					setResult(Activity.RESULT_CANCELED, result);
					finish();
				}
			});
			bld.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					loadTask.cancel(true);
					try {
						loadLatch.await();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Intent result = new Intent();
					setResult(Activity.RESULT_CANCELED, result);
					finish();
				}
			});
			bld.setNeutralButton(R.string.cancel, null);
			bld.show();
		}
		else	{
			loadTask.cancel(true);
			try {
				loadLatch.await();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Intent result = new Intent();
			setResult(Activity.RESULT_CANCELED, result);
			finish();
		}
	}
	
	/**
	 * Validates tempo and start delay, concatenates the timeline's patterns into one event list,
	 * hands it to ToneSynth and closes with RESULT_OK.
	 */
	private void generateAudio()	{
		if(isTempoValid() && isStartDelayValid())	{
			// Build step and pattern lists from timeline
			ArrayList<Integer> steps = new ArrayList<Integer>();
			ArrayList<Integer> patterns = sequencerView.getPattern();
			ArrayList<Integer> repeats = sequencerView.getRepeat();
			
			if(patterns.size() == 0)	{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.drums_timeline_empty, Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			}
			else	{
				// Samples not ready yet: show the wait dialog and let onSamplesLoaded call this
				// method again.
				if(loadLatch.getCount() != 0) {
					progressDialog.show();
					generatePending = true;
					return;
				}

				// Everything is saved first so the files match what is rendered.
				saveAll();
				float volumeAdjust = 1.0f;
				
				for(int i=0; i<patterns.size(); i++)	{
					int pattern = patterns.get(i);
					// Each repeat appends a full copy of the pattern's event block.
					for(int r=0; r<repeats.get(i); r++)	{
						// Drops the trailing -1 end marker of the previous block, so only the last
						// block ends the list and the next block's header follows the previous
						// block's tail offset.
						if(steps.size() != 0) steps.remove(steps.size()-1);
						steps.addAll(buildPatternEvents(pattern));
						// volumeAdjust starts at 1, so it ends as the largest per-step hit count
						// across all blocks, never less than 1.
						volumeAdjust = Math.max(volumeAdjust, maxHitsPerStep);
					}
				}

				// Example: a busiest step of 3 hits gives 3.75, and at levelDb -6 the divisor
				// 10^(-6/20)≈0.501 makes the passed value about 7.48.
				volumeAdjust *= 1.25f;

				ToneSynth.setupSequence(	startDelay,
						tempo,
						BrilarixActivity.sampleRate,
						sampleData,
						steps,
						volumeAdjust / (float)Math.pow(10.0, (double)levelDb / 20.0));
				
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.invalid_entry, Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		}
	}
	
	/**
	 * Encodes one pattern as -2 and subbeats, then for each hit the steps since the previous hit,
	 * the instrument and the velocity, and finally the steps left to the end followed by -1.
	 */
	private ArrayList<Integer> buildPatternEvents(int pattern)	{
		ArrayList<Integer> data = new ArrayList<Integer>();
		
		data.add(-2);
		data.add(subbeats[pattern]);
		
		int patternDuration = bars[pattern] * beats[pattern] * subbeats[pattern];
		int offset=0;
		maxHitsPerStep = 0;
		
		// Walks every step in order and instruments 0..9 within each step, so the events come out
		// sorted whatever order the list was edited in.
		for(int timeStep=0; timeStep < patternDuration; timeStep++)	{
			
			int hits=0;
			
			for(int instrument=0; instrument < 10; instrument++)	{
				int velocity = getCellVelocity(pattern, timeStep, instrument);
				
				// 1000 is getCellVelocity's marker for an empty cell.
				if(velocity != 1000)	{
					data.add(offset);
					data.add(instrument);
					data.add(velocity);
					// Any further hit on the same step gets a delta of 0.
					offset = 0;
					hits++;
				}
			}

			// maxHitsPerStep is zeroed above, so it holds this pattern's busiest step.
			maxHitsPerStep = Math.max(maxHitsPerStep, hits);
			offset++;
		}
		
		// The tail counts from the step of the last hit to the end: with hits only on step 0 of a
		// 32-step pattern it is 32, giving -2, 4, 0, inst, vel, 32, -1.
		data.add(offset);
		data.add(-1);
		
		return data;
	}

	/**
	 * Settings and the sequencer are always written; patterns are written only when flagged as
	 * modified.
	 */
	private void saveAll()	{
		saveSettings();
		sequencerView.save();
		
		for(int i=0; i<8; i++)	{
			if(patternModified[i])	savePattern(i);
		}
	}

	private boolean hasUnsavedChanges()	{
		for(int i=0; i<8; i++)	{
			if(patternModified[i])	return true;
		}
		
		if(sequencerView.isModified()) return true;
		
		return settingsChanged;
	}

	/**
	 * Confirms, then stops and waits for any running preview before clearing the pattern through
	 * the composer view.
	 */
	private void confirmClearPattern(final int patt)	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this.context);
		
		bld.setTitle("Pattern " + Integer.toString(patt+1));
		bld.setMessage(R.string.drums_confirm_clear);
		bld.setCancelable(true);
		
		bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {

			if(renderLatch.getCount() != 0)	{
				ToneSynth.stop();

				try {
					renderLatch.await();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			composerView.clearPattern();
			patternModified[patt] = true;
			}
		});

		bld.setNegativeButton(R.string.no, null);
        bld.show();
	}

	/**
	 * Previews the current pattern with a fixed 0.3 start delay after stopping any preview already
	 * running.
	 */
	private void playPattern(int patt)	{
		// Cleared first because onSamplesLoaded calls back here for a pending request, so that
		// request is replayed only once.
		pendingPlayIndex = -1;
		
		// Stop current audio if running
		if(renderLatch.getCount() != 0)	{
		    ToneSynth.stop();

		    try {
			    renderLatch.await();
		    } catch (InterruptedException e1) {
			    e1.printStackTrace();
		    }
	    }
		
		// Build step list from current pattern
		ArrayList<Integer> steps = buildPatternEvents(currentPattern);
		
		// maxHitsPerStep is 0 only when no step has a hit, which means the pattern is empty.
		if(maxHitsPerStep == 0)	{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.drums_empty, Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
			return;
		}
		else	{
			// Remembers which pattern to play once onSamplesLoaded runs.
			if(loadLatch.getCount() != 0) {
				progressDialog.show();
				pendingPlayIndex = patt;
				return;
			}

			// Unlike generateAudio there is no floor of 1, which is not needed because the empty
			// case has already returned.
			float volumeAdjust = maxHitsPerStep * 1.25f;
			ToneSynth.setupSequence(	0.3f,
					tempo,
					BrilarixActivity.sampleRate,
					sampleData,
					steps,
					volumeAdjust / (float)Math.pow(10.0, (double)levelDb / 20.0));
			
			// A fresh count-1 latch marks playback as running for onPause, playPattern and the
			// clear dialog.
			renderLatch = new CountDownLatch(1);
			ToneSynth.playSample(renderLatch);
		}
	}

	/**
	 * Reads a WAV resource assuming the canonical 44-byte header with the data chunk size at byte
	 * 40. It converts the little-endian 16-bit PCM to shorts and resamples it from 48000 Hz to the
	 * app's sample rate.
	 */
	private short[] loadSample(int resource)
	{
		BufferedInputStream inputStream = new BufferedInputStream(getResources().openRawResource(resource));

		byte[] headerData = new byte[44];
		try {
			inputStream.read(headerData, 0, 44);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerData);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int dataSize = headerBuffer.getInt(40);

        // Two bytes per 16-bit sample, so a data size of 96000 gives 48000 shorts.
        short[] shortData = new short[dataSize / 2];
		byte[] byteData = new byte[dataSize];
		
        try {
			inputStream.read(byteData, 0, byteData.length);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(byteData);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
		shortBuffer.get(shortData);

        try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        SincResampler resampler = new SincResampler(48000.0, BrilarixActivity.sampleRate);
        int inputSize = 2048;
		// Leaves 100 spare slots above the resampler's own output estimate for the chunked passes
		// and the drain.
		int outputSize = 100 + resampler.getOutputCount(shortData.length);
        short[] tempSampleData = new short[outputSize];
        
        int inputCount = shortData.length;
        int inputIndex = 0;
        int outputIndex = 0;
        
        // Feeds full 2048-sample chunks, then the remainder, then drains the resampler's buffered
        // tail; each call returns how many samples it wrote starting at outputIndex.
        while(inputCount >= inputSize) {
        	outputIndex += resampler.process(shortData, inputIndex, inputSize, tempSampleData, outputIndex);
        	inputIndex += inputSize;
        	inputCount -= inputSize;
        }
        
        outputIndex += resampler.process(shortData, inputIndex, inputCount, tempSampleData, outputIndex);
        outputIndex += resampler.drain(tempSampleData, outputIndex);
        // Trims the padded buffer to the samples actually produced.
        short[] finalSampleData = new short[outputIndex];
        for(int i=0; i<outputIndex; i++) {
        	finalSampleData[i] = tempSampleData[i];
        }
        
        return finalSampleData;
	}	

	/**
	 * Stores the parsed tempo even when it is out of range; returns true only for 30..300 and
	 * false for non-numeric text.
	 */
	private boolean isTempoValid() {
		try {
			tempo = Integer.parseInt(tempoEdit.getText().toString().trim());

			if((tempo < 30) || (tempo > 300))
				return false;

			else
				return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Same approach for the start delay, with a valid range of 1..10 seconds.
	 */
	private boolean isStartDelayValid() {
		try {
			startDelay = Integer.parseInt(startDelayEdit.getText().toString().trim());

			if((startDelay < 1) || (startDelay > 10))
				return false;

			else
				return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Writes four header/value line pairs, which loadSettings accepts in any order.
	 */
	private void saveSettings()	{
        File f = new File(BrilarixActivity.getDataPath() + "Drums.ini");
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
			fos = new FileOutputStream(f);
            osw = new OutputStreamWriter(fos);

            osw.write("[Tempo]\n");
            osw.write(Integer.toString(tempo) + "\n");
            osw.write("[StartDelay]\n");
            osw.write(Integer.toString(startDelay) + "\n");
            osw.write("[LeveldB]\n");
            osw.write(Integer.toString(levelDb) + "\n");
			osw.write("[DefaultVelocitydB]\n");
			osw.write(Integer.toString(defaultVelocityDb) + "\n");

            osw.flush();
		}
        catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
        	try {
        		// If the open failed, osw is still null and the resulting exception is caught by
        		// the handler below.
        		osw.close();
        		fos.close();
        	}
        	catch (Exception e2) {
        		e2.printStackTrace();
        	}
        }
    }
    
    
    /**
     * Reads the whole settings file and walks it two tokens at a time, header then value; unknown
     * headers are ignored.
     */
    private void loadSettings() {
        File f = new File(BrilarixActivity.getDataPath() + "Drums.ini");
        // The buffer holds at least as many chars as the file has bytes; unused slots remain zero
        // chars at the end of inputString.
        char[] input = new char[(int)(f.length()*2)];
        FileInputStream fis = null;
        InputStreamReader isr = null;
        String inputString = null;
        
        try {
        	fis = new FileInputStream(f);
            isr = new InputStreamReader(fis);
            isr.read(input);

            inputString = new String(input);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
        	try {
        		isr.close();
        		fis.close();
        	}
        	catch (Exception e2) {
        		e2.printStackTrace();
        	}
        }

        String[] tokens = inputString.split("\n");
        
        for(int i=0; i<tokens.length-1; i+=2) {
        	if(tokens[i].equals("[Tempo]"))	{
        		tempo = Integer.parseInt(tokens[i+1]);
        	}
        	
        	if(tokens[i].equals("[StartDelay]"))	{
        		startDelay = Integer.parseInt(tokens[i+1]);
        	}

        	if(tokens[i].equals("[LeveldB]"))	{
        		levelDb = Integer.parseInt(tokens[i+1]);
        		// Clamped to 0..-12 dB, the range of the level spinner.
        		levelDb = Math.min(levelDb, 0);
        		levelDb = Math.max(levelDb, -12);
        	}

			if(tokens[i].equals("[DefaultVelocitydB]"))	{
				// The round trip through the index clamps to 0..-12: a stored 5 becomes 0, and -15
				// becomes -12.
				defaultVelocityDb = velocityToIndex(Integer.parseInt(tokens[i+1]));
				defaultVelocityDb = indexToDb(defaultVelocityDb);
			}
        }
    }
    
    /**
     * Resets the pattern to the default size and an empty list, then reads its file if present:
     * header pairs up to [Data], then delta-coded events.
     */
    private void loadPattern(int pattern)	{
        // Default pattern size is two bars of 4/4
        bars[pattern] = 2;
        beats[pattern] = 4;
        subbeats[pattern] = 4;
        
        patternEvents.set(pattern, new ArrayList<Integer>());

        // Pattern file is e.g. Drums1.ini, Drums2.ini, etc. - data packed to eliminate zeros
        File file = new File(BrilarixActivity.getDataPath() + "Drums" + Integer.toString(pattern+1) + ".ini");
        if(!file.exists()) return;

        // Stays 0 unless a [Format] header sets it; negative formats carry a velocity with each
        // event.
        int fileVersion = 0;

        char[] input = new char[(int)(file.length()*2)];
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        String inputString = null;

        try {
			fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            inputStreamReader.read(input);

            inputString = new String(input);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
        	try {
	    		inputStreamReader.close();
                fileInputStream.close();
        	}
        	catch (Exception e2) {
        		e2.printStackTrace();
        	}
        }

        String[] tokens = inputString.split("\n");

        int nextIndex = 0;
        boolean dataReached = false;

        // Headers come as name/value pairs, but [Data] has no value, so the index moves past it by
        // one.
        while (!dataReached && (nextIndex < tokens.length-1)) {

            if (tokens[nextIndex].equals("[Format]")) {
                fileVersion = Integer.parseInt(tokens[nextIndex + 1]);
            }

            if (tokens[nextIndex].equals("[NumBars]")) {
                bars[pattern] = Integer.parseInt(tokens[nextIndex + 1]);
            }

            if (tokens[nextIndex].equals("[BeatsPerBar]")) {
                beats[pattern] = Integer.parseInt(tokens[nextIndex + 1]);
            }

            if (tokens[nextIndex].equals("[Subbeats]")) {
                subbeats[pattern] = Integer.parseInt(tokens[nextIndex + 1]);
            }

            if (tokens[nextIndex].equals("[Data]")) {
                dataReached = true;
                nextIndex += 1;
            }
            else nextIndex += 2;
        }


        int offset=0;
        int instrument;
        int velocity;
        int index = nextIndex;
        int patternSize = bars[pattern] * beats[pattern] * subbeats[pattern];
        boolean done = false;

        // Deltas are summed into an absolute step; a negative instrument or a step at or past the
        // pattern end stops reading, and instruments 10 and up are skipped.
        while(!done && index<tokens.length-1)	{
            offset += Integer.parseInt(tokens[index++]);
            instrument = Integer.parseInt(tokens[index++]);

            if(instrument < 0)  done = true;
            else if(offset >= patternSize)  done = true;
            else if(instrument < 10)    {

                if(fileVersion < 0) {
                    velocity = Integer.parseInt(tokens[index++]);
                }
                else	{
                    // Files without per-event velocity get the current default velocity.
                    velocity = getDefaultVelocityDb();
                }

                // Appended in file order; files written by savePattern are already sorted, because
                // their deltas come from the sorted list.
                addEvent(pattern, offset, instrument, velocity);
            }

        }
    }
    
    
    /**
     * Writes the header pairs, then each event as a delta from the previous event's step, and
     * finally the remaining steps and -1, which loadPattern reads as the end.
     */
    public void savePattern(int pattern) {
		
        File file = new File(BrilarixActivity.getDataPath() + "Drums" + Integer.toString(pattern+1) + ".ini");
        OutputStreamWriter osw = null;
        FileOutputStream stream = null;
        
        try {
        	stream = new FileOutputStream(file);
        	osw = new OutputStreamWriter(stream);

        	// The format header tells loadPattern that each event carries its velocity.
        	osw.write("[Format]\n");
        	osw.write("-1\n");
        	osw.write("[NumBars]\n");
        	osw.write(Integer.toString(bars[pattern]) + "\n");
        	osw.write("[BeatsPerBar]\n");
        	osw.write(Integer.toString(beats[pattern]) + "\n");
        	osw.write("[Subbeats]\n");
        	osw.write(Integer.toString(subbeats[pattern]) + "\n");
        	osw.write("[Data]\n");
        	
        	int index = 0;
        	int currentOffset = 0;
        	while(index < patternEvents.get(pattern).size())	{
        		int newOffset = patternEvents.get(pattern).get(index);
        		
            	osw.write(Integer.toString(newOffset-currentOffset) + "\n");
            	osw.write(Integer.toString(patternEvents.get(pattern).get(index+1)) + "\n");
            	osw.write(Integer.toString(patternEvents.get(pattern).get(index+2)) + "\n");
            	
            	currentOffset = newOffset;
            	index += 3;
        	}
        	
        	// Example: events on steps 0 and 4 of a 32-step pattern write deltas 0 and 4, then 28
        	// and -1.
        	osw.write(Integer.toString(bars[pattern]*beats[pattern]*subbeats[pattern]-currentOffset) + "\n");
        	osw.write(Integer.toString(-1) + "\n");
        	
        	osw.flush();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
        	try {
        		osw.close();
	    		stream.close();
        	}
        	catch (Exception e2) {
        		e2.printStackTrace();
        	}
        }
    }

    /**
     * Appends without sorting; only loadPattern calls this, and it relies on file order.
     */
    private void addEvent(int pattern, int offset, int instrument, int velocity)	{
    	patternEvents.get(pattern).add(offset);
    	patternEvents.get(pattern).add(instrument);
    	patternEvents.get(pattern).add(velocity);
    }
    
    /**
     * Returns the stored list itself, so any change the caller makes acts on the pattern.
     */
    @Override
    public ArrayList<Integer> getCells(int pattern)	{
    	return patternEvents.get(pattern);
    }
    
    @Override
    public void clearPattern(int pattern)	{
    	patternEvents.set(pattern, new ArrayList<Integer>());
    	patternModified[pattern] = true;
    }
    
    // Returns 1000 for an empty cell
    @Override
    public int getCellVelocity(int pattern, int step, int instrument) {
    	// A linear scan that stops at the first later step because the list is sorted by step;
    	// asking for step 3 stops at an entry on step 4.
    	for(int index=0; index<patternEvents.get(pattern).size(); index+=3)	{
    		int position = patternEvents.get(pattern).get(index);
    		
    		if(position > step)	return 1000;
    		
    		if(position == step)	{
    			if(patternEvents.get(pattern).get(index+1) == instrument)	return patternEvents.get(pattern).get(index+2);
    		}
    	}
    	
    	return 1000;
    }
    
    /**
     * Updates the velocity of an existing hit, or inserts a new triple at its sorted place.
     */
    @Override
    public void setNoteVelocity(int pattern, int step, int instrument, int velocity)	{
    	patternModified[pattern] = true;
    	
    	for(int index=0; index<patternEvents.get(pattern).size(); index+=3)	{
    		int position = patternEvents.get(pattern).get(index);

    		if(position > step)	{
    			// Inserting velocity, instrument, then step at the same index leaves them in the
    			// order step, instrument, velocity.
    			patternEvents.get(pattern).add(index, velocity);
    			patternEvents.get(pattern).add(index, instrument);
    			patternEvents.get(pattern).add(index, step);
    			return;
    		}
    		
    		else if(position == step)	{
    			if(patternEvents.get(pattern).get(index+1) == instrument) {
    				patternEvents.get(pattern).set(index+2, velocity);
    				return;
    			}
    			else if(patternEvents.get(pattern).get(index+1) > instrument)	{
        			patternEvents.get(pattern).add(index, velocity);
        			patternEvents.get(pattern).add(index, instrument);
        			patternEvents.get(pattern).add(index, step);
        			return;
        		}
    		}
    	}
    	
    	// No later step and no higher instrument was found, so the new hit goes at the end.
    	patternEvents.get(pattern).add(step);
    	patternEvents.get(pattern).add(instrument);
    	patternEvents.get(pattern).add(velocity);
    }
    
    @Override
    public void clearCell(int pattern, int step, int instrument)	{
    	patternModified[pattern] = true;

    	for(int index=0; index<patternEvents.get(pattern).size(); index+=3)	{
    		int position = patternEvents.get(pattern).get(index);

    		if(position > step) return;
    		if(position == step)	{
    			if(patternEvents.get(pattern).get(index+1) == instrument)	{
    				// Each remove shifts the list left, so removing at the same index three times
    				// deletes the whole triple.
    				patternEvents.get(pattern).remove(index);
    				patternEvents.get(pattern).remove(index);
    				patternEvents.get(pattern).remove(index);
    				return;
    			}
    		}
    	}
    }

    private int dpToPx(float dp){
	    Resources resources = this.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, and adding 0.5 then
	    // truncating gives 26.
	    int px = (int)(dp * metrics.density + 0.5f);
	    return px;
    }

    
}
