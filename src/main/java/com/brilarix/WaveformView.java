/*
 * Draws one track as a horizontally scrolling waveform row, with its name, a time readout, mute
 * and mic buttons and a fixed centre marker. Peaks from TrackBank are rendered one bin per pixel
 * into an off-screen bitmap three view widths wide, and onDraw copies a one-view-wide window out
 * of it, shifted by the pending drawOffset. scrollBuffer adds scroll deltas to drawOffset. When
 * asked to draw data, it shifts the bitmap, paints only the newly exposed strip (or recorded
 * samples from NativeAudio) and folds drawOffset into startOffset. onSizeChanged creates the
 * bitmaps, so renderWaveform and scrollBuffer do nothing before the view is sized, and rendering
 * reads the track given to bindTrack.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.brilarix.full.R;

import java.util.Locale;

public class WaveformView extends View {

	/**
	 * Called at the end of every onDraw, after the row, text, buttons and centre marker are drawn.
	 */
	public interface DrawListener {
		void onDrawn();
	}

	private TextPaint[] labelPaints;
	private Paint[] waveformPaints;
	private Paint[] fillPaints;
	private Paint[] timePaints;
	private Paint[] gridPaints;
	private Paint[] borderPaints;
	private Paint[] outerBgPaints;
	private Paint[] markerActivePaints;
	private Paint[] markerInactivePaints;
	/**
	 * Index into every paint array: 0 for the normal shades, 1 for the darker muted shades; set by
	 * updateActiveColors from the track's mute flag.
	 */
	private int colorSet;
	private Paint recPaint;
	private Rect recBounds;
	/**
	 * Row image: buffer column x shows bin startOffset - viewWidth + x, so with drawOffset at zero
	 * the visible columns viewWidth to 2 * viewWidth are centred on bin startOffset + halfWidth.
	 */
	private Bitmap waveBuffer;
	/**
	 * Same size as waveBuffer; scrollBuffer draws the right-shifted image here and copies it back,
	 * so that shift never reads and writes the same bitmap.
	 */
	private Bitmap scratchBuffer;
	private Canvas waveCanvas = new Canvas();
	private Canvas scrollCanvas = new Canvas();
	/** Scroll reference frame. */
	private int startOffset;
	/** Draw offset relative to the scroll reference frame. */
	private int drawOffset;
	private int viewWidth, viewHeight;
	private int halfWidth, centerY, quarterY;
	/**
	 * How many columns the recorded-sample drawing runs ahead of the scroll; grows by recordedSize
	 * + delta on each recording scroll and is zeroed on resize, reset and re-centring.
	 */
	private int recordCarry;
	private Rect viewRect;
	private Rect bufferRect;
	private Rect visibleRect = new Rect();
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private DrawListener listener;
	private int trackIndex;
	private TrackBank trackData;
	private int margin;
	private boolean recording;
	private String labelText;
	private int recTextY;
	private int labelY;
	private int timeTextY;
	private Rect volumeIconBounds;
	private Rect micIconBounds;
	/**
	 * Touch areas cover the full row height at the icons' horizontal positions, so taps above or
	 * below an icon still count.
	 */
	private Rect volumeTouchBounds;
	private Rect micTouchBounds;
	private final Bitmap mutedButton;
	private final Bitmap unmutedButton;
	private final Bitmap micOffButton;
	private final Bitmap micOnButton;

	// Two color sets: 0 - active, 1 - muted, the latter derived from the former.
	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] labelColors = new int[2];
		int[] timeColors = new int[2];
		int[] waveColors = new int[2];
		int[] dkgrid = new int[2]; // Grid lines.
		int[] ltgrid = new int[2]; // View border.
		int[] bgnd = new int[2];
		int[] outerBgnd = new int[2]; // The background shade outside of sample data.
		int[] markerActive = new int[2];
		int[] markerInactive = new int[2];
		labelColors[0] = ContextCompat.getColor(context, R.color.wave_label);
		timeColors[0] = ContextCompat.getColor(context, R.color.wave_time);
		waveColors[0] = ContextCompat.getColor(context, R.color.wave_wave);
		dkgrid[0] = ContextCompat.getColor(context, R.color.grid_dark);
		ltgrid[0] = ContextCompat.getColor(context, R.color.grid_light);
		bgnd[0] = ContextCompat.getColor(context, R.color.wave_bgnd);
		outerBgnd[0] = ContextCompat.getColor(context, R.color.wave_outbgnd);
		markerActive[0] = ContextCompat.getColor(context, R.color.wave_mrkr_act);
		markerInactive[0] = ContextCompat.getColor(context, R.color.wave_mrkr_inact);
		// Fill slot 1 of each pair with the darker muted shade of slot 0.
		deriveShade(labelColors);
		deriveShade(timeColors);
		deriveShade(waveColors);
		deriveShade(dkgrid);
		deriveShade(ltgrid);
		deriveShade(bgnd);
		deriveShade(outerBgnd);
		deriveShade(markerActive);
		deriveShade(markerInactive);
		labelPaints = new TextPaint[2];
		timePaints = new Paint[2];
		waveformPaints = new Paint[2];
		gridPaints = new Paint[2];
		borderPaints = new Paint[2];
		fillPaints = new Paint[2];
		outerBgPaints = new Paint[2];
		markerActivePaints = new Paint[2];
		markerInactivePaints = new Paint[2];
		for (int c = 0; c < 2; c++) {
			labelPaints[c] = new TextPaint();
			labelPaints[c].setTextSize(dpToPx(18.0f));
			labelPaints[c].setAntiAlias(true);
			labelPaints[c].setColor(labelColors[c]);
			timePaints[c] = new Paint();
			timePaints[c].setTextSize(dpToPx(18.0f));
			timePaints[c].setAntiAlias(true);
			timePaints[c].setColor(timeColors[c]);
			waveformPaints[c] = new Paint();
			waveformPaints[c].setColor(waveColors[c]);
			waveformPaints[c].setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
			gridPaints[c] = new Paint();
			gridPaints[c].setColor(dkgrid[c]);
			gridPaints[c].setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
			borderPaints[c] = new Paint();
			borderPaints[c].setColor(ltgrid[c]);
			borderPaints[c].setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
			fillPaints[c] = new Paint();
			fillPaints[c].setColor(bgnd[c]);
			outerBgPaints[c] = new Paint();
			outerBgPaints[c].setColor(outerBgnd[c]);
			markerActivePaints[c] = new Paint();
			markerActivePaints[c].setColor(markerActive[c]);
			markerActivePaints[c].setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
			markerInactivePaints[c] = new Paint();
			markerInactivePaints[c].setColor(markerInactive[c]);
			markerInactivePaints[c].setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
		}
		colorSet = 0;
		recPaint = new Paint();
		recPaint.setTextSize(dpToPx(25));
		recPaint.setAntiAlias(true);
		recPaint.setColor(ContextCompat.getColor(context, R.color.wave_rec));
		recBounds = new Rect();
		// The height of a capital R sets the size of the record dot and, in onSizeChanged, the
		// baseline that centres "Rec" vertically.
		recPaint.getTextBounds("R", 0, 1, recBounds);
		// A baseline at minus the ascent puts the top of the label glyphs at the top edge of the
		// view.
		labelY = -labelPaints[0].getFontMetricsInt().ascent;

		Bitmap volumeOffIcon = AppUtils.drawableToBitmap(context, com.brilarix.full.R.drawable.ic_volume_off_white_30dp);
		Bitmap volumeOnIcon = AppUtils.drawableToBitmap(context, com.brilarix.full.R.drawable.ic_volume_up_white_30dp);
		Bitmap micOffIcon = AppUtils.drawableToBitmap(context, com.brilarix.full.R.drawable.ic_mic_off_white_30dp);
		Bitmap micOnIcon = AppUtils.drawableToBitmap(context, com.brilarix.full.R.drawable.ic_mic_green_30dp);
		// Buttons are 1.5 times the icon size, and drawing each icon a quarter of its size in from
		// the corner centres it, since (1.5w - w) / 2 = w / 4. Example: a 60 px icon gives a 90 px
		// button with the icon at 15 px.
		int bW = (volumeOnIcon.getWidth() * 3) / 2;
		int bH = (volumeOnIcon.getHeight() * 3) / 2;
		mutedButton = Bitmap.createBitmap(bW, bH, Bitmap.Config.ARGB_8888);
		unmutedButton = Bitmap.createBitmap(bW, bH, Bitmap.Config.ARGB_8888);
		micOffButton = Bitmap.createBitmap(bW, bH, Bitmap.Config.ARGB_8888);
		micOnButton = Bitmap.createBitmap(bW, bH, Bitmap.Config.ARGB_8888);
		volumeTouchBounds = new Rect(0, 0, bW, bH);
		micTouchBounds = new Rect(0, 0, bW, bH);
		volumeIconBounds = new Rect(0, 0, bW , bH);
		micIconBounds = new Rect(0, 0, bW , bH);
		Paint background = new Paint();
		background.setColor(ContextCompat.getColor(context, R.color.wave_button_bgnd));
		Canvas tempC = new Canvas(mutedButton);
		tempC.drawCircle(bW / 2, bH / 2, bH / 2, background);
		tempC.drawBitmap(volumeOffIcon, volumeOffIcon.getWidth() / 4, volumeOffIcon.getHeight() / 4, null);
		tempC = new Canvas(unmutedButton);
		tempC.drawCircle(bW / 2, bH / 2, bH / 2, background);
		tempC.drawBitmap(volumeOnIcon, volumeOnIcon.getWidth() / 4, volumeOnIcon.getHeight() / 4, null);
		tempC = new Canvas(micOffButton);
		tempC.drawCircle(bW / 2, bH / 2, bH / 2, background);
		tempC.drawBitmap(micOffIcon, micOffIcon.getWidth() / 4, micOffIcon.getHeight() / 4, null);
		tempC = new Canvas(micOnButton);
		tempC.drawCircle(bW / 2, bH / 2, bH / 2, background);
		tempC.drawBitmap(micOnIcon, micOnIcon.getWidth() / 4, micOnIcon.getHeight() / 4, null);
	}

	/**
	 * Per channel the result is v/4 + v/8 + 0x20 with opaque alpha; the masks clear bits shifted
	 * in from the neighbouring channel or the alpha byte. White gives 0xFF7E7E7E and black
	 * 0xFF202020; no channel exceeds 0x7e, so the additions never carry across channels.
	 */
	private void deriveShade(int[] c) {
		c[1] = 0xff000000 |
				// 1/4 of primary shade
				((c[0]>>2) & 0x3f3f3f) +
				// 1/8 of primary shade
				((c[0]>>3) & 0x1f1f1f) +
				// Add a dark gray
				0x202020;
	}

	/**
	 * Only the paint choice changes; the buffer keeps its old colors until renderWaveform runs
	 * again.
	 */
	public void updateActiveColors() {
		if( TrackBank.isMuted(trackIndex) )
			colorSet = 1;
		else
			colorSet = 0;
	}
	
	/**
	 * Stores the listener and track, picks colors for the track's mute state and takes the label
	 * from BrilarixActivity; the buffer is not redrawn here.
	 */
	public void bindTrack(DrawListener listener, TrackBank trackData, int trackIndex) {
		this.listener = listener;
		this.trackData = trackData;
		this.trackIndex = trackIndex;
		updateActiveColors();
		labelText = BrilarixActivity.getTrackName(this.trackIndex);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		viewRect = new Rect(0, 0, viewWidth, viewHeight);
		bufferRect = new Rect(0, 0, viewWidth, viewHeight);
		halfWidth = viewWidth / 2;
		centerY = viewHeight / 2;
		quarterY = viewHeight / 4;
		margin = viewWidth / 64;
		recTextY = (viewHeight + recBounds.height()) / 2;
		timeTextY = viewHeight - timePaints[0].getFontMetricsInt().bottom;
		if( waveBuffer == null ) {
			// Center the view on the start of the track.
			startOffset = -halfWidth;
			drawOffset = 0;
			// The first buffer is three display widths wide and as tall as the larger of an eighth
			// of the display width and the minimum row height from resources.
			int recHeight = Math.max(BrilarixActivity.displayWidth / 8, (int)getResources().getDimension(R.dimen.waveform_min_height));
			waveBuffer = Bitmap.createBitmap(3 * BrilarixActivity.displayWidth, recHeight, Bitmap.Config.RGB_565);
			scratchBuffer = Bitmap.createBitmap(waveBuffer.getWidth(), recHeight, Bitmap.Config.RGB_565);
			waveCanvas.setBitmap(waveBuffer);
			scrollCanvas.setBitmap(scratchBuffer);
		} else {
			// Shifts the frame by the change in half width so startOffset + halfWidth, the centre
			// bin with no pending scroll, stays the same; any pending drawOffset is dropped.
			startOffset += (oldw / 2) - (w / 2);
			drawOffset = 0;
		}
		// Buffers only grow: they are replaced when the view needs more than three widths or more
		// height, and are never shrunk.
		int newWidth = Math.max(3 * viewWidth, waveBuffer.getWidth());
		int newHeight = Math.max(viewHeight, waveBuffer.getHeight());
		if (newWidth > waveBuffer.getWidth() || newHeight > waveBuffer.getHeight()) {
			waveBuffer = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
			scratchBuffer = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
			waveCanvas.setBitmap(waveBuffer);
			scrollCanvas.setBitmap(scratchBuffer);
		}
		recordCarry = 0;
		updateActiveColors();
		volumeIconBounds.offsetTo(margin, (viewHeight - volumeIconBounds.height()) / 2);
		micIconBounds.offsetTo(margin * 2 + micIconBounds.width(), (viewHeight - micIconBounds.height()) / 2);
		// Example with margin 10 and 60 px buttons: the volume area spans x 10 to 70 and the mic
		// area x 80 to 140.
		volumeTouchBounds.set(margin, 0, margin + volumeTouchBounds.width(), viewHeight);
		micTouchBounds.set(margin * 2 + micTouchBounds.width(), 0, (margin + micTouchBounds.width()) * 2, viewHeight);
		renderWaveform(false);
	}

	/**
	 * True only when PlaybackState is not 2, 3 or 4 and the point lies in the volume touch area;
	 * in those states onDraw uses the active marker paint.
	 */
	public boolean hitVolumeButton(int x, int y) {
		if( PlaybackState.getState() != 2 && PlaybackState.getState() != 3 &&
				PlaybackState.getState() != 4 )
			if( volumeTouchBounds.contains(x, y) )
				return true;
		return false;
	}

	/**
	 * Same state rule as hitVolumeButton, applied to the mic touch area beside it.
	 */
	public boolean hitMicButton(int x, int y) {
		if( PlaybackState.getState() != 2 && PlaybackState.getState() != 3 &&
				PlaybackState.getState() != 4 )
			if( micTouchBounds.contains(x, y) )
				return true;
		return false;
	}
	
	/** Redraws the row after its track or mute state changed. */
	public void refresh() {
		updateActiveColors();
		refresh(false);
	}

	/**
	 * Redraws the buffer at once, then schedules onDraw with postInvalidate, which Android allows
	 * from threads other than the UI thread.
	 */
	public void refresh(boolean isEven) {
		renderWaveform(isEven);
		postInvalidate();
	}

	public void setLabelText(String label) {
		labelText = label;
	}

	/**
	 * Returns to the initial frame with bin 0 under the centre marker and repaints the buffer;
	 * unlike refresh it does not invalidate the view.
	 */
	public void resetScroll() {
		startOffset = -halfWidth;
		drawOffset = 0;
		recordCarry = 0;
		renderWaveform(false);
	}

	/** Scrolled waveform in relative reference frame; draw pane offset. */
	public int getDrawShift() {
		// Equals halfWidth minus getCenterIndex(); e.g. with halfWidth 200 and centre bin 350 it
		// is -150.
		return drawOffset - startOffset;
	}

	public int getCenterIndex() {
		// Bin under the centre marker including the pending scroll; a positive drawOffset moves
		// the window back to earlier bins.
		return startOffset - drawOffset + halfWidth;
	}

	/**
	 * Repaints the whole buffer from the current startOffset while holding the view's lock.
	 */
	public void renderWaveform(boolean isEven) {
		synchronized (this) {
			if( waveBuffer == null ) return;
			int maxWidth = 3 * viewWidth;
			// baseline is the buffer column of bin 0. With viewWidth 400, startOffset -200 gives
			// 600, the 3 * halfWidth limit, while -250 gives 650 and resets the frame to -200.
			int baseline = 1 * viewWidth - startOffset;
			// Size of out-of-bounds drawn over.
			if( baseline < 0 )
				baseline = 0;
			// Scrolled too far before the start: reset to the initial position.
			if( baseline > 3 * halfWidth ) {
				baseline = 3 * halfWidth;
				startOffset = -halfWidth;
				drawOffset = 0;
				recordCarry = 0;
			}
			// Columns before bin 0 get the outer shade; the rest get the track background and grid
			// lines at a quarter, half and three quarters of the height.
			waveCanvas.drawRect(0, 0, baseline, viewHeight, outerBgPaints[colorSet]);
			waveCanvas.drawRect(baseline, 0, maxWidth, viewHeight, fillPaints[colorSet]);
			waveCanvas.drawLine(baseline, quarterY, maxWidth, quarterY, gridPaints[colorSet]);
			waveCanvas.drawLine(baseline, centerY, maxWidth, centerY, gridPaints[colorSet]);
			waveCanvas.drawLine(baseline, quarterY * 3, maxWidth, quarterY * 3, gridPaints[colorSet]);
			// First bin drawn: 0 when bin 0 is in the buffer, otherwise the bin at column 0,
			// startOffset - viewWidth.
			int bin = Math.max(startOffset - 1 * viewWidth + baseline, 0);
			int beat = baseline;
			// Line up beat lines with every 50th bin.
			if( bin % 50 != 0 )
				beat += 50 - (bin % 50);
			// Example: bin 120 is 20 past a multiple of 50, so the first line goes 30 columns on,
			// at bin 150.
			while( beat < maxWidth ) {
				waveCanvas.drawLine(beat, 0, beat, viewHeight, gridPaints[colorSet]);
				beat += 50;
			}
			if( !TrackBank.isMissing(trackIndex) ) {
				int binMax = trackData.getSampleCount(trackIndex);
				int pos = baseline;
				while( pos < maxWidth && bin < binMax ) {
					// Peaks scale so that ±32767 reach the edge from centerY; if both ends round
					// to one row the line gains a pixel so a silent bin still leaves a mark.
					int ceiling = centerY + (int)(TrackBank.maxPeaks[trackIndex][bin] / 32767.0f * centerY);
					int floor = centerY + (int)(TrackBank.minPeaks[trackIndex][bin] / 32767.0f * centerY);
					if( ceiling == floor )
						ceiling++;
					waveCanvas.drawLine(pos, floor, pos, ceiling, waveformPaints[colorSet]);
					pos++;
					bin++;
				}
			}
		}
	}

	/**
	 * Returns 1 if any part of the view is on screen, else 0. With drawData false or a zero
	 * offset, the delta stays pending in drawOffset and onDraw only moves its window.
	 */
	public int scrollBuffer(int delta, boolean drawData, boolean recording, boolean scrollTime, int recordedSize) {
		if( waveBuffer == null ) return 0;
		drawOffset += delta;
		// Clamp so the centre bin never goes below 0: with startOffset 100 and halfWidth 200,
		// drawOffset can reach at most 300.
		if( startOffset - drawOffset < -halfWidth )
			drawOffset = startOffset + halfWidth;
		this.recording = recording;
		boolean isVisible = getLocalVisibleRect(visibleRect);
		if( !drawData || drawOffset == 0 )
			;
			// Nothing to scroll.
		else {
			int pieceWidth = 3 * viewWidth;
			if( drawOffset > 0 ) {
				// The frame jumps by the whole offset and the buffer is repainted from scratch.
				if( scrollTime ) {
					// Keep data to the right of zero rendered at the same place.
					startOffset -= drawOffset;
					drawOffset = 0;
					renderWaveform(true);
				} else {
					// Move left-overs forward.
					srcRect.set(0, 0, pieceWidth - drawOffset, viewHeight);
					dstRect.set(drawOffset, 0, pieceWidth, viewHeight);
					scrollCanvas.drawBitmap(waveBuffer, srcRect, dstRect, null);
					scrollCanvas.drawRect(0, 0, drawOffset, viewHeight, outerBgPaints[colorSet]);
					// Find the data to replace left-overs, back up to the right of zero.
					int binMax = startOffset - pieceWidth * 2 / 6;
					// When binMax is 0 or less the whole strip lies before bin 0 and keeps the
					// outer shade.
					if (binMax > 0) {
						int x;
						int bin;
						if (binMax >= drawOffset) {
							x = 0;
							bin = binMax - drawOffset;
						} else {
							x = drawOffset - binMax;
							bin = 0;
						}
						scrollCanvas.drawRect(x, 0, drawOffset, viewHeight, fillPaints[colorSet]);
						scrollCanvas.drawLine(x, quarterY, drawOffset, quarterY, gridPaints[colorSet]);
						scrollCanvas.drawLine(x, centerY, drawOffset, centerY, gridPaints[colorSet]);
						scrollCanvas.drawLine(x, quarterY * 3, drawOffset, quarterY * 3, gridPaints[colorSet]);
						// Line up beat lines with every 50th bin.
						int beat = x;
						if (bin % 50 != 0)
							beat += 50 - (bin % 50);
						while (beat < drawOffset) {
							scrollCanvas.drawLine(beat, 0, beat, viewHeight, gridPaints[colorSet]);
							beat += 50;
						}
						if (!TrackBank.isMissing(trackIndex)) {
							int limit = trackData.getSampleCount(trackIndex);
							// The strip stops at the track's sample count as well as at binMax.
							int max = binMax > limit ? limit : binMax;
							while (x < drawOffset && bin < max) {
								int ceiling = centerY + (int) (TrackBank.maxPeaks[trackIndex][bin] / 32767.0f * centerY);
								int floor = centerY + (int) (TrackBank.minPeaks[trackIndex][bin] / 32767.0f * centerY);
								if (ceiling == floor)
									ceiling++;
								scrollCanvas.drawLine(x, floor, x, ceiling, waveformPaints[colorSet]);
								x += 1;
								bin += 1;
							}
						}
					}
					// Copy the shifted image back; lowering startOffset by drawOffset below makes
					// the frame match it.
					waveCanvas.drawBitmap(scratchBuffer, 0, 0, null);
				}
			} else /* drawOffset < 0 */ {
				// Content moves left toward later bins. With scrollTime the first viewWidth
				// columns stay untouched and only those up to 2 * viewWidth shift; otherwise the
				// whole buffer shifts.
				int dataLeft;
				if (scrollTime)
					dataLeft = 1 * viewWidth;
				else
					dataLeft = 0;
				// Right edge of the area to update.
				int space = pieceWidth - dataLeft;
				srcRect.set(dataLeft - drawOffset, 0, space, viewHeight);
				dstRect.set(dataLeft, 0, drawOffset + space, viewHeight);
				waveCanvas.drawBitmap(waveBuffer, srcRect, dstRect, null);
				// Start of the newly exposed strip, -drawOffset columns wide, ending at space.
				int x = drawOffset + space;
				waveCanvas.drawRect(x, 0, space, viewHeight, fillPaints[colorSet]);
				waveCanvas.drawLine(x, quarterY, space, quarterY, gridPaints[colorSet]);
				waveCanvas.drawLine(x, centerY, space, centerY, gridPaints[colorSet]);
				waveCanvas.drawLine(x, quarterY * 3, space, quarterY * 3, gridPaints[colorSet]);
				int bin;
				// Bin at x in the new frame, startOffset - drawOffset - viewWidth + x, reduces to
				// these. Example: viewWidth 400, startOffset 0, drawOffset -10, no scrollTime: x
				// is 1190 and bins 800 to 809 fill columns 1190 to 1199.
				if (scrollTime)
					bin = startOffset + viewWidth;
				else
					bin = startOffset + 2 * viewWidth;
				int binMax = bin - drawOffset;
				int beat = x;
				// Line up beat lines with every 50th bin.
				if (bin % 50 != 0)
					beat += 50 - (bin % 50);
				while (beat < space) {
					waveCanvas.drawLine(beat, 0, beat, viewHeight, gridPaints[colorSet]);
					beat += 50;
				}
				if( !TrackBank.isMissing(trackIndex) ) {
					int limit = trackData.getSampleCount(trackIndex);
					int max = binMax > limit ? limit : binMax;
					while (x < space && bin < max) {
						int ceiling = centerY + (int) (TrackBank.maxPeaks[trackIndex][bin] / 32767.0f * centerY);
						int floor = centerY + (int) (TrackBank.minPeaks[trackIndex][bin] / 32767.0f * centerY);
						if (ceiling == floor)
							ceiling++;
						waveCanvas.drawLine(x, floor, x, ceiling, waveformPaints[colorSet]);
						x += 1;
						bin += 1;
					}
				} else if (recording && recordedSize > 0) {
					// Only for a track without stored data: draws recordedSize samples read one
					// per column from NativeAudio, mirrored about centerY. Drawing starts half a
					// width left of the strip, shifted by recordCarry.
					x = x - halfWidth + recordCarry;
					int xend = x + recordedSize;
					while (x < xend) {
						float val = NativeAudio.readSample() / 32767.0f;
						int top = centerY + (int) (centerY * val);
						int bottom = centerY - (int) (centerY * val);
						if (top == bottom)
							top++;
						waveCanvas.drawLine(x, bottom, x, top, waveformPaints[colorSet]);
						x += 1;
					}
					// Drawing 12 samples while scrolling by -10 adds 2, so the next block starts 2
					// columns further right.
					recordCarry += recordedSize + delta;
				}
			}
			// Rebase: bins stay at the columns just drawn, and onDraw's window returns to columns
			// viewWidth to 2 * viewWidth.
			startOffset -= drawOffset;
			drawOffset = 0;
		}
		return (isVisible ? 1 : 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Show the buffer's middle third, moved by any drawOffset that scrollBuffer has not yet
		// folded in.
		bufferRect.offsetTo(1 * viewWidth - drawOffset, 0);
		canvas.drawBitmap(waveBuffer, bufferRect, viewRect, null);
		canvas.drawLine(0, 0, viewWidth - 1, 0, borderPaints[colorSet]);
		canvas.drawLine(0, viewHeight - 1, viewWidth - 1, viewHeight - 1, borderPaints[colorSet]);
		canvas.drawLine(0, 0, 0, viewHeight - 1, borderPaints[colorSet]);
		canvas.drawLine(viewWidth - 1, 0, viewWidth - 1, viewHeight - 1, borderPaints[colorSet]);

		int seconds = 0;
		String msg;
		if( TrackBank.isMissing(trackIndex) && ! this.recording )
			msg = getResources().getString(R.string.empty);
		else {
			// While recording, time comes from the centre bin at 50 bins per second, ignoring
			// pending drawOffset; otherwise the TrackBank.getScale value is formatted the same
			// way, as milliseconds.
			int ts = this.recording ? (int)((startOffset + halfWidth) * 1000.0f / 50.0f) : TrackBank.getScale(trackIndex);
			// Round to the nearest tenth of a second.
			ts += 50;
			// Example: 61960 becomes 62010, giving 1 minute, 2 seconds and tenth 0, shown as
			// 1:02.0.
			int minutes = ts / 60000;
			int millis = ts % 60000;
			seconds = millis / 1000;
			int tenth = millis % 1000 / 100;
			msg = String.format(Locale.US, "%d:%02d.%d", minutes, seconds, tenth);
		}

		// Truncate the name with an ellipsis to fit the width less the left margin.
		CharSequence labelTextCut = TextUtils.ellipsize(
				labelText, labelPaints[colorSet], viewWidth - margin, TextUtils.TruncateAt.END);
		canvas.drawText((String) labelTextCut, margin, labelY, labelPaints[colorSet]);
		if( this.recording ) {
			// Blink the record indicator once per second.
			if( (seconds & 0x1) == 0 )
				canvas.drawCircle(margin + recBounds.width() / 2, centerY, recBounds.width() / 2, recPaint);
			canvas.drawText("Rec", margin + recBounds.width(), recTextY, recPaint);
		} else {
			// Buttons appear only when not recording; the mute icon follows isMuted and the
			// mic-off icon is drawn when isAvailable is true.
			if (TrackBank.isMuted(trackIndex))
				canvas.drawBitmap(mutedButton, volumeIconBounds.left, volumeIconBounds.top, null);
			else
				canvas.drawBitmap(unmutedButton, volumeIconBounds.left, volumeIconBounds.top, null);
			if (TrackBank.isAvailable(trackIndex))
				canvas.drawBitmap(micOffButton, micIconBounds.left, micIconBounds.top, null);
			else
				canvas.drawBitmap(micOnButton, micIconBounds.left, micIconBounds.top, null);
		}
		canvas.drawText(msg, margin, timeTextY, timePaints[colorSet]);

		// The centre marker uses the active paint in the same playback states that disable the
		// button hit tests.
		if( PlaybackState.getState() == 2 || PlaybackState.getState() == 3 ||
				PlaybackState.getState() == 4 )
			canvas.drawLine(halfWidth, 0, halfWidth, viewHeight, markerActivePaints[colorSet]);
		else
			canvas.drawLine(halfWidth, 0, halfWidth, viewHeight, markerInactivePaints[colorSet]);
		if( listener != null )
			listener.onDrawn();
	}

	/**
	 * Rounds to the nearest pixel: 18 dp at density 2.625 gives 47.25 + 0.5, truncated to 47.
	 */
	private int dpToPx(float dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public int getDrawOffset() {
		return drawOffset;
	}

	public int getStartIndex() { return startOffset; }

}
