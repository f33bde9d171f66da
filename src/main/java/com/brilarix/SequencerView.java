package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * The drum machine's arrangement: the patterns to play in order, each with a repeat count. One row
 * per entry and an Add row below them; a tap on a row opens a dialog that sets the entry's pattern
 * and repeat count or removes it. The arrangement is kept in DrumsSequence.ini in the data folder
 * (header and value line pairs, as in Drums.ini) and in the view's saved state while its tab is
 * away, so unsaved changes survive the tab being re-created.
 */
public class SequencerView extends View {
	private ArrayList<Integer> pattern = new ArrayList<>();
	private ArrayList<Integer> repeat = new ArrayList<>();
	private boolean modified;
	private Paint textPaint = new Paint();
	private Paint linePaint = new Paint();
	private int rowHeight;

	public SequencerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Measuring, drawing and touch handling all use this row height.
		rowHeight = AppUtils.dpToPx(context, 40);
		textPaint.setTextSize(AppUtils.dpToPx(context, 16));
		textPaint.setAntiAlias(true);
		textPaint.setColor(ContextCompat.getColor(context, R.color.drums_text));
		linePaint.setColor(ContextCompat.getColor(context, R.color.grid_light));
		setBackgroundColor(ContextCompat.getColor(context, R.color.drums_comp_bgnd));
		load();
	}

	/** Pattern indexes 0..7, in playing order. */
	public ArrayList<Integer> getPattern() {
		return pattern;
	}

	/** How often each entry of getPattern() plays, at least 1. */
	public ArrayList<Integer> getRepeat() {
		return repeat;
	}

	public boolean isModified() {
		return modified;
	}

	private static File file() {
		return new File(BrilarixActivity.getDataPath() + "DrumsSequence.ini");
	}

	private void load() {
		File file = file();
		if (!file.exists())
			return;
		String[] lines = BrilarixActivity.readLines(file);
		// Each [Pattern] starts an entry; the [Repeat] after it sets that entry's count.
		for (int i = 0; i < lines.length - 1; i += 2) {
			if (lines[i].equals("[Pattern]")) {
				pattern.add(Integer.parseInt(lines[i + 1]));
				repeat.add(1);
			}
			if (lines[i].equals("[Repeat]") && !repeat.isEmpty())
				repeat.set(repeat.size() - 1, Integer.parseInt(lines[i + 1]));
		}
	}

	public void save() {
		// The whole file is rewritten each time; an empty arrangement leaves an empty file.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file()))) {
			for (int i = 0; i < pattern.size(); i++)
				writer.write("[Pattern]\n" + pattern.get(i) + "\n[Repeat]\n" + repeat.get(i) + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		modified = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view has one row per entry plus the Add row: 3 entries give 4 rows, or 160 dp.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), rowHeight * (pattern.size() + 1));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int x = rowHeight / 4;
		// ascent() is negative, so this puts the text's middle at the row's middle.
		float baseline = (rowHeight - textPaint.ascent() - textPaint.descent()) / 2;
		for (int i = 0; i <= pattern.size(); i++) {
			String text = i < pattern.size()
					? getResources().getString(R.string.drums_seq_entry, i + 1, pattern.get(i) + 1, repeat.get(i))
					: getResources().getString(R.string.drums_seq_add);
			canvas.drawText(text, x, i * rowHeight + baseline, textPaint);
			canvas.drawLine(0, (i + 1) * rowHeight - 1, getWidth(), (i + 1) * rowHeight - 1, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			editEntry(Math.min((int) (event.getY() / rowHeight), pattern.size()));
		return true;
	}

	/** Opens the entry's dialog; index pattern.size() is the Add row. */
	private void editEntry(final int index) {
		final boolean add = index == pattern.size();
		View view = LayoutInflater.from(getContext()).inflate(R.layout.drums_sequencer_entry, null);
		final NumberPicker patternPicker = view.findViewById(R.id.drums_seq_pattern);
		final NumberPicker repeatPicker = view.findViewById(R.id.drums_seq_repeat);
		patternPicker.setMinValue(1);
		patternPicker.setMaxValue(8);
		// The picker counts 1..8, while the stored index is one less.
		patternPicker.setValue(add ? 1 : pattern.get(index) + 1);
		repeatPicker.setMinValue(1);
		repeatPicker.setMaxValue(99);
		repeatPicker.setValue(add ? 1 : repeat.get(index));

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(add ? R.string.drums_seq_add : R.string.drums_seq_change);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (add) {
					// A placeholder is appended first, so that index, the old size, now names the
					// new last entry.
					pattern.add(0);
					repeat.add(1);
				}
				pattern.set(index, patternPicker.getValue() - 1);
				repeat.set(index, repeatPicker.getValue());
				changed();
			}
		});
		if (!add) {
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pattern.remove(index);
					repeat.remove(index);
					changed();
				}
			});
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void changed() {
		modified = true;
		// The height depends on the entry count, so a redraw alone is not enough.
		requestLayout();
		invalidate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("view", super.onSaveInstanceState());
		state.putIntegerArrayList("pattern", pattern);
		state.putIntegerArrayList("repeat", repeat);
		state.putBoolean("modified", modified);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("view"));
		// The lists are replaced as a whole by those the saved state holds.
		pattern = bundle.getIntegerArrayList("pattern");
		repeat = bundle.getIntegerArrayList("repeat");
		modified = bundle.getBoolean("modified");
		// The restored entry count may change the height.
		requestLayout();
	}
}
