package com.brilarix;

import android.graphics.Rect;

/**
 * One label of the text lane: a position in song time (x, at 50 px per unit and zoom 1), a row
 * (0 or 1) and its text. Items sort by x.
 */
public class TextItem implements Comparable<TextItem>, Cloneable {
	private float x;
	private int row;
	private String text;
	private final Rect bounds = new Rect();

	public TextItem(float x, int row, String text) {
		this.x = x;
		this.row = row;
		this.text = text;
		computeBounds();
	}

	/** Measures the text with the lane's paint and places it at x on the current zoom, at the top of its row. */
	public void computeBounds() {
		TextFieldView.textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Left = x * zoom * 50. For example, x = 2 at zoom 1.5 gives 150 px. The top is always 0,
		// because row is not part of the bounds.
		bounds.offsetTo((int) (x * BrilarixActivity.zoomFactor * 50.0F), 0);
	}

	public void updateLayout() {
		computeBounds();
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
		computeBounds();
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		// No new measurement is made here, because the row does not enter the bounds.
		this.row = row;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		computeBounds();
	}

	public int getLeft() {
		return bounds.left;
	}

	public int getRight() {
		return bounds.right;
	}

	/** A copy of the bounds, free for the caller to change. */
	public Rect getBounds() {
		return new Rect(bounds);
	}

	@Override
	public TextItem clone() {
		// A new item is measured afresh, so the copy never shares the bounds Rect.
		return new TextItem(x, row, text);
	}

	@Override
	public int compareTo(TextItem other) {
		return Float.compare(x, other.x);
	}
}
