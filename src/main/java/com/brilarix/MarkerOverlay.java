/*
 * Draws two time markers over a view that scrolls horizontally at 50 px per second. It masks the
 * area before the first marker and after the second, and gives each marker a draggable handle and
 * a bar.beat flag. Marker times in seconds come from BrilarixActivity, tempo data comes from
 * Metronome, and the scroll position comes from a ScrollOffsetProvider that must be set before the
 * first draw or drag. onDraw stores handle positions and visibility in fields that onTouchEvent
 * then hit-tests, so touches act on the layout of the last draw. Dragging snaps a marker to a
 * whole beat through moveHandle, and lifting the finger saves the markers.
 */
package com.brilarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilarix.full.R;

import java.util.Locale;

public class MarkerOverlay extends AppCompatImageView
{
	/**
	 * Supplies the scroll offset in pixels that is added to a marker's seconds times 50 to get its
	 * on-screen x.
	 */
	public interface ScrollOffsetProvider
	{
		int getScrollOffset();
	}


	/**
	 * These are the values of activeHandle; the two flag constants also index handleX,
	 * handleVisible, flagBitmaps and flagWidths, and match the marker indices given to
	 * BrilarixActivity.setMarker.
	 */
	private static final int TOUCH_NONE = -1;
	private static final int TOUCH_FLAG_0 = 0;
	private static final int TOUCH_FLAG_1 = 1;

	private final Paint linePaint;
	private final Paint maskPaint;

	private final int handleWidth;
	private final int handleHeight;
	private final Bitmap handleBitmap;

	private final Bitmap leftChevron;
	private final Bitmap rightChevron;

	private final Paint textPaint;

	private final int textPadding;
	private final int textSidePadding;

	private final int flagHeight;

	/**
	 * Set by the first draw that reads markers successfully, which builds both flags; after that,
	 * flags are rebuilt only by moveHandle and snapHandles.
	 */
	private boolean initialized;
	private float[] markerPositions;

	private int viewWidth;
	private int viewHeight;

	/**
	 * Left edges of the handles as of the last draw: handle 0 ends at its marker line and handle 1
	 * starts one pixel right of its own.
	 */
	private int[] handleX;
	private int handleTop;
	private int flagTop;

	private int leftChevronX;
	private int leftChevronY;

	private int rightChevronX;
	private int rightChevronY;

	/**
	 * Cleared and reset on every draw; when neither handle is set, onTouchEvent ignores the
	 * gesture.
	 */
	private boolean[] handleVisible;

	private Bitmap[] flagBitmaps;
	private int[] flagWidths;
	private Rect textBounds;

	private ScrollOffsetProvider listener;

	private int touchX;
	private int prevTouchX;
	/**
	 * dragOffset is the finger's distance from the marker line at touch-down, so moves keep the
	 * line under the same point of the handle instead of jumping to the finger.
	 */
	private int activeHandle;
	private int dragOffset;



	public MarkerOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialized = false;
		markerPositions = new float[2];

		handleX = new int[2];
		handleVisible = new boolean[2];

		flagBitmaps = new Bitmap[2];
		flagWidths = new int[2];
		textBounds = new Rect();

