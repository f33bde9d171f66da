/*
 * Draws a scrollable, zoomable piano roll for one event slot and edits its notes by touch. Notes
 * are kept in an EventHistory, and the view state is kept in a small settings file in the host's
 * data directory. The constructor builds paints and button bitmaps, then calls startSession
 * through the host's settings; startSession loads events and settings and prerenders the keybed
 * and grid tiles. onSizeChanged then creates contentRect, which drawing and touch handling need.
 * onTouchEvent handles key presses, handle resizing and drags of a long-pressed note itself, and
 * passes the rest to the scale and gesture detectors for zoom, scroll, long press and taps. All
 * pixel and time conversions share topNote, scrollOffsetY, scrollTicks, scrollPixelX,
 * pixelsPerStep and ticksPerStep.
 */
package com.brilarix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Custom drawn View for editing instrument notes
 */
public class InstrumentsComposerView extends View
{
    //Ticks of a whole note; beat and note values are given as divisors of this
    private static final int TICKS_PER_WHOLE_NOTE=1920;
    //Event time units per grid unit of the horizontal scale
    private static final int ALT_TICK_RATE=30;

    //Dimensions of the keybed
    private int octaveHeight; //Octaves are repeated tiling units
    private final int rowHeight; //Height of one note row
    private Bitmap keysBitmap; //Keybed is drawn once to this

    //Dimensions of the vertical panner grid
    private Bitmap gridBitmap; //Grid is drawn once to this
    private final int notePadding; //Vertical gap between a note and the edges of its row
    private final int handleGap; //Gap between the selected note and its buttons
    private int leftGutter; //Left gutter width in pixels
    private int scaleLineOffset; //Offsets of the scale indicator lines below its label
    /**
     * markerTopGap and markerBottomGap are the top and bottom of the short end ticks drawn at both
     * ends of the scale indicator line, measured below the label baseline.
     */
    private int markerTopGap;
    private int markerBottomGap;

    //In onDraw(), bitmaps are drawn to the Canvas using clipping rects
    private Rect contentRect; //Area of the note grid
    private Rect keyboardSrcRect; //Source clipping rect for Canvas
    private Rect keyboardRect; //Destination clipping rect for canvas
    private Rect gridSrcRect; //Source clipping rect for Canvas
    private Rect gridRect; //Destination clipping rect for canvas


    /**
     * A new EventHistory is made on each startSession. The indices held in selectedIndex and
     * draggedIndex refer into it and are read back through getEvent.
     */
    public EventHistory dataStore; //Events of the current slot


    /**
     * onScroll's carry loops keep this below rowHeight and move whole rows into topNote.
     */
    private int scrollOffsetY; //Pixels of the top row scrolled out of view
    private int topNote; //Top visible note
    /**
     * clampScroll derives this from the view height; onDraw skips notes below it.
     */
    private int bottomNote; //Bottom visible note

    private int labelOffsetY; //Offset of the octave labels from the bottom of their row
    private Paint labelPaint; //Instance of the Paint used for labels
    private int labelBaselineY; //Baseline of the bar numbers
    private int labelX; //Right edge of the octave labels
    private int labelWidth; //Width of a digit in labelPaint

    private Paint infoPaint; //Label of the scale indicator in the lower left

    private int scrollTicks; //Horizontal scroll in grid units
    private int scrollPixelX; //Remaining horizontal scroll in pixels
    private int pixelsPerStep; //Width of one grid step in pixels
    /**
     * This is the width of a step at the default zoom. The pinch zoom keeps pixelsPerStep between
     * half and twice this value, and the keybed width and left gutter are derived from it.
     */
    private int defaultPixelsPerStep;
    /**
     * With beatUnit 4, one step at the base zoom is 16 × 30 = 480 event ticks, exactly
     * ticksPerBeat. With beatUnit 8 it is 8 × 30 = 240, again one beat. ScaleListener halves or
     * doubles this value.
     */
    private int ticksPerStep; //Grid units per grid step
    private int baseTicksPerStep; //Grid units per beat
    private int ticksPerBeat; //Ticks per beat
    /**
     * Snap selector read by getPulsesPerSnap and getSixtyFourthPerSnap. Code 1 snaps to a beat and
     * 2 to 6 snap to finer fractions. Other values act as a beat in the first method and as
     * multiplier 1 in the second.
     */
    private int snapCode;



    private int beatCount; //The horizontal viewport is changed according to these values
    private int beatUnit; //Note value of one beat


    private Rect noteRect = new Rect(); //Bounds of single notes
    private int draggedIndex; //Index of the note being dragged, -1 if none
    /**
     * Set by each ACTION_MOVE collision check and reset to true when a drag or selection starts.
     * The ACTION_UP handlers commit only when it is true, and onDraw picks green or red paints
     * from it.
     */
    private boolean placementValid;
    private Rect activeRect; //Rect following the finger while a note is dragged or resized
    private Rect previewRect; //Snapped position the note would take
    private Paint noteFillPaint;
    private Paint noteStrokePaint;
    private Paint validStrokePaint;
    private Paint invalidStrokePaint;
    private Paint validFillPaint;
    private Paint invalidFillPaint;


    /**
     * Overwritten after every handled move, so each ACTION_MOVE applies only the distance since
     * the previous event.
     */
    private float touchDownX; //Coordinates of the previous MotionEvent
    private float touchDownY;

    private GestureDetector gestureDetector; //Gesture detectors that send callbacks to touch handlers below
    private ScaleGestureDetector scaleDetector;

    private int defaultNoteTicks; //Ticks of the default note value, set by setDefaultNoteValue()
    private int defaultVelocity; //For creating new notes. Set by setDefaultVelocity()
    private int chordIndex; //Reference into the chord[] array set by setChordIndex()
    private Context context;
    /**
     * The hosting activity, cast to ComposerHost in the constructor. The data directory, the
     * session settings and the change callbacks all go through it.
     */
    private ComposerHost host;
    private int sessionId; //Event slot shown by this view


    /**
     * A circle-backed icon prerendered once. On each draw its rect is moved above the selected
     * note, and taps hit-test that rect.
     */
    private Bitmap deleteButtonBitmap;
    private int buttonWidth, buttonHeight;
    private Rect deleteButtonRect;
    private Paint buttonBgPaint;
    /**
     * Rebuilt on every draw while a note is selected, so it shows that note's current velocity.
     */
    private Bitmap velocityBadgeBitmap;
    private Rect velocityBadgeRect;
    private Paint velocityTextPaint;
    /**
     * One bitmap serves both the left and the right resize handle.
     */
    private Bitmap swapButtonBitmap;

    /**
     * Index of the tapped note whose handles, badge and delete button are shown, -1 if none.
     * Scrolls, long presses, resize releases and clearSelection clear it.
     */
    private int selectedIndex;
    private Rect leftHandleRect, rightHandleRect;

    private Paint gridLightPaint;
    private Paint gridDarkPaint;
    private Paint whiteKeyPaint;
    private Paint lightGrayPaint;
    private Paint keyLinePaint;
    private Paint ivoryPaint;
    private Paint ebonyPaint;
    private Paint accentPaint;

    /**
     * Each flag is set on ACTION_DOWN when the finger lands on that handle and cleared on
     * ACTION_UP. While a flag is set, moves resize the note instead of reaching the gesture
     * detectors.
     */
    private boolean leftHandleActive;
    private boolean rightHandleActive;

    /**
     * Copied once from BrilarixActivity. When set, the chord index is read and stored as 0,
     * whatever the host allows.
     */
    private boolean chordsDisabled;

    //Palette of preset chords that the user may select
    //Each row lists semitone offsets from the tapped note and is terminated by -1
    private int chord[][]={
            {0,-1,-1,-1,-1,-1,-1}, //(None)
            {0,4,7,-1,-1,-1,-1}, //Maj
            {0,3,7,-1,-1,-1,-1}, //Min
            {0,2,7,-1,-1,-1,-1}, //Sus2
            {0,5,7,-1,-1,-1,-1}, //Sus4
            {0,4,8,-1,-1,-1,-1}, //Aug
            {0,3,6,9,-1,-1,-1}, //Dim7
            {0,4,7,10,-1,-1,-1}, //Dom7
            {0,4,7,11,-1,-1,-1}, //Maj7
            {0,4,7,10,14,-1,-1}, //Dom9
            {0,4,7,14,-1,-1,-1}, //add9
            {0,3,7,14,-1,-1,-1}, //Min add9
            {0,3,6,10,14,-1,-1}, //Min9b5
            {0,4,7,10,14,17,-1}, //Dom11
            {0,3,7,10,14,17,-1}, //Min11
    };




    /**
     * Paints, bitmaps and dimensions are set up before the host lookup. applyHostSettings ends in
     * startSession, which builds bitmaps from rowHeight and defaultPixelsPerStep and reads the
     * data directory through host.
     */
    public InstrumentsComposerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        this.chordsDisabled = BrilarixActivity.chordsDisabled;

