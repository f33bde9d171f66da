package com.brilarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brilarix.full.R;

public class LevelIndicator extends View {
	private int width;
	private int height;
	private Context context;
	private Paint barPaint = new Paint();
	private Paint peakPaint = new Paint();
	private int peakStartX;
	private int peakEndX;
	private int holdCounter;
	private int holdFrames;
	private float pixelsPerDb;	// pixels per decibel
	private float levelTarget;
	private float currentLevel;
	private float decayStep;
	private float levelLinear;
	private Bitmap bitmap = null;
	private float callPeriod;

	public LevelIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resetState();
	}

	public void resetState() {
		levelTarget = -100.0f;
		currentLevel = -100.0f;
		// Time between level updates in seconds: one minimum record buffer divided by the sample
		// rate.
		callPeriod = (float)NativeAudio.minRecordBufferSize(BrilarixActivity.sampleRate ) / (float)BrilarixActivity.sampleRate;
		// Step per frame; with a period of 0.05 s the bar drops 1 dB each frame.
		decayStep = 20.0f * callPeriod;	// Decay 20 dB per second
		holdCounter = 0;
		// Frames in one second; a 0.05 s period gives 20 frames of peak hold.
		holdFrames = (int)(1.0f / callPeriod);	// Hold for 1 second
		levelLinear = 0.0f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.width = w;
		this.height = h;
		// The bar spans 30 dB, with 0 dB at the right edge and -30 dB at the left.
		this.pixelsPerDb = (float) width / 30.0f;

		// We take 30 dB as the full level.
		// Colour bands from left to right as follows: green, yellow, red
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// Yellow runs from -2 dB to -1 dB and red above -1 dB, matching the bar colour thresholds
		// in onDraw.
		float yellowStartPosition = -2.0f * pixelsPerDb + 0.5f + (float) width;
		float redStartPosition = -1.0f * pixelsPerDb + 0.5f + (float) width;
		Canvas cv = new Canvas(bitmap);
		Paint p = new Paint();
        p.setColor(ContextCompat.getColor(context, R.color.green_dimmed));
		cv.drawRect(0, 0, yellowStartPosition, h, p);

		p.setColor(ContextCompat.getColor(context, R.color.yellow_dimmed));
		cv.drawRect(yellowStartPosition, 0, redStartPosition, h, p);

		p.setColor(ContextCompat.getColor(context, R.color.red_dimmed));
		cv.drawRect(redStartPosition, 0, w, h, p);
	}

	// Main drawing method
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int levelPosition = 0;

		// Decay
		if (currentLevel >= -30.0f) {
			currentLevel -= decayStep;
		}

		// A new target only takes over once the decaying bar falls to it; until then the bar keeps
		// falling.
		if (levelTarget < currentLevel) {
			levelPosition = (int) (currentLevel * pixelsPerDb + 0.5f) + width;

			// Set the color here too, in case this block runs multiple times
			// before levelTarget > currentLevel again
			if (currentLevel > -1.0f) {
				barPaint.setColor(Color.RED);
			} else if (currentLevel > -2.0f) {
				barPaint.setColor(Color.YELLOW);
			} else {
				barPaint.setColor(Color.GREEN);
			}
		} else {
			currentLevel = levelTarget;
			// Reset so that setLevelLinear's max collects only peaks arriving after this frame.
			levelTarget = -100.0f;
			levelPosition = (int) (currentLevel * pixelsPerDb + 0.5f) + width;
			// The hold marker restarts when it has expired or when a louder peak passes it.
			if (holdCounter == 0 || (holdCounter > 0 && levelPosition > peakEndX)) {
				holdCounter = holdFrames;
				// Set the correct color for the hold maker
				if (currentLevel > -1.0f) {
					peakPaint.setColor(Color.RED);
					barPaint.setColor(Color.RED);
				} else if (currentLevel > -2.0f) {
					peakPaint.setColor(Color.YELLOW);
					barPaint.setColor(Color.YELLOW);
				} else {
					peakPaint.setColor(Color.GREEN);
					barPaint.setColor(Color.GREEN);
				}

				peakStartX = levelPosition - height;
				peakEndX = levelPosition;
			}
		}

		// Draw the dimmed colour bands
		canvas.drawBitmap(bitmap, 0, 0, null);

		// Draw the green, yellow or red level bar
		// It will be of a different colour if overdriven
		canvas.drawRect(0, 0, levelPosition, height, barPaint);

		// Draw the hold marker
		if (holdCounter > 0) {
			holdCounter--;
			canvas.drawRect(peakStartX, 0, peakEndX, height, peakPaint);
		}
	}

	public void setLevelLinear(float linear) {
		levelLinear = linear;
		// Input is clamped to 0.001..1, giving -60 dB to 0 dB.
		float level = (float) (20 * Math.log10(Math.max(0.001f, Math.min(linear, 1.0f))));
		levelTarget = Math.max(levelTarget, level);
	}

	public float getLevelLinear() {
		return this.levelLinear;
	}

	public long getCallPeriod() {
		// In milliseconds, so periods under one second are not truncated to 0.
		return (long)(callPeriod * 1000);
	}
}