		linePaint = new Paint();
		linePaint.setColor(ContextCompat.getColor(context, R.color.wave_marker));
		linePaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));

		maskPaint = new Paint();
		maskPaint.setColor(ContextCompat.getColor(context, R.color.wave_marker_mask));

		Bitmap icon = AppUtils.drawableToBitmap(getContext(), R.drawable.ic_swap_horiz_white);

		// The handle is at least 40 x 70 dp, and grows if the icon plus 2 dp per side and 10 dp
		// above and below would not fit; the icon is centred in it.
		handleWidth = Math.max(dpToPx(40.0f), icon.getWidth() + dpToPx(4.0f));
		handleHeight = Math.max(dpToPx(70.0f), icon.getHeight() + dpToPx(20.0f));

		handleBitmap = Bitmap.createBitmap(handleWidth, handleHeight, Bitmap.Config.ARGB_8888);
		Canvas handleCanvas = new Canvas(handleBitmap);
		handleCanvas.drawColor(ContextCompat.getColor(context, R.color.wave_marker_handle));
		handleCanvas.drawBitmap(icon, (handleWidth - icon.getWidth()) / 2, (handleHeight - icon.getHeight()) / 2, null);

		leftChevron = AppUtils.drawableToBitmap(context, R.drawable.ic_chevron_left_white);
		rightChevron = AppUtils.drawableToBitmap(context, R.drawable.ic_chevron_right_white);

		handleVisible[TOUCH_FLAG_1] = false;
		handleVisible[TOUCH_FLAG_0] = false;

		// set flag text attributes
		textPaint = new Paint();
		textPaint.setTextSize(dpToPx(20.0f));
		textPaint.setAntiAlias(true);
		textPaint.setColor(ContextCompat.getColor(context, R.color.wave_flag_text));

		textPadding = dpToPx(4.0f);
		textSidePadding = dpToPx(4.0f);

		// calculate flag height
		textPaint.getTextBounds("1", 0, 1, textBounds);
		// A digit's bounds plus padding above and below give one height for every flag, whatever
		// its text.
		flagHeight = textBounds.height() + (textPadding << 1);
	}

	public void setMarkerOverlayListener(ScrollOffsetProvider l)
	{
		listener = l;
	}

	// get layout info
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;

		// Handles are centred vertically, flags sit one eighth of the way down, and each
		// off-screen chevron is inset one eighth of the width from its side.
		handleTop = (viewHeight - handleHeight) / 2;
		flagTop = viewHeight / 8;

		leftChevronX = viewWidth / 8;
		leftChevronY = (viewHeight - leftChevron.getHeight()) / 2;

		rightChevronX = viewWidth - leftChevronX - rightChevron.getWidth();
		rightChevronY = leftChevronY;
	}


	// process touch events
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// No touch handling while PlaybackState reports state 2, 3 or 4.
		if (PlaybackState.getState() == 2)
			return false;
		if (PlaybackState.getState() == 3)
			return false;
		if (PlaybackState.getState() == 4)
			return false;

		if (!handleVisible[TOUCH_FLAG_0] && !handleVisible[TOUCH_FLAG_1])
			return false;

		// Updated on every event, so during ACTION_MOVE prevTouchX holds the previous event's
		// position.
		prevTouchX = touchX;
		touchX = (int) e.getX();
		int touchY = (int) e.getY();

		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				activeHandle = TOUCH_NONE;
				dragOffset = 0;

				// A hit needs the touch inside the handle band and between handle 0's left edge
				// and handle 1's right edge; a missed ACTION_DOWN returns false, so the view gets
				// no more events of that gesture.
				if (touchY < handleTop || touchY >= handleTop + handleHeight)
					break;

				if (touchX < handleX[TOUCH_FLAG_0] || touchX >= handleX[TOUCH_FLAG_1] + handleWidth)
					break;

				if (touchX < handleX[TOUCH_FLAG_0] + handleWidth)
				{
					activeHandle = TOUCH_FLAG_0;
					// Handle 0's right edge is its marker line, so touchX - dragOffset later
					// yields that line: with the line at 300 and a touch at 280, dragOffset is
					// -20, and a move to 250 asks for x 270.
					dragOffset = touchX - (handleX[TOUCH_FLAG_0] + handleWidth);
				}
				else if (touchX >= handleX[TOUCH_FLAG_1])
				{
					activeHandle = TOUCH_FLAG_1;
					// Here touchX - dragOffset yields x1 + 1, the handle's left edge.
					dragOffset = touchX - handleX[TOUCH_FLAG_1];
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (activeHandle >= 0)
				{
					moveHandle(touchX - dragOffset, touchX - prevTouchX, false);

					invalidate();
				}

				break;

			case MotionEvent.ACTION_UP:
				if (activeHandle >= 0)
				{
					// Markers are persisted once, when the drag ends, not on each move.
					BrilarixActivity.saveMarkers(false);
				}

				break;

			default:
				return false;
		}

		return activeHandle >= 0;
	}

	/**
	 * Renders the label for a zero-based beat index: with 4 beats per bar, beat 9 is bar 2
	 * remainder 1, shown as "3.2". The bitmap is the text width plus side padding and 3 dp, with
	 * the baseline textPadding above the bottom.
	 */
	private void buildFlag(int flagIdx, int beat, int beatsPerBar)
	{
		int bar = beat / beatsPerBar;
		beat -= bar * beatsPerBar;
		String text = String.format(Locale.US, "%d.%d", bar + 1, beat + 1);

		textPaint.getTextBounds(text, 0, text.length(), textBounds);

		flagWidths[flagIdx] = textBounds.width() + (textSidePadding << 1) + dpToPx(3.0f);
		flagBitmaps[flagIdx] = Bitmap.createBitmap(flagWidths[flagIdx], flagHeight, Bitmap.Config.ARGB_8888);

		Canvas flagCanvas = new Canvas(flagBitmaps[flagIdx]);
		flagCanvas.drawColor(ContextCompat.getColor(BrilarixActivity.getAppContext(), R.color.wave_flag_bgnd));
		flagCanvas.drawText(text, textSidePadding, flagHeight - textPadding, textPaint);
	}


	/**
	 * Turns a screen x into the nearest beat and moves the held marker there. With scroll offset
	 * 0, x 150 is 3.0 s; at 120 BPM (0.5 s beats) and a 1 s start delay that is beat (3 - 1) / 0.5
	 * = 4, stored as 1 + 4 * 0.5 = 3.0 s.
	 */
	public synchronized void moveHandle(int x, int dx, boolean isResizing)
	{
		float[] markers = new float[2];

		if (!BrilarixActivity.getMarkers(markers))
			return;

		final int tempo = Metronome.getTempo();
		final int startDelay = Metronome.getStartDelay();
		final int beatsPerBar = Metronome.getBeatsPerBar();

		final float beatPeriod = 60.0f / (float) tempo;

		// 50 px per second
		x -= listener.getScrollOffset();
		float t = (float) x / 50.0f;
		int bt = (int) Math.floor((t - (float) startDelay) / beatPeriod + 0.5f);

		int bt0 = (int) Math.floor((markers[0] - (float) startDelay) / beatPeriod + 0.5f);
		int bt1 = (int) Math.floor((markers[1] - (float) startDelay) / beatPeriod + 0.5f);

		// A move that breaks the order is dropped: marker 0 must stay at beat 0 or later and
		// before marker 1, and marker 1 must stay after marker 0.
		if (activeHandle == TOUCH_FLAG_0)
		{
			if (bt >= 0 && bt < bt1)
			{
				buildFlag(activeHandle, bt, beatsPerBar);
				BrilarixActivity.setMarker(TOUCH_FLAG_0, (float) startDelay + (float) bt * beatPeriod);
			}
		}
		else if (activeHandle == TOUCH_FLAG_1)
		{
			if (bt > bt0)
			{
				buildFlag(activeHandle, bt, beatsPerBar);
				BrilarixActivity.setMarker(TOUCH_FLAG_1, (float) startDelay + (float) bt * beatPeriod);
			}
		}
	}

	/**
	 * Rounds both markers to whole beats and forces 0 <= bt0 < bt1. Orientation 0 keeps bt0 and
	 * pushes bt1 after it; any other value keeps bt1 (at least 1) and pulls bt0 below it. With bt0
	 * = bt1 = -2, orientation 0 gives 0 and 1; otherwise bt1 becomes 1 and bt0 is clamped to 0.
	 */
	public void snapHandles(int orientation)
	{
		float[] markers = new float[2];
		BrilarixActivity.getMarkers(markers);

		final int tempo = Metronome.getTempo();
		final int startDelay = Metronome.getStartDelay();
		final int beatsPerBar = Metronome.getBeatsPerBar();

		final float beatPeriod = 60.0f / (float) tempo;

		int bt0 = (int) Math.floor((markers[0] - (float) startDelay) / beatPeriod + 0.5f);
		int bt1 = (int) Math.floor((markers[1] - (float) startDelay) / beatPeriod + 0.5f);

		if (orientation == 0)
		{
			if (bt0 < 0)
				bt0 = 0;
			if (bt1 <= bt0)
				bt1 = bt0 + 1;
		}
		else
		{
			if (bt1 < 1)
				bt1 = 1;
			if (bt0 >= bt1)
				bt0 = bt1 - 1;
			if (bt0 < 0)
				bt0 = 0;
		}

		BrilarixActivity.setMarker(TOUCH_FLAG_0, (float) startDelay + (float) bt0 * beatPeriod);
		BrilarixActivity.setMarker(TOUCH_FLAG_1, (float) startDelay + (float) bt1 * beatPeriod);

		buildFlag(0, bt0, beatsPerBar);
		buildFlag(1, bt1, beatsPerBar);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Cleared first, so a failed marker read or an off-screen marker leaves that handle
		// untouchable.
		handleVisible[TOUCH_FLAG_1] = false;
		handleVisible[TOUCH_FLAG_0] = false;

		if (!BrilarixActivity.getMarkers(markerPositions))
			return;

		if (!initialized)
		{
			initialized = true;

			// Flag text depends on tempo, start delay and beats per bar, so settings must be
			// loaded first.
			Metronome.loadSettingsOnce();

			final int tempo = Metronome.getTempo();
			final int startDelay = Metronome.getStartDelay();
			final int beatsPerBar = Metronome.getBeatsPerBar();

			final float beatPeriod = 60.0f / (float) tempo;

			int bt0 = (int) Math.floor((markerPositions[0] - (float) startDelay) / beatPeriod + 0.5f);
			int bt1 = (int) Math.floor((markerPositions[1] - (float) startDelay) / beatPeriod + 0.5f);

			buildFlag(0, bt0, beatsPerBar);
			buildFlag(1, bt1, beatsPerBar);
		}

		// If marker 0 is at or past the right edge, the whole view is masked. Its handle, which
		// extends left of the line, is still drawn while any of it is on screen; otherwise a right
		// chevron is shown. At or left of x 0, nothing is drawn for this marker.
		int x0 = (int) (markerPositions[0] * 50.0f) + listener.getScrollOffset();

		handleX[TOUCH_FLAG_0] = x0 - handleWidth;
		int flagLeft = x0 - flagWidths[TOUCH_FLAG_0];

		if (x0 >= viewWidth - 1)
		{
			canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);

			if (x0 - handleWidth < viewWidth)
			{
				canvas.drawBitmap(handleBitmap, handleX[TOUCH_FLAG_0], handleTop, null);
				canvas.drawBitmap(flagBitmaps[TOUCH_FLAG_0], flagLeft, flagTop, null);

				handleVisible[TOUCH_FLAG_0] = true;
			}
			else
			{
				canvas.drawBitmap(rightChevron, rightChevronX, rightChevronY, null);
			}
		}
		else if (x0 > 0)
		{
			canvas.drawRect(0, 0, x0, viewHeight, maskPaint);
			canvas.drawLine(x0, 0, x0, viewHeight, linePaint);

			canvas.drawBitmap(handleBitmap, handleX[TOUCH_FLAG_0], handleTop, null);
			canvas.drawBitmap(flagBitmaps[TOUCH_FLAG_0], flagLeft, flagTop, null);

			handleVisible[TOUCH_FLAG_0] = true;
		}

		// Mirrors marker 0: at or left of x 0 the whole view is masked, and the handle from x1 + 1
		// is drawn while it reaches the screen, or else a left chevron; at or past the right edge
		// nothing is drawn.
		int x1 = (int) (markerPositions[1] * 50.0f) + listener.getScrollOffset();

		handleX[TOUCH_FLAG_1] = x1 + 1;

		if (x1 <= 0)
		{
			canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);

			if (x1 + handleWidth >= 0)
			{
				canvas.drawBitmap(handleBitmap, handleX[TOUCH_FLAG_1], handleTop, null);
				canvas.drawBitmap(flagBitmaps[TOUCH_FLAG_1], handleX[TOUCH_FLAG_1], flagTop, null);

				handleVisible[TOUCH_FLAG_1] = true;
			}
			else
			{
				canvas.drawBitmap(leftChevron, leftChevronX, leftChevronY, null);
			}
		}
		else if (x1 < viewWidth - 1)
		{
			canvas.drawRect(x1, 0, viewWidth, viewHeight, maskPaint);
			canvas.drawLine(x1, 0, x1, viewHeight, linePaint);

			canvas.drawBitmap(handleBitmap, handleX[TOUCH_FLAG_1], handleTop, null);
			canvas.drawBitmap(flagBitmaps[TOUCH_FLAG_1], handleX[TOUCH_FLAG_1], flagTop, null);

			handleVisible[TOUCH_FLAG_1] = true;
		}
	}

	/**
	 * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
	 */
	private int dpToPx(float dp)
	{
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}
}