        this.ivoryPaint = new Paint();
        this.ivoryPaint.setColor(ContextCompat.getColor(context, R.color.instruments_ivory));
        this.ebonyPaint = new Paint();
        this.ebonyPaint.setColor(ContextCompat.getColor(context, R.color.instruments_ebony));

        this.keyLinePaint = new Paint();
        this.keyLinePaint.setColor(ContextCompat.getColor(context, R.color.instruments_black));
        this.keyLinePaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));

        this.whiteKeyPaint = new Paint();
        this.whiteKeyPaint.setColor(ContextCompat.getColor(context, R.color.instruments_white));
        this.lightGrayPaint = new Paint();
        this.lightGrayPaint.setColor(ContextCompat.getColor(context, R.color.instruments_light_gray));

        this.gridLightPaint = new Paint();
        this.gridLightPaint.setColor(ContextCompat.getColor(context, R.color.instruments_grid_light));
        this.gridLightPaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
        this.gridDarkPaint = new Paint();
        this.gridDarkPaint.setColor(ContextCompat.getColor(context, R.color.instruments_grid_dark));
        this.gridDarkPaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));

        this.noteFillPaint = new Paint();
        this.noteFillPaint.setColor(ContextCompat.getColor(context, R.color.instruments_light_blue_transparent));
        this.noteStrokePaint = new Paint();
        this.noteStrokePaint.setStyle(Paint.Style.STROKE);
        this.noteStrokePaint.setStrokeWidth(dpToPx(1));
        this.noteStrokePaint.setColor(ContextCompat.getColor(context, R.color.instruments_blue));
        this.validStrokePaint = new Paint();
        this.validStrokePaint.setStyle(Paint.Style.STROKE);
        this.validStrokePaint.setStrokeWidth(dpToPx(3));
        this.validStrokePaint.setColor(ContextCompat.getColor(context, R.color.instruments_green));
        this.invalidStrokePaint = new Paint();
        this.invalidStrokePaint.setStyle(Paint.Style.STROKE);
        this.invalidStrokePaint.setStrokeWidth(dpToPx(3));
        this.invalidStrokePaint.setColor(ContextCompat.getColor(context, R.color.instruments_red));
        validFillPaint = new Paint();
        validFillPaint.setColor(ContextCompat.getColor(context, R.color.instruments_green_transparent));
        this.invalidFillPaint = new Paint();
        this.invalidFillPaint.setColor(ContextCompat.getColor(context, R.color.instruments_red_transparent));

        Bitmap deleteIcon = AppUtils.drawableToBitmap(context, R.drawable.ic_delete_white);
        // Buttons are twice the icon size. The icon is drawn at half its size from the corner,
        // which centres it in the circle.
        buttonWidth = deleteIcon.getWidth() * 2;
        buttonHeight = deleteIcon.getHeight() * 2;
        deleteButtonBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888 );
        deleteButtonRect = new Rect(0, 0, buttonWidth, buttonHeight);
        buttonBgPaint = new Paint();
        buttonBgPaint.setColor(ContextCompat.getColor(context, R.color.instruments_black_transparent));
        buttonBgPaint.setAntiAlias(true);
        Canvas deleteCanvas = new Canvas(deleteButtonBitmap);
        deleteCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonHeight / 2, buttonBgPaint);
        deleteCanvas.drawBitmap(deleteIcon, deleteIcon.getWidth() / 2, deleteIcon.getHeight() / 2, null);
        velocityTextPaint = new Paint();
        velocityTextPaint.setColor(ContextCompat.getColor(context, R.color.instruments_white));
        velocityTextPaint.setAntiAlias(true);
        velocityTextPaint.setTextSize(dpToPx(16));
        velocityBadgeRect = new Rect(0, 0, buttonWidth, buttonHeight);

        Bitmap swapIcon = AppUtils.drawableToBitmap(context, R.drawable.ic_swap_horiz_white);
        swapButtonBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888 );
        leftHandleRect = new Rect(0, 0, buttonWidth, buttonHeight);
        rightHandleRect = new Rect(0, 0, buttonWidth, buttonHeight);
        Canvas swapCanvas = new Canvas(swapButtonBitmap);
        swapCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonHeight / 2, buttonBgPaint);
        swapCanvas.drawBitmap(swapIcon, swapIcon.getWidth() / 2, swapIcon.getHeight() / 2, null);

        labelPaint = new Paint();
        labelPaint.setTextSize(dpToPx(16));
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.instruments_grid_dark));

        infoPaint = new Paint();
        infoPaint.setTextSize(dpToPx(20));
        infoPaint.setAntiAlias(true);
        infoPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(dpToPx(2));
        accentPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        rowHeight = dpToPx(30);
        notePadding = dpToPx(2);
        handleGap = dpToPx(2);
        scaleLineOffset = dpToPx(7);
        markerTopGap = dpToPx(5);
        markerBottomGap = dpToPx(9);

        defaultPixelsPerStep = dpToPx(30);

        Rect digitBounds = new Rect();
        // One digit's bounds centre the labels vertically in a row. For example, rowHeight 90 px
        // and digit height 34 px give labelOffsetY (90 − 34) / 2 = 28 and labelBaselineY (90 + 34)
        // / 2 = 62.
        labelPaint.getTextBounds("7", 0, 1, digitBounds);
        labelOffsetY = (rowHeight - digitBounds.height()) / 2;
        labelBaselineY = (rowHeight + digitBounds.height()) / 2;
        labelWidth = digitBounds.width();

        activeRect = new Rect();
        previewRect = new Rect();

        // -1 marks no drag and no selection; every index check in the view relies on it.
        draggedIndex = -1;
        selectedIndex = -1;
        leftHandleActive = false;
        rightHandleActive = false;

        // Both detectors receive only the events that onTouchEvent does not consume first.
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        //Settings of the hosting activity
        this.host = (ComposerHost) getActivity();
        // The activity must implement ComposerHost. getActivity returns null when the context
        // chain holds no Activity, and the calls on host would then fail.
        this.sessionId = host.getSessionId();
        applyHostSettings(host.getBeatCount(), host.getBeatUnit(), host.getDefaultNoteValue(), host.getDefaultVelocity());
    }
    /**
     * The time signature is applied before startSession because its step defaults read beatUnit.
     * The slot is then reloaded without deleting its files.
     */
    public void applyHostSettings(int beatCount, int beatUnit, int noteValue, int defaultVelocity)
    {
        setTimeSignature(beatCount, beatUnit);
        setDefaultNoteValue(noteValue);
        setDefaultVelocity(defaultVelocity);
        startSession(false);
    }
    /**
     * Walks the ContextWrapper chain, because a view's context may wrap the Activity. Returns null
     * when none is found.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {

                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Loads the events and view settings of the current slot
     * @param resetFirst delete the slot's files before loading
     */
    public void startSession(boolean resetFirst)
    {
        // The settings file and event file are removed, and the bar count is reset to 0, before a
        // new EventHistory is built from the same directory and slot.
        if(resetFirst)
        {
            File settings = new File(host.getDataDirectory() + "v"+sessionId);
            if(settings.exists())
                settings.delete();

            File events = new File(host.getDataDirectory() + "e"+sessionId);
            if(events.exists())
                events.delete();

            EventHistory.updateNumbars(host.getDataDirectory(), sessionId, 0);
        }

        dataStore = new EventHistory(host.getDataDirectory(), sessionId);

        //Defaults, also see loadSettings()
        pixelsPerStep = defaultPixelsPerStep;
        // Defaults are set before loadSettings so that any stored value overrides them. The step
        // values match those set in setTimeSignature.
        topNote = 72;
        scrollOffsetY = 0;
        scrollTicks = 0;
        scrollPixelX = 0;
        ticksPerStep = 8;
        baseTicksPerStep = 8;

        if(beatUnit == 4)
        {
            ticksPerStep = 16;
            baseTicksPerStep = 16;
        }

        snapCode = 1;

        //Persistent settings
        loadSettings();
        // This also recreates the source rects that clampScroll positions, so it must run before
        // clampScroll.
        buildBitmaps();
        // Once laid out, the new source rects are placed as onSizeChanged places them.
        if(contentRect != null)
            clampScroll();
    }

    /**
     * Sets the time signature and resets the horizontal scale
     * @param beatCount
     * @param beatUnit
     */
    public void setTimeSignature(int beatCount, int beatUnit)
    {
        this.beatCount = beatCount;
        this.beatUnit = beatUnit;
        // ticksPerBeat is in event ticks; for example, beatUnit 4 gives 1920 / 4 = 480 and
        // beatUnit 8 gives 240.
        ticksPerBeat = TICKS_PER_WHOLE_NOTE / beatUnit;

        // Resetting the zoom here keeps ticksPerStep consistent with the new baseTicksPerStep.
        this.ticksPerStep = 8;
        this.baseTicksPerStep = 8; //Used by the ScaleListener

        if(beatUnit == 4)
        {
            this.ticksPerStep = 16;
            this.baseTicksPerStep = 16;
        }
    }

    /**
     * Returns to beat snapping, persists the change and notifies the host.
     */
    public void resetSnap() {
        snapCode = 1;
        saveSettings();
        host.onSnapReset();

    }


    /**
     * The move handlers turn this value into half a snap in pixels, as value × pixelsPerStep /
     * ticksPerStep / 2. With beatUnit 4 and snapCode 1 that is 16 × 90 / 16 / 2 = 45 px, half of a
     * 90 px beat step. For any other beatUnit the multiplier is halved by integer division, so
     * snapCode 3 gives 5 / 2 = 2.
     */
    private float getSixtyFourthPerSnap() {
        int multiplier;
        switch(snapCode)
        {
            case 1: multiplier = 16;
                break;
            case 2: multiplier = 8;
                break;
            case 3: multiplier = 5;
                break;
            case 4: multiplier = 4;
                break;
            case 5: multiplier = 2;
                break;
            case 6: multiplier = 1;
                break;
            default: multiplier = 1;
        }

        return beatUnit == 4 ? multiplier : multiplier / 2;
    }
    /**
     * Snap length in event ticks as a fraction of a beat. With ticksPerBeat 480, codes 1 to 6 give
     * 480, 240, 160, 120, 60 and 30. Unknown codes fall back to a whole beat.
     */
    private int getPulsesPerSnap(){
        switch(snapCode)
        {
            case 6: return ticksPerBeat / 16;
            case 5: return ticksPerBeat / 8;
            case 4: return ticksPerBeat / 4;
            case 3: return ticksPerBeat / 3;
            case 2: return ticksPerBeat / 2;
            case 1: return ticksPerBeat;
        }
        return ticksPerBeat;
    }

    /**
     * Sets the snap used when notes are inserted, moved or resized
     * Saves to flatfile
     * @param snapCode
     */
    public void setSnapCode(int snapCode)
    {
        // Accepts any int; values outside 1 to 6 act as a beat in getPulsesPerSnap.
        this.snapCode = snapCode;
        saveSettings();
    }

    /**
     * Sets the default note value, given as a divisor of a whole note
     * @param noteValue
     */
    public void setDefaultNoteValue(int noteValue)
    {defaultNoteTicks=TICKS_PER_WHOLE_NOTE/noteValue;}
    public void setDefaultVelocity(int velocity)
    {
        this.defaultVelocity = velocity;
    }

    /**
     * Accessors for the snap and the chord, chordIndex is a reference into chord[] defined above
     * @return
     */
    public int getSnapCode()
    {return this.snapCode;}
    /**
     * Gated on every read as well as on store, so a stored index still yields 0 when chords are
     * disabled or the host disallows them.
     */
    public int getChordIndex()
    {
        if(chordsDisabled)
            return(0); //Chords disabled

        return (host.isChordsAllowed() ?
                chordIndex : 0);
    }
    /**
     * Sets the chord inserted on a tap
     * Saves to flatfile
     * @param chordIndex
     */
    public void setChordIndex(int chordIndex)
    {
        if(chordsDisabled)
            this.chordIndex=0; //Chords disabled

        else if(host.isChordsAllowed())
            this.chordIndex = chordIndex;
        else
            this.chordIndex = 0;
        // All seven settings are rewritten on each change, not only the chord.
        saveSettings();
    }


    /**
     * y is relative to contentRect.top, and rows count down from topNote. For example, topNote 72,
     * scrollOffsetY 30, rowHeight 90 and y 100 give (100 + 30) / 90 = 1, so note 71.
     */
    private int yToNote(int y)
    {return topNote-((y+scrollOffsetY)/rowHeight);}
    /**
     * Converts a contentRect-relative x into event ticks rounded to the nearest multiple of 10.
     * For example, with no scroll, 90 px steps of 16 units and x 45: 45 / 90 × 16 = 8 units, 8 ×
     * 30 / 10 = 24, which rounds to 24 and gives 240.
     */
    private int xToTicks(int x) {
        double ticks = (scrollTicks + (float) (x + scrollPixelX) / pixelsPerStep * ticksPerStep) * ALT_TICK_RATE / 10.0f;
        return (int) (ticks + 0.5) * 10;
    }

    /**
     * Event time at contentRect.left. For example, scrollTicks 32, scrollPixelX 45, pixelsPerStep
     * 90 and ticksPerStep 16 give (32 + 8) × 30 = 1200.
     */
    private int getViewportLeftTime()
    {return (int)((scrollTicks+(float)scrollPixelX/pixelsPerStep*ticksPerStep)*ALT_TICK_RATE);}
    /**
     * Counts one step beyond the visible ones so that a partly shown last step is included. For
     * example, a width of 900 px at 90 px per step gives 11 steps, so 11 × 16 × 30 = 5280 ticks
     * after the left time.
     */
    private int getViewportRightTime()
    {
        //Draw at least 1 extra step
        int stepCount = contentRect.width()/pixelsPerStep;
        int extraStepCount = stepCount + 1;
        return (getViewportLeftTime()+extraStepCount*ticksPerStep*ALT_TICK_RATE);
    }

    /**
     * Takes contentRect-relative coordinates and asks the store for the note at that pitch and
     * time, limited to the visible time range.
     */
    private int findEventAt(int x,int y)
    {return dataStore.findNoteAt(yToNote(y),xToTicks(x),getViewportLeftTime(),getViewportRightTime());}

    /**
     * Label for one grid step: a note fraction below bar level, otherwise a bar count. In 4/4 with
     * base 16, ticksPerStep 16 gives "1/" + 64 / 16 = "1/4", 4 gives "1/16", and 128 gives 128 /
     * 16 / 4 = 2 bars.
     */
    private String getStringPerDiv() {
        if(ticksPerStep > baseTicksPerStep)
        {
            int bars = ticksPerStep / baseTicksPerStep / beatCount;
            if(bars == 1)
                return "1 " + getResources().getString(R.string.instruments_bar_singular);
            else
                return bars + " " + getResources().getString(R.string.instruments_bar_plural);
        }
        else
        {
            return "1/" + (64 / ticksPerStep);
        }
    }


    /**
     * Renders the selected note's velocity, quantized by AppUtils.quantizeStep, as a percent label
     * centred in a circle. Each call makes a new bitmap.
     */
    private void buildVelocityBadge() {
        String badgeText =  Integer.toString(AppUtils.quantizeStep(dataStore.getEvent(selectedIndex).getVelocity())) + "%";
        Rect badgeTextBounds = new Rect();
        velocityTextPaint.getTextBounds(badgeText, 0, badgeText.length(), badgeTextBounds);
        velocityBadgeBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888 );
        Canvas velocityBadgeCanvas = new Canvas(velocityBadgeBitmap);
        velocityBadgeCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonHeight / 2, buttonBgPaint);
        velocityBadgeCanvas.drawText(badgeText, (buttonWidth - badgeTextBounds.width()) / 2, (buttonHeight + badgeTextBounds.height()) / 2, velocityTextPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        float eventX = e.getX();
        float eventY = e.getY();
        int fingerX, fingerY;

        switch(e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                touchDownX = eventX;
                touchDownY = eventY;
                fingerX = (int) eventX;
                fingerY = (int) eventY;
                // A viewX below 0 means the touch is on the keybed, left of contentRect.
                int viewX = fingerX - contentRect.left;
                int viewY = fingerY - contentRect.top;

                // A touch on the keys right of leftGutter plays that key's note. Returning false
                // on ACTION_DOWN means the view gets no further events of that gesture. Touches
                // inside the gutter fall through to the detectors.
                if (eventX > leftGutter && viewX < 0) {
                    host.onKeyPressed(yToNote(viewY));
                    return false;
                }

                // A touch that starts on a handle of the selected note is kept from the detectors,
                // so its moves resize instead of scrolling.
                if (selectedIndex >= 0) {
                    leftHandleActive = leftHandleRect.contains(fingerX, fingerY);
                    rightHandleActive = rightHandleRect.contains(fingerX, fingerY);
                    if (leftHandleActive || rightHandleActive) {
                        return true;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // Commits a resize. The snapped edges of previewRect are turned back into a start
                // and a duration, then clamped to at least one snap and at most 5760 ticks.
                if (selectedIndex >= 0 && (leftHandleActive || rightHandleActive)) {
                    if (placementValid) {
                        int newStart = xToTicks(previewRect.left - contentRect.left);
                        int newDuration = xToTicks(previewRect.right - contentRect.left) - newStart;
                        // A preview shorter than one snap is widened to one snap. For the left
                        // handle the right edge stays put and the start moves back.
                        if (newDuration < getPulsesPerSnap()) {
                            newDuration = getPulsesPerSnap();
                            if (leftHandleActive)
                                newStart = xToTicks(previewRect.right - contentRect.left) - newDuration;
                        }

                        // 5760 is three times TICKS_PER_WHOLE_NOTE. When the left handle is active, the right
                        // edge is kept and the start is pulled in to fit.
                        int maxDuration = 5760;
                        if (newDuration > maxDuration) {
                            if (leftHandleActive)
                                newStart = xToTicks(previewRect.right - contentRect.left) - maxDuration;
                            newDuration = maxDuration;
                            String maxReachedMsg = getResources().getString(R.string.instruments_max_note_value_1) + " " + 12;
                            maxReachedMsg = maxReachedMsg + " " + getResources().getString(R.string.instruments_max_note_value_2);
                            Snackbar snackbar = Snackbar.make(getRootView().findViewById(R.id.instruments_piano_roll_layout), maxReachedMsg, Snackbar.LENGTH_LONG);
                            TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                            snackbarTextView.setSingleLine(false);
                            snackbar.show();
                        }

                        // Pitch and velocity come from the stored event; only start and duration
                        // come from the preview.
                        EventItem existingData = dataStore.getEvent(selectedIndex);
                        int origNote = existingData.getNote();
                        int origVelocity = existingData.getVelocity();

                        // The removal is flagged to bundle with the next item and the addition
                        // with the previous one, so the pair goes into the store together. The
                        // return value of addNote becomes the index.
                        dataStore.removeNote(selectedIndex, InstrumentsUndoRedoItem.BUNDLED_WITH_NEXT);
                        selectedIndex = dataStore.addNote(newStart, origNote, newDuration, origVelocity, 480, InstrumentsUndoRedoItem.BUNDLED_WITH_PREVIOUS, false);

                        host.onEventsChanged();
                    }

                    // The selection ends on every handle release, whether or not the resize was
                    // committed.
                    leftHandleActive = false;
                    rightHandleActive = false;
                    selectedIndex = -1;

                    invalidate();
                    return true;
                }

                // A drag is committed only when the snapped position is free and differs from the
                // original start or pitch.
                if (draggedIndex >= 0) {
                    if (placementValid) {
                        int newStart = xToTicks(previewRect.left - contentRect.left);
                        // The pitch is read from the preview's centre, so the row under the
                        // snapped rect decides it.
                        int newPitch = yToNote(previewRect.centerY());

                        EventItem existingData = dataStore.getEvent(draggedIndex);
                        int origStart = existingData.getAbsoluteTime();
                        int origNote = existingData.getNote();
                        int origDuration = existingData.getDuration();
                        int origVelocity = existingData.getVelocity();

                        if (newStart != origStart || newPitch != origNote) {
                            dataStore.removeNote(draggedIndex, InstrumentsUndoRedoItem.BUNDLED_WITH_NEXT);
                            draggedIndex = dataStore.addNote(newStart, newPitch, origDuration, origVelocity, 480, InstrumentsUndoRedoItem.BUNDLED_WITH_PREVIOUS, false);
                            host.onEventsChanged();
                        }
                    }

                    draggedIndex = -1;

                    invalidate();
                    return true;
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                boolean valid;
                Rect dataRect = new Rect();
                EventItem data;

                // Left-handle resize: the free edge moves by the finger's delta, then the
                // preview's left edge snaps to the nearest snap boundary.
                if (leftHandleActive) {
                    int newLeft = activeRect.left + (int) (eventX - touchDownX);
                    // The edge stops one pixel before the right edge so the rect never inverts,
                    // and the event is still consumed.
                    if (newLeft + 1 >= activeRect.right)
                        return true;
                    activeRect.set(newLeft, activeRect.top, activeRect.right, activeRect.bottom);


                    // Adding half a snap in pixels before flooring to a snap multiple rounds to
                    // the nearest boundary; the time is then mapped back to a view x. For example,
                    // with no scroll, 90 px steps and a beat snap of 480: offset 100 + 45 = 145
                    // px, xToTicks gives 770, flooring gives 480, and 480 / 480 × 90 = 90 px.
                    int newX = (activeRect.left - contentRect.left) + (int) (getSixtyFourthPerSnap() * pixelsPerStep / ticksPerStep / 2.0f);
                    int newY = yToNote(activeRect.centerY());
                    newX = xToTicks(newX) / getPulsesPerSnap() * getPulsesPerSnap();
                    newX = contentRect.left + (int) ((newX - getViewportLeftTime()) / ((float) (ticksPerStep * ALT_TICK_RATE)) * pixelsPerStep);
                    // The right edge stays where the finger rect has it; only the left side is
                    // snapped.
                    int width = activeRect.right - newX;
                    previewRect.set(newX, (topNote - newY) * rowHeight - scrollOffsetY + notePadding,
                            newX + width, (topNote - newY + 1) * rowHeight - scrollOffsetY - notePadding);

                    // Collision check against other notes at the same pitch. Each stored rect is
                    // narrowed by 1 px per side so that a one-pixel overlap from rounding does not
                    // count. The loop stops at the first note starting at or after the preview's
                    // right edge, which assumes getEvent returns notes ordered by start time.
                    valid = true;
                    for(int i = 0; (data = dataStore.getEvent(i)) != null; i++)
                    {
                        // The selected note is skipped so it cannot collide with itself.
                        if (i == selectedIndex)
                            continue;

                        if (data.getNote() != newY)
                            continue;

                        if (data.getType() != EventItem.NOTE_ON)
                            continue;

                        dataRect.set(eventRect(data));
                        dataRect.set(dataRect.left + 1, dataRect.top, dataRect.right - 1, dataRect.bottom);

                        if (previewRect.right <= dataRect.left)
                            break;

                        if (Rect.intersects(previewRect, dataRect))
                        {
                            valid = false;
                            break;
                        }

                    }
                    placementValid = valid;

                    // Storing this event as the new reference makes the next delta incremental.
                    touchDownX = eventX;
                    touchDownY = eventY;
                    invalidate();
                    return true;
                }

                // Right-handle resize mirrors the left one: the right edge follows the finger and
                // is snapped, while the preview keeps its previous left edge.
                if (rightHandleActive) {
                    int newRight = activeRect.right + (int) (eventX - touchDownX);
                    if (newRight - 1 <= activeRect.left)
                        return true;
                    activeRect.set(activeRect.left, activeRect.top, newRight, activeRect.bottom);

                    int newX = (activeRect.right - contentRect.left) + (int) (getSixtyFourthPerSnap() * pixelsPerStep / ticksPerStep / 2.0f);
                    int newY = yToNote(activeRect.centerY());
                    newX = xToTicks(newX) / getPulsesPerSnap() * getPulsesPerSnap();
                    int left = previewRect.left;
                    int right = contentRect.left + (int) ((newX - getViewportLeftTime()) / ((float) (ticksPerStep * ALT_TICK_RATE)) * pixelsPerStep);
                    previewRect.set(left, (topNote - newY) * rowHeight - scrollOffsetY + notePadding,
                            right, (topNote - newY + 1) * rowHeight - scrollOffsetY - notePadding);

                    // Same collision rules as for the left handle, with the selected note
                    // excluded.
                    valid = true;
                    for(int i = 0; (data = dataStore.getEvent(i)) != null; i++)
                    {
                        if (i == selectedIndex)
                            continue;

                        if (data.getNote() != newY)
                            continue;

                        if (data.getType() != EventItem.NOTE_ON)
                            continue;

                        dataRect.set(eventRect(data));
                        dataRect.set(dataRect.left + 1, dataRect.top, dataRect.right - 1, dataRect.bottom);

                        if (previewRect.right <= dataRect.left)
                            break;

                        if (Rect.intersects(previewRect, dataRect))
                        {
                            valid = false;
                            break;
                        }

                    }
                    placementValid = valid;

                    touchDownX = eventX;
                    touchDownY = eventY;
                    invalidate();
                    return true;
                }

                // Drag of a long-pressed note. The finger rect moves in both axes, and the preview
                // snaps its start and row while keeping its width.
                if (draggedIndex >= 0) {
                    activeRect.offset((int) (eventX - touchDownX), (int) (eventY - touchDownY));

                    int newX = (activeRect.left - contentRect.left) + (int) (getSixtyFourthPerSnap() * pixelsPerStep / ticksPerStep / 2.0f);
                    // The pitch follows the row under the finger rect's centre, so the pitch
                    // changes once that centre crosses a row edge.
                    int newY = yToNote(activeRect.centerY());
                    newX = xToTicks(newX) / getPulsesPerSnap() * getPulsesPerSnap();
                    newX = contentRect.left + (int) ((newX - getViewportLeftTime()) / ((float) (ticksPerStep * ALT_TICK_RATE)) * pixelsPerStep);
                    int width = previewRect.width();
                    previewRect.set(newX, (topNote - newY) * rowHeight - scrollOffsetY + notePadding,
                            newX + width, (topNote - newY + 1) * rowHeight - scrollOffsetY - notePadding);

                    valid = true;
                    for(int i = 0; (data = dataStore.getEvent(i)) != null; i++)
                    {
                        // The dragged note is excluded from its own collision check.
                        if (i == draggedIndex)
                            continue;

                        if (data.getNote() != newY)
                            continue;

                        if (data.getType() != EventItem.NOTE_ON)
                            continue;

                        dataRect.set(eventRect(data));
                        dataRect.set(dataRect.left + 1, dataRect.top, dataRect.right - 1, dataRect.bottom);

                        if (previewRect.right <= dataRect.left)
                            break;

                        if (Rect.intersects(previewRect, dataRect))
                        {
                            valid = false;
                            break;
                        }

                    }
                    placementValid = valid;

                    touchDownX = eventX;
                    touchDownY = eventY;
                    invalidate();
                    return true;
                }
                break;
            }
        }

        // Only events not consumed above reach the detectors, the scale detector first and then
        // the gesture detector.
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);

        return true;
    }

    public boolean hasSelection() {
        return (selectedIndex >= 0);
    }

    /**
     * Drops the selection and any active handle, then redraws.
     */
    public void clearSelection() {
        leftHandleActive = false;
        rightHandleActive = false;
        selectedIndex = -1;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        this.viewWidth = width;
        this.viewHeight = height;
        // contentRect starts right of the keybed bitmap plus a border, so startSession must
        // already have built keysBitmap. The tile rects are one octave tall, half the height of
        // the two-octave bitmaps.
        this.contentRect = new Rect(keysBitmap.getWidth() + borderPx, 0, viewWidth, viewHeight);
        // The grid bitmap is 2 px wide and is stretched across the whole content width when drawn.
        this.gridRect = new Rect(0, 0, contentRect.width(),
                keysBitmap.getHeight()/2);
        this.keyboardSrcRect = new Rect(0, 0, keysBitmap.getWidth(),
                keysBitmap.getHeight()/2);

        // Recomputes the visible note range for the new height and places the source rects.
        clampScroll();
    }




    /**
     * Maps an event to view coordinates the same way onDraw does. The time offset from the
     * viewport's left edge is scaled to pixels, and the row comes from topNote and scrollOffsetY,
     * inset by notePadding.
     */
    private Rect eventRect(EventItem data) {
        int startX = (int)((float)(data.getAbsoluteTime() - getViewportLeftTime()) / ((float)(ticksPerStep * ALT_TICK_RATE)) * pixelsPerStep) + contentRect.left;
        int width = (int)((float)data.getDuration() / (ticksPerStep * ALT_TICK_RATE) * pixelsPerStep);
        return new Rect(startX, (topNote - data.getNote()) * rowHeight - scrollOffsetY + notePadding,
                startX + width, (topNote - data.getNote() + 1) * rowHeight - scrollOffsetY - notePadding);
    }

    /**
     * Set by onSizeChanged; onDraw tiles the grid and the keybed down to viewHeight.
     */
    private int viewWidth, viewHeight;
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Draws whole octave tiles from the top. The offset that clampScroll gave gridSrcRect
        // lines the tile rows up with topNote and the partial row.
        for(int i = 0; i < viewHeight; i += octaveHeight)
        {
            gridRect.offsetTo(contentRect.left, i);
            canvas.drawBitmap(gridBitmap, gridSrcRect, gridRect, null);
        }


        // beatTicks is one bar in grid units, for example 16 × 4 = 64 in 4/4. Below bar level, a
        // bar spans beatTicks / ticksPerStep lines. At or above bar level, every line is a bar
        // marker and the bar number advances by ticksPerStep / beatTicks, for example 2 at 128
        // units per step.
        int beatTicks = baseTicksPerStep * beatCount;
        int barStep = ticksPerStep / beatTicks; //Bars per grid step
        int stepsPerBar;
        int stepInBar;

        if(ticksPerStep < beatTicks) //Several grid steps per bar
        {
            stepsPerBar = beatTicks / ticksPerStep;
            stepInBar = (scrollTicks % beatTicks) / ticksPerStep;
            barStep = 1;
        }
        else
        {
            stepsPerBar = 1;
            stepInBar = 0;
        }
        // Bars are numbered from 1. The first line sits at the content's left edge, shifted by
        // scrollPixelX.
        int barCounter = scrollTicks / beatTicks + 1;
        int scanX = contentRect.left - scrollPixelX;

        //Only every barGutters-th bar gets a number, so that the numbers don't overlap
        double logarithmToDisplay = Math.log10(barCounter) + 5;
        // The space reserved per label grows with the digit count. For bar 1, log10 is 0, so 5
        // digit widths are reserved; 5 × 27 px / (90 px × 4 steps) = 0, plus 1, numbers every bar.
        int barGutters = (int)(logarithmToDisplay*labelWidth) / (pixelsPerStep*stepsPerBar) + 1;
        if(stepInBar == 0)
        {
            canvas.drawLine(scanX, contentRect.top, scanX, contentRect.bottom, gridDarkPaint);

            if((barCounter - 1) % barGutters == 0)
                canvas.drawText(Integer.toString(barCounter), labelWidth / 4 + scanX, labelBaselineY, labelPaint);
        }
        else
            canvas.drawLine(scanX, contentRect.top, scanX, contentRect.bottom, gridLightPaint);


        while(true)
        {
            scanX += pixelsPerStep;
            if(scanX >= contentRect.right)
                break;

            // Advances within the bar and wraps to a new bar marker after stepsPerBar steps.
            stepInBar++;
            if(stepInBar >= stepsPerBar)
            {
                barCounter += barStep;
                stepInBar = 0;
            }
            if (stepInBar == 0) //Bar marker
            {
                canvas.drawLine(scanX, contentRect.top, scanX, contentRect.bottom, gridDarkPaint);
                if((barCounter - 1) % barGutters == 0)
                    canvas.drawText(Integer.toString(barCounter), labelWidth / 4 + scanX, labelBaselineY, labelPaint);
            }
            else
                canvas.drawLine(scanX, contentRect.top, scanX, contentRect.bottom, gridLightPaint);
        }

        //Notes, excepting the dragged one
        int viewLeftTime = getViewportLeftTime();
        int viewRightTime = getViewportRightTime();
        EventItem currentData;
        // Walks the events and stops at the first one starting after the viewport, which assumes
        // start-time order. Notes outside the visible pitch range, events other than NOTE_ON, and
        // notes ending left of the content are skipped.
        for(int i = 0; (currentData = dataStore.getEvent(i)) != null; i++)
        {
            if(i == draggedIndex) continue;

            int startTime = currentData.getAbsoluteTime();
            if(startTime > viewRightTime)
                break;

            int note = currentData.getNote();
            if(note < bottomNote || note > topNote) continue;
            if(currentData.getType() != EventItem.NOTE_ON) continue;

            int startX = (int)((float)(startTime - viewLeftTime)/(ticksPerStep*ALT_TICK_RATE)*pixelsPerStep) + contentRect.left;
            int width = (int)((float)currentData.getDuration()/(ticksPerStep*ALT_TICK_RATE)*pixelsPerStep);
            int endX = startX+width;
            if(endX < contentRect.left) continue;

            noteRect.set(startX, (topNote - note) * rowHeight - scrollOffsetY + notePadding,
                    endX, (topNote - note + 1) * rowHeight - scrollOffsetY - notePadding);

            // The selected note is drawn below from activeRect instead, so it is not drawn twice.
            if (i != selectedIndex) {
                canvas.drawRect(noteRect, noteFillPaint);
                canvas.drawRect(noteRect, noteStrokePaint);
            }
        }

        //Dragged or selected note
        if (draggedIndex >= 0 || selectedIndex >= 0) {
            // activeRect shows where the finger has the note and previewRect shows where it would
            // snap. Both are green when the placement is free and red otherwise.
            if (placementValid) {
                canvas.drawRect(activeRect, validFillPaint);
                canvas.drawRect(previewRect, validStrokePaint);
            }
            else {
                canvas.drawRect(activeRect, invalidFillPaint);
                canvas.drawRect(previewRect, invalidStrokePaint);
            }
        }

        //Handles, badge and delete button
        if (selectedIndex >= 0) {
            // The handles sit just outside the ends of the selected rect, centred vertically. The
            // badge and the delete button sit side by side above its centre.
            leftHandleRect.offsetTo(activeRect.left - leftHandleRect.width() - handleGap, activeRect.centerY() - leftHandleRect.height() / 2);
            rightHandleRect.offsetTo(activeRect.right + handleGap, activeRect.centerY() - rightHandleRect.height() / 2);
            canvas.drawBitmap(swapButtonBitmap, leftHandleRect.left, leftHandleRect.top, null);
            canvas.drawBitmap(swapButtonBitmap, rightHandleRect.left, rightHandleRect.top, null);

            buildVelocityBadge();
            velocityBadgeRect.offsetTo(activeRect.centerX() - velocityBadgeRect.width() - handleGap, activeRect.top - velocityBadgeRect.height() - handleGap);
            canvas.drawBitmap(velocityBadgeBitmap, velocityBadgeRect.left, velocityBadgeRect.top, null);

            deleteButtonRect.offsetTo(activeRect.centerX() + handleGap, activeRect.top - deleteButtonRect.height() - handleGap);
            canvas.drawBitmap(deleteButtonBitmap, deleteButtonRect.left, deleteButtonRect.top, null);
        }

        //Keybed over notes
        for(int i = 0; i < viewHeight; i += octaveHeight)
        {
            // The keybed is drawn after the notes, so notes scrolled left of contentRect end up
            // hidden under it.
            keyboardRect.offsetTo(0,i);
            canvas.drawBitmap(keysBitmap,keyboardSrcRect,keyboardRect, null);
        }

        //Labels over keybed
        int counter=topNote;
        // The first label goes at the bottom of the top octave's row whose note is a multiple of
        // 12, then every octaveHeight below. For example, topNote 75 gives 75 % 12 = 3, so the
        // label sits at the bottom of row 3, note 72, reading "C" + (75 / 12 − 2) = C4.
        int offsetY = (counter % 12 + 1) * rowHeight - scrollOffsetY - labelOffsetY;
        int octaveNumber = (counter / 12) - 2;
        // Runs one row past the bottom, so a label whose row is partly visible is still drawn.
        while(offsetY < viewHeight + rowHeight)
        {
            String labelText = "C" + Integer.toString(octaveNumber);
            int xOffset = (int)labelPaint.measureText(labelText);
            canvas.drawText(labelText, labelX - xOffset, offsetY, labelPaint);
            offsetY += octaveHeight;
            octaveNumber--;
        }

        // Scale indicator: the per-step label with a bracket one step wide beneath it, placed one
        // row in from the content's left and bottom edges.
        int infoStartX = contentRect.left + rowHeight;
        int infoY = contentRect.bottom - rowHeight;
        String perDiv = getStringPerDiv();
        canvas.drawText(perDiv, infoStartX, infoY, infoPaint);
        int infoEndX = infoStartX + pixelsPerStep;
        int scaleLineY = infoY + scaleLineOffset;
        int tickTopY = infoY + markerTopGap;
        int tickBottomY = infoY + markerBottomGap;
        canvas.drawLine(infoStartX, scaleLineY, infoEndX, scaleLineY, accentPaint);
        canvas.drawLine(infoStartX, tickTopY, infoStartX, tickBottomY, accentPaint);
        canvas.drawLine(infoEndX, tickTopY, infoEndX, tickBottomY, accentPaint);
    }


    /**
     * Converts dp to pixels
     */
    private int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 30 dp at density 3 gives 90 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * This field initializer calls getContext. It runs after View's constructor, so the context is
     * available, and before the constructor body.
     */
    private final int borderPx = dpToPx(2);

    /**
     * Prerenders two stacked octaves of keybed and grid, so a one-octave source window starting
     * anywhere in the upper octave stays inside the bitmap; clampScroll slides that window. Tile
     * rows run from pitch class 11 at the top down to 0 at the bottom.
     */
    private void buildBitmaps()
    {
        int keysWidth = defaultPixelsPerStep * 3;
        octaveHeight = rowHeight * 12;

        //Dimensions of the bitmap and its clipping rects are equal to a tiling segment
        int blackWidth = defaultPixelsPerStep*2;
        // An octave has seven white keys over twelve rows, so the white key borders do not line up
        // with rows. Black keys are half a white key tall.
        float whiteHeight = octaveHeight / 7f;
        int blackHeight = (int)(whiteHeight / 2f + 0.5f);
        leftGutter = defaultPixelsPerStep/2;
        keysBitmap = Bitmap.createBitmap(keysWidth, octaveHeight * 2, Bitmap.Config.RGB_565);
        Canvas keysCanvas = new Canvas(keysBitmap);
        keysCanvas.drawPaint(ivoryPaint);
        // The same octave is drawn twice, at 0 and at octaveHeight.
        for(int i = 0; i < octaveHeight * 2; i += octaveHeight) {
            float right = keysWidth - 1;

            keysCanvas.drawLine(right, i,
                    right, octaveHeight - 1 + i, keyLinePaint);

            keysCanvas.drawLine(0, i,
                    right, i, keyLinePaint);

            //Borders between white keys; the one between E and F runs the full width
            keysCanvas.drawLine(blackWidth,(int)(1*whiteHeight+0.5f)+i,
                    right,(int)(1*whiteHeight+0.5f)+i, keyLinePaint);

            keysCanvas.drawLine(blackWidth,(int)(2*whiteHeight+0.5f)+i,
                    right,(int)(2*whiteHeight+0.5f)+i, keyLinePaint);

            keysCanvas.drawLine(blackWidth,(int)(3*whiteHeight+0.5f)+i,
                    right,(int)(3*whiteHeight+0.5f)+i, keyLinePaint);

            keysCanvas.drawLine(0,(int)(4*whiteHeight+0.5f)+i,
                    right,(int)(4*whiteHeight+0.5f)+i, keyLinePaint);

            keysCanvas.drawLine(blackWidth,(int)(5*whiteHeight+0.5f)+i,
                    right,(int)(5*whiteHeight+0.5f)+i, keyLinePaint);

            keysCanvas.drawLine(blackWidth,(int)(6*whiteHeight+0.5f)+i,
                    right,(int)(6*whiteHeight+0.5f)+i, keyLinePaint);


            //Draw 5 black rectangles over the white keys
            Rect r = new Rect(0,0,blackWidth-1,blackHeight-1);
            // Black keys are offset from white key borders 1, 2, 3, 5 and 6 by two thirds, a half
            // or one third of their height. Border 4, the full-width one, gets none. Both
            // fractions use integer division before conversion to float.
            float twoThirds = blackHeight * 2 / 3;
            float oneThird = blackHeight / 3;
            r.offsetTo(0,(int)(1*whiteHeight-twoThirds+0.5f)+i);
            keysCanvas.drawRect(r, ebonyPaint);

            r.offsetTo(0,(int)(2*whiteHeight-blackHeight/2+0.5f)+i);
            keysCanvas.drawRect(r, ebonyPaint);

            r.offsetTo(0,(int)(3*whiteHeight-oneThird+0.5f)+i);
            keysCanvas.drawRect(r, ebonyPaint);

            r.offsetTo(0,(int)(5*whiteHeight-twoThirds+0.5f)+i);
            keysCanvas.drawRect(r, ebonyPaint);

            r.offsetTo(0,(int)(6*whiteHeight-oneThird+0.5f)+i);
            keysCanvas.drawRect(r, ebonyPaint);
        }
        // Source and destination are one octave tall; onSizeChanged replaces the source with one
        // of the same size.
        keyboardSrcRect = new Rect(0, 0, keysWidth, octaveHeight);
        keyboardRect = new Rect(0, 0, keysWidth, octaveHeight);

        //Build grid background tiling unit + 2 raster lines and clipping rect
        gridBitmap = Bitmap.createBitmap(2, octaveHeight * 2, Bitmap.Config.RGB_565);
        Canvas gridCanvas = new Canvas(gridBitmap);
        gridCanvas.drawPaint(this.whiteKeyPaint);
        for(int i = 0; i < octaveHeight * 2; i += octaveHeight){
            // Rows 1, 3, 5, 8 and 10 of each octave get the light gray band; in the tile's
            // top-down order these are pitch classes 10, 8, 6, 3 and 1. The other rows stay white.
            Rect r = new Rect(0, 0, 2, rowHeight);
            r.offsetTo(0, rowHeight+i);
            gridCanvas.drawRect(r, lightGrayPaint); //1
            r.offsetTo(0, rowHeight * 3 + i);
            gridCanvas.drawRect(r, lightGrayPaint); //2
            r.offsetTo(0, rowHeight * 5 + i);
            gridCanvas.drawRect(r, lightGrayPaint); //3
            r.offsetTo(0, rowHeight * 8 + i);
            gridCanvas.drawRect(r, lightGrayPaint); //4
            r.offsetTo(0, rowHeight * 10 + i);
            gridCanvas.drawRect(r, lightGrayPaint); //5
        }
        // One line at the top of each of the 24 rows separates the rows.
        for(int i = 0, j = 0; i < 24; i++, j += rowHeight)
            gridCanvas.drawLine(0, j, 2, j, gridLightPaint);

        gridSrcRect = new Rect(0, 0, 2, octaveHeight);

        // Right edge for the right-aligned octave labels, half a digit in from the keybed's right
        // edge.
        labelX = keysWidth - labelWidth/2;
    }

    /**
     * Clamps the vertical scroll so that the piano roll stays filled
     * and positions the keyboard and grid source rects accordingly
     */
    private void clampScroll()
    {
        // Caps the top visible note at 119, with no partial row.
        if(topNote>119)
        {
            topNote=119;
            scrollOffsetY = 0;
        }

        // overflow counts pixels from the top of the partly hidden top row to the view's bottom.
        // With height 900 and rowHeight 90, scroll 0 gives 10 full rows and bottomNote = topNote −
        // 9. Scroll 30 gives 930 px, 10 rows plus 30 px, so there is a partial eleventh row and
        // bottomNote = topNote − 10.
        int overflow=contentRect.height()+scrollOffsetY;
        int fullRowCount=overflow/rowHeight;
        int remainderPx = overflow - rowHeight * fullRowCount;

        if(remainderPx==0)
        {
            bottomNote=topNote-(fullRowCount-1);
            // If the rows would reach below note 0, the range is shifted up by the shortfall.
            if(bottomNote<0)
            {
                topNote+= Math.abs(bottomNote);
                bottomNote=0;
            }
        }
        else
        {
            bottomNote=topNote-fullRowCount;
            // Here the partial bottom row pushes the range below 0, so the top is recomputed
            // upward from note 0 with the partial row at the top. For example, height 950 and
            // rowHeight 90 leave 10 full rows and 50 px. That gives topNote 10 and scrollOffsetY
            // 40, so row 0 ends exactly at the bottom edge.
            if(bottomNote<0)
            {
                bottomNote=0;
                fullRowCount=contentRect.height()/rowHeight;
                remainderPx=contentRect.height()-rowHeight*fullRowCount;

                if(remainderPx==0)
                {
                    topNote=bottomNote+(fullRowCount-1);
                    scrollOffsetY = 0;
                }
                else
                {
                    topNote=bottomNote+fullRowCount;
                    int shrinkage=rowHeight-remainderPx;
                    scrollOffsetY = shrinkage;
                }
            }
        }
        //apply scrollOffset and topNote to the keyboard and grid source rects
        int offsetY=(12-topNote%12-1)*rowHeight+scrollOffsetY;
        keyboardSrcRect.offsetTo(0,offsetY);
        gridSrcRect.offsetTo(0,offsetY);
    }


    /**
     *
     * Gestures
     *
     */

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        /**
         * Span and width from when the step size was last applied. Both are rebased after each
         * change, so later ratios are relative to them.
         */
        private float scaleSpan;
        private int scaleWidth;
        /**
         * Focus x relative to contentRect, and the grid unit under it at the start of the pinch;
         * onScale keeps that unit under the same x.
         */
        private float focusStart;
        private int focusTick;


        @Override
        public boolean onScaleBegin(ScaleGestureDetector det)
        {
            scaleSpan=det.getCurrentSpan();
            scaleWidth=pixelsPerStep;

            focusStart = (det.getFocusX() - contentRect.left);
            focusTick = (int)((focusStart+scrollPixelX)/pixelsPerStep
                    * ticksPerStep + scrollTicks);
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector det)
        {
            float currentSpan = det.getCurrentSpan();
            // Scales the width by the span ratio since the last rebase.
            int newWidth=(int)(scaleWidth*(currentSpan/scaleSpan));

            if(newWidth==pixelsPerStep) //No change
                return true;

            // Past twice the default width, the step halves and so does the width, keeping roughly
            // the same pixels per unit. From bar level the step drops straight to one beat. At one
            // unit per step the width is capped instead.
            if(newWidth>defaultPixelsPerStep*2) //Zoom in
            {
                if(ticksPerStep>1)
                {
                    if(ticksPerStep==baseTicksPerStep*beatCount)
                        ticksPerStep=baseTicksPerStep;
                    else
                        ticksPerStep/=2;
                    newWidth/=2;
                }
                else
                    newWidth=defaultPixelsPerStep*2;
            }

            else if(newWidth<defaultPixelsPerStep/2) //Zoom out
            {
                // Below half the default width, the step doubles, or jumps from one beat to one
                // bar, up to 64 bars per step; past that the width is held at half the default. In
                // 4/4 the limit is 16 × 64 × 4 = 4096 units.
                if(ticksPerStep<baseTicksPerStep*64*beatCount)
                {
                    if(ticksPerStep==baseTicksPerStep)
                        ticksPerStep=baseTicksPerStep*beatCount;
                    else
                        ticksPerStep*=2;
                    newWidth*=2;
                }
                else
                    newWidth=defaultPixelsPerStep/2;

            }

            scaleSpan=currentSpan;
            scaleWidth=newWidth;

            pixelsPerStep = newWidth;

            //Keep the focus tick under the focus point
            int tickModulo = focusTick % ticksPerStep;
            int focusTickOffset = (int)(focusStart/pixelsPerStep*ticksPerStep);
            int tickAdjust = ((int) Math.ceil((float) (focusTickOffset - tickModulo) / ticksPerStep)) * ticksPerStep + tickModulo - focusTickOffset;
            scrollPixelX = (int) ((float) tickAdjust / ticksPerStep * pixelsPerStep);
            scrollTicks = focusTick - focusTickOffset - tickAdjust;
            // Rounding can leave the pixel part outside one step. The carry and the zero floor
            // keep the scroll within a step and never negative.
            if (scrollPixelX < 0) {
                scrollPixelX = 0;
            } else if (scrollPixelX >= pixelsPerStep) {
                scrollPixelX = 0;
                scrollTicks -= ticksPerStep;
            }
            if (scrollTicks < 0) {
                scrollTicks = 0;
                scrollPixelX = 0;
            }

            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector det)
        {
        }

    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Starts a drag of the note under the finger with a 100 ms vibration; if no note is hit,
         * any drag is cleared. The drag itself runs in onTouchEvent's ACTION_MOVE and ACTION_UP
         * branches.
         */
        @Override
        public void onLongPress(MotionEvent ev) {
            Vibrator vibe = (Vibrator) BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int viewX = x - contentRect.left;
            int viewY = y - contentRect.top;

            if (viewX < 0) return;

            int index = findEventAt(viewX, viewY);
            if (index >= 0) {
                vibe.vibrate(100);
                draggedIndex = index;
                // A drag replaces any selection, whose handles would otherwise follow the dragged note.
                selectedIndex = -1;
                activeRect.set(eventRect(dataStore.getEvent(index)));
                previewRect.set(activeRect);
                placementValid = true;
            }
            else
                draggedIndex = -1;

            invalidate();
        }

        /**
         * distanceX and distanceY are measured from the previous scroll event and are positive
         * when the finger moves left or up, so the content follows the finger. Whole steps and
         * rows are carried from the pixel offsets into scrollTicks and topNote. Horizontal scroll
         * stops at time 0.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int dY = (int)(distanceY + 0.5f);

            // Any scroll drops the selection.
            selectedIndex = -1;
            int dX = (int)(distanceX + 0.5f);
            scrollPixelX += dX;
            while(scrollPixelX>=pixelsPerStep)
            {
                scrollPixelX-=pixelsPerStep;
                scrollTicks+=ticksPerStep;
            }
            while(scrollPixelX<0)
            {
                if(scrollTicks!=0)
                {
                    scrollPixelX+=pixelsPerStep;
                    scrollTicks=Math.max(0,scrollTicks-ticksPerStep);
                }
                else
                    scrollPixelX=0;
            }
            scrollOffsetY += dY;

            while(scrollOffsetY>=rowHeight)
            {
                scrollOffsetY-=rowHeight;
                topNote--;
            }
            while(scrollOffsetY<0)
            {
                scrollOffsetY+=rowHeight;
                topNote++;
            }

            // clampScroll bounds the vertical range after the carry, for example when topNote
            // rises above 119.
            clampScroll();
            invalidate();
            return true;
        }


        /**
         * With a selection, a tap hits the velocity badge or the delete button, and a tap anywhere
         * else only deselects. Without a selection, a tap selects the note under it, or inserts a
         * note or chord one snap long at the snapped time.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev)
        {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int viewX = x - contentRect.left;
            int viewY = y - contentRect.top;

            // Taps on the keybed are consumed without effect.
            if (viewX < 0) return true;

            if (selectedIndex >= 0) {
                if (velocityBadgeRect.contains(x, y)) {
                    View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.default_velocity_dialog, null);
                    final NumberPicker picker = dialogLayout.findViewById(R.id.numberPicker);
                    final EventItem item = dataStore.getEvent(selectedIndex);

                    // The dialog captures the item read when it opens, and on OK replaces the note
                    // at selectedIndex with a copy carrying the new velocity.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.instruments_velocity)
                            .setView(dialogLayout)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Picker positions 0 to 19 stand for 5 to 100 in steps of 5;
                                    // for example, position 11 gives 60, which AppUtils.scaleLevel
                                    // maps to the stored velocity.
                                    int quantizedNewVelocity = (picker.getValue() + 1) * 5;
                                    int newVelocity = AppUtils.scaleLevel(quantizedNewVelocity);

                                    int itemStart = item.getAbsoluteTime();
                                    int itemPitch = item.getNote();
                                    int itemDuration = item.getDuration();

                                    dataStore.removeNote(selectedIndex, InstrumentsUndoRedoItem.BUNDLED_WITH_NEXT);
                                    selectedIndex = dataStore.addNote(itemStart, itemPitch, itemDuration, newVelocity, 480, InstrumentsUndoRedoItem.BUNDLED_WITH_PREVIOUS, false);

                                    invalidate();
                                    host.onEventsChanged();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();

                    // The picker is configured after show(). The current velocity, quantized by
                    // AppUtils.quantizeStep, maps back to a position; for example, 60 / 5 − 1 =
                    // 11.
                    picker.setMaxValue(19);
                    picker.setMinValue(0);

                    picker.setValue(AppUtils.quantizeStep(item.getVelocity()) / 5 - 1);

                    String[] pickerValues = new String[20];

                    for(int i = 0; i < pickerValues.length; i++) {
                        pickerValues[i] = Integer.toString((i + 1) * 5);
                    }
                    picker.setDisplayedValues(pickerValues);
                    picker.setWrapSelectorWheel(true);
                    picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                    return true;
                }
                else if (deleteButtonRect.contains(x, y)) {
                    // Deletion passes flag 0 rather than a bundle flag.
                    dataStore.removeNote(selectedIndex, 0);
                    selectedIndex = -1;
                    host.onEventsChanged();
                    invalidate();
                    return true;
                }
                else {
                    selectedIndex = -1;
                    invalidate();
                    return true;
                }
            }

            int index = findEventAt(viewX, viewY);
            if (index >= 0) {
                // Selecting copies the note's rect into both the active and the preview rect,
                // ready for handle resizing.
                selectedIndex = index;
                activeRect.set(eventRect(dataStore.getEvent(selectedIndex)));
                previewRect.set(activeRect);
                placementValid = true;
            }
            else {
                // A new note starts at the tap time floored to a snap boundary and lasts one snap;
                // for example, with a beat snap of 480, a tap at time 1000 starts at 960.
                int snapTicks = getPulsesPerSnap();
                int newStart = xToTicks(viewX) / snapTicks * snapTicks;
                int newNote = yToNote(viewY);
                // The stored index is read through the same gate as getChordIndex().
                int chordIndex = getChordIndex();
                //See chord[] array declaration for chord definitions
                if (chordIndex != 0) {
                    //Try every voice first; the chord is only added when none of them fails
                    boolean chordFits = true;
                    // A first pass over every voice calls addNote with true as its last argument,
                    // and only the second pass, run when every voice passed, adds the notes, so
                    // the chord is all or nothing. A negative result for any voice stops it with a
                    // vibration and a message.
                    for (int position = 0; chord[chordIndex][position] >= 0; position++) {
                        if (dataStore.addNote(newStart, newNote + chord[chordIndex][position], snapTicks, defaultVelocity, 480, 0, true) < 0) {
                            Vibrator vibe = (Vibrator) BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.vibrate(100);
                            String newNoteErrorMsg = getResources().getString(R.string.instruments_snap_no_chord);
                            Snackbar snackbar = Snackbar.make(getRootView().findViewById(R.id.instruments_piano_roll_layout), newNoteErrorMsg, Snackbar.LENGTH_LONG);
                            TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                            snackbarTextView.setSingleLine(false);
                            snackbar.show();
                            chordFits = false;
                            break;
                        }
                    }
                    if (chordFits) {
                        for (int position = 0; chord[chordIndex][position] >= 0; position++) {
                            // Voices are tagged 1 for the first, 2 for the last and 3 for those
                            // between; for example, Maj 0, 4, 7 gives 1, 3, 2. Every chord row has
                            // a -1 after its last voice, so reading position + 1 stays inside the
                            // row.
                            int slurPosition = (position == 0) ? 1 : (chord[chordIndex][position + 1] >= 0) ? 3 : 2;
                            dataStore.addNote(newStart, newNote + chord[chordIndex][position], snapTicks, defaultVelocity, 480, slurPosition, false);
                        }
                    }
                } else {
                    // A failed single insert, signalled by a negative index, gives a vibration and
                    // a message. The host is notified either way.
                    if (dataStore.addNote(newStart, newNote, snapTicks, defaultVelocity, 480, 0, false) < 0) {
                        Vibrator vibe = (Vibrator) BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(100);
                        String newNoteErrorMsg = getResources().getString(R.string.instruments_snap_no_note);
                        Snackbar snackbar = Snackbar.make(getRootView().findViewById(R.id.instruments_piano_roll_layout), newNoteErrorMsg, Snackbar.LENGTH_LONG);
                        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                        snackbarTextView.setSingleLine(false);
                        snackbar.show();
                    }
                }
                host.onEventsChanged();
            }
            invalidate();
            return true;
        }
    }

    /**
     * Writes the view settings to the slot's settings file as key and value line pairs
     */
    private void saveSettings()
    {
        // Writes seven key and value line pairs with the platform default charset. An exception is
        // printed, and the method carries on.
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;

        File output = new File(host.getDataDirectory() + "v" + sessionId);

        try {
            fos = new FileOutputStream(output);
            writer = new OutputStreamWriter(fos);
            // These keys must match those in loadSettings; values are written in decimal.
            writer.write("[oo]\n" + Integer.toString(this.topNote) + "\n");
            writer.write("[oi]\n" + Integer.toString(this.pixelsPerStep) + "\n");
            writer.write("[eonio]\n" + Integer.toString(this.scrollTicks) + "\n");
            writer.write("[nieo]\n" + Integer.toString(this.scrollPixelX) + "\n");
            writer.write("[ioeo]\n" + Integer.toString(this.ticksPerStep) + "\n");
            writer.write("[s]\n" + Integer.toString(this.snapCode) + "\n");
            writer.write("[c]\n" + Integer.toString(this.chordIndex) + "\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads the pairs written by saveSettings and overrides only the fields whose key is present.
     * A missing file leaves the defaults untouched.
     */
    private void loadSettings()
    {
        File input = new File(host.getDataDirectory() + "v" + sessionId);
        if(!input.exists()) return;

        InputStreamReader isr = null;
        FileInputStream fis = null;

        // The buffer holds twice the file's byte length in chars, room for the decoded text.
        // Unfilled slots stay '\0' and land after the last newline, in a split element the pair
        // loop never reaches.
        char[] inputBuffer = new char[(int) (input.length() * 2L)];
        String contents = null;
        try {
            fis = new FileInputStream(input);
            isr = new InputStreamReader(fis);
            isr.read(inputBuffer);
            contents = new String(inputBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                isr.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String[] lines = contents.split("\n");

        // Lines are read as key then value. Unknown keys are ignored, and a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        for(int i = 0; i < lines.length - 1; i += 2) {
            if (lines[i].equals("[oo]"))
                this.topNote = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[oi]"))
                this.pixelsPerStep = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[eonio]"))
                this.scrollTicks = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[nieo]"))
                this.scrollPixelX = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[ioeo]"))
                this.ticksPerStep = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[s]"))
                this.snapCode = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[c]"))
                this.chordIndex = Integer.parseInt(lines[i + 1]);
        }
    }

    /**
     * Implemented by the activity hosting this view
     */
    public interface ComposerHost
    {
        /**
         * Called with the note of a touched keyboard key
         */
        public void onKeyPressed(int note);

        /**
         * Called after notes are inserted, moved, resized, deleted or given a new velocity.
         */
        public void onEventsChanged();

        /**
         * Called by resetSnap once the snap is back at code 1.
         */
        public void onSnapReset();

        /**
         * Time signature of the song
         */
        public int getBeatCount();
        public int getBeatUnit();
        /**
         * Checked on every chord read and store; false forces chord index 0.
         */
        public boolean isChordsAllowed();
        /**
         * Flatfile save directory
         * @return
         */
        public String getDataDirectory();
        /**
         * Defaults for new notes
         */
        public int getDefaultNoteValue();
        public int getDefaultVelocity();
        /**
         * Selects the slot whose settings file and events the view loads.
         */
        public int getSessionId();
    }
}
