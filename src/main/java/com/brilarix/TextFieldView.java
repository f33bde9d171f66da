/*
 * Shows editable text labels in two rows on a horizontally scrolling strip, keeps them in a file
 * in the app's data path, and offers undo and redo. The strip is painted into an off-screen bitmap
 * through frontCanvas. onDraw only copies that bitmap to the screen and adds the buttons and the
 * hint. Scrolling shifts the painted pixels through a back buffer and paints only the exposed
 * strip, while zoom changes and edits repaint everything through redraw. Long press, drag and
 * release move an item. A tap opens an add or edit dialog. Each change is pushed onto the history,
 * saved, redrawn and invalidated, in that order.
 */
package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

public class TextFieldView extends View {

	/**
	 * Static, so each new instance replaces the paint seen through this field by every other user.
	 */
	public static Paint textPaint;

	private Paint infoPaint;
	private Paint dividerPaint;
	private Paint backgroundPaint;
	private Paint overlayPaint;
	private int[] rowBaselines; // row->baseline
	private int hintBaseline;
	private int hintX;
	
	/**
	 * Content x at the view's left edge; the items' zero point is painted at screen x -scrollX,
	 * and starting at -halfViewWidth puts it at the centre.
	 */
	private int scrollX;
	/**
	 * Pixels scrolled but not yet committed to scrollX; onDraw shows them by shifting the source
	 * rectangle instead of repainting.
	 */
	private int scrollDelta;
	private int viewWidth;
	private int viewHeight;
	private int halfViewWidth;
	private int halfViewHeight;
	
	private Bitmap contentBitmap;
	private Canvas frontCanvas;
	/**
	 * Scratch target for scrollBy, which copies the shifted content here before writing it back to
	 * contentBitmap.
	 */
	private Bitmap backBufferBitmap;
	private Canvas backCanvas;
	private Rect contentSrcRect;
	private Rect contentRect;
	private Rect backSrcRect;
	private Rect backDstRect;
	
	private float lastTouchX;
	private GestureDetector gestureDetector;

	private ArrayList<TextItem> items;
	/**
	 * Index of the item being dragged, or -1 when none; touch moves go to dragItem only while this
	 * is set.
	 */
	private int selectedIndex;
	/**
	 * Index and copy taken at long press, so the release can push a move from this state to the
	 * final one.
	 */
	private int pressedIndex;
	private TextItem pressedItem;

	private Listener listener;
	
	/**
	 * Actions hold list indices, so they stay valid only while the list changes through the paths
	 * that also push or pop actions.
	 */
	private UndoStack<EditAction> history;

	private Bitmap undoNormalBitmap;
	private Bitmap undoActiveBitmap;
	private Bitmap redoNormalBitmap;
	private Bitmap redoActiveBitmap;
	private Rect undoHitRect;
	private Rect redoHitRect;
	private Rect undoDrawRect;
	private Rect redoDrawRect;

	public TextFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		frontCanvas = new Canvas();
		backCanvas = new Canvas();
		backSrcRect = new Rect();
		backDstRect = new Rect();
		rowBaselines = new int[2];
		history = new UndoStack<EditAction>();

		textPaint = new Paint();
		textPaint.setTextSize(AppUtils.dpToPx(getContext(), 20.0F));
		textPaint.setAntiAlias(true);
		textPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_view_text));

		infoPaint = new Paint();
		infoPaint.setTextSize(AppUtils.dpToPx(getContext(), 25.0F));
		infoPaint.setAntiAlias(true);
		infoPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_view_info_text));

		dividerPaint = new Paint();
		dividerPaint.setColor(Color.GRAY);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.wave_outbgnd));
		overlayPaint = new Paint();
		overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_view_overlay));

		Rect rect = new Rect();
		textPaint.getTextBounds("a", 0, 1, rect);
		float fieldHeight = getResources().getDimension(R.dimen.text_field_height);
		// Centres a lower-case glyph in the upper half of the field, and row 1 sits half a field
		// lower: with a 100 px field and 20 px glyph, baselines are (20+50)/2=35 and 85.
		rowBaselines[0] = (int)((rect.height() + fieldHeight / 2) / 2);
		rowBaselines[1] = rowBaselines[0] + (int)(fieldHeight / 2);

		infoPaint.getTextBounds("a", 0, 1, rect);
		// Centres the hint glyph over the full field height instead of one row.
		hintBaseline = (int)((rect.height() + getResources().getDimension(R.dimen.text_field_height)) / 2);
		
		selectedIndex = -1;
		
		items = new ArrayList<>();

		Bitmap undoIcon = AppUtils.drawableToBitmap(context, R.drawable.ic_undo_white_30dp);
		Bitmap undoIconActive = AppUtils.drawableToBitmap(context, R.drawable.ic_undo_green_30dp);
		Bitmap redoIcon = AppUtils.drawableToBitmap(context, R.drawable.ic_redo_white_30dp);
		Bitmap redoIconActive = AppUtils.drawableToBitmap(context, R.drawable.ic_redo_green_30dp);
		// Buttons are 1.5 times the icon size, so drawing each icon at a quarter of its size
		// centres it: (1.5w - w)/2 = w/4.
		int width = undoIcon.getWidth() + undoIcon.getWidth() / 2;
		int height = undoIcon.getHeight() + undoIcon.getHeight() / 2;
		undoNormalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		undoActiveBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		redoNormalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		redoActiveBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		undoHitRect = new Rect(0, 0, width, height);
		redoHitRect = new Rect(0, 0, width, height);
		undoDrawRect = new Rect(0, 0, width, height);
		redoDrawRect = new Rect(0, 0, width, height);
		
		// draw bitmaps
		Paint paint = new Paint();
		paint.setColor(ContextCompat.getColor(context, R.color.text_button_bgnd));
		Canvas canvas = new Canvas(undoNormalBitmap);
		canvas.drawCircle(width/2, height/2, height/2, paint);
		canvas.drawBitmap(undoIcon, undoIcon.getWidth()/4, undoIcon.getHeight()/4, null);

		canvas = new Canvas(undoActiveBitmap);
		canvas.drawCircle(width/2, height/2, height/2, paint);
		canvas.drawBitmap(undoIconActive, undoIconActive.getWidth()/4, undoIconActive.getHeight()/4, null);

		canvas = new Canvas(redoNormalBitmap);
		canvas.drawCircle(width/2, height/2, height/2, paint);
		canvas.drawBitmap(redoIcon, redoIcon.getWidth()/4, redoIcon.getHeight()/4, null);

		canvas = new Canvas(redoActiveBitmap);
		canvas.drawCircle(width/2, height/2, height/2, paint);
		canvas.drawBitmap(redoIconActive, redoIconActive.getWidth()/4, redoIconActive.getHeight()/4, null);

		// handles flings, long presses and taps
		gestureDetector = new GestureDetector(
			getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only flings that are more horizontal than vertical go to the listener; the
				// others are reported unhandled.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					if (listener != null)
						listener.onFling(velocityX);
					return true;
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Vibrator v = (Vibrator)BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

				// Sets selectedIndex even on a miss, when it becomes -1, so a long press on empty
				// space also ends any selection; vibration happens only on a hit.
				selectedIndex = hitTest(e.getX(), e.getY());
				if (selectedIndex < 0)
					return;

				v.vibrate(100);
				pressedIndex = selectedIndex;
				// Copied so that dragging the live item does not change the before state of the
				// move pushed on release.
				pressedItem = items.get(selectedIndex).clone();

				redraw();
				invalidate();
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (undoHitRect.contains((int)e.getX(), (int)e.getY())) {
					// Undo applies the inverse of the returned action, and redo below replays it.
					// Both insert clones so that later edits to list items cannot change the
					// copies held in the history.
					EditAction ea = history.undo();
					if (ea == null)
						return true;
					// A negative index marks the side of the action that has no item: -1 is the
					// before side for a new item and the after side for a deletion.
					if (ea.getBeforeIndex() < 0) {
						// delete
						items.remove(ea.getAfterIndex());
					} else if (ea.getAfterIndex() < 0) {
						// add
						items.add(ea.getBeforeIndex(), ea.getBeforeItem().clone());
					} else {
						// move
						items.remove(ea.getAfterIndex());
						// An edit of text is stored with equal indices, so this branch also undoes
						// edits by swapping the old copy back in.
						items.add(ea.getBeforeIndex(), ea.getBeforeItem().clone());
					}
					saveItems();
					redraw();
					invalidate();
				} else if (redoHitRect.contains((int)e.getX(), (int)e.getY())) {
					EditAction ea = history.redo();
					if (ea == null)
						return true;
					if (ea.getBeforeIndex() < 0) {
						// add
						items.add(ea.getAfterIndex(), ea.getAfterItem().clone());
					} else if (ea.getAfterIndex() < 0) {
						// delete
						items.remove(ea.getBeforeIndex());
					} else {
						// move
						items.remove(ea.getBeforeIndex());
						items.add(ea.getAfterIndex(), ea.getAfterItem().clone());
					}
					saveItems();
					redraw();
					invalidate();
				} else {
					// Any tap outside both buttons goes to the dialog, which itself ignores taps
					// left of the zero point.
					showEditDialog(e.getX(), e.getY());
				}
				return true;
			}

		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Source starts at -scrollDelta: with a pending delta of 30 the bitmap is drawn 30 px
		// further right until scrollBy commits it.
		contentSrcRect.offsetTo(viewWidth * 0 - scrollDelta, 0);
		canvas.drawBitmap(contentBitmap, contentSrcRect, contentRect, null);

		if (history.canUndo())
			canvas.drawBitmap(undoActiveBitmap, undoDrawRect.left, undoDrawRect.top, null);
		else
			canvas.drawBitmap(undoNormalBitmap, undoDrawRect.left, undoDrawRect.top, null);

		if (history.canRedo())
			canvas.drawBitmap(redoActiveBitmap, redoDrawRect.left, redoDrawRect.top, null);
		else
			canvas.drawBitmap(redoNormalBitmap, redoDrawRect.left, redoDrawRect.top, null);

		// The hint follows the zero point while that lies right of the centred position, and
		// otherwise stays centred.
		if (items.size() == 0) {
			int x = viewWidth * 0 - scrollX;
			x = Math.max(x + rowBaselines[0], hintX);
			canvas.drawText(getResources().getString(R.string.text_field_tap_here), x, hintBaseline, infoPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		viewWidth = w;
		viewHeight = h;
		halfViewWidth = viewWidth / 2;
		halfViewHeight = viewHeight / 2;
		int buttonPad = viewWidth / 64;
		contentRect = new Rect(0, 0, viewWidth, viewHeight);
		contentSrcRect = new Rect(0, 0, viewWidth, viewHeight);
		
		if (contentBitmap == null) {
			// First layout puts the zero point at the centre; later layouts keep the content under
			// the centre fixed as the width changes.
			scrollX = -halfViewWidth;
			scrollDelta = 0;

			// the first time, build content bitmap
			int height = (int)getResources().getDimension(R.dimen.text_field_height);
			contentBitmap = Bitmap.createBitmap(BrilarixActivity.displayWidth * 1, height, Bitmap.Config.RGB_565);
			backBufferBitmap = Bitmap.createBitmap(contentBitmap.getWidth(), height, Bitmap.Config.RGB_565);
			frontCanvas.setBitmap(contentBitmap);
			backCanvas.setBitmap(backBufferBitmap);
		} else {
			scrollX = scrollX + oldw / 2 - w / 2;
			scrollDelta = 0;
		}

		// Bitmaps only grow, never shrink; new ones start blank, which is fine because redraw at
		// the end repaints everything.
		int newContentWidth = Math.max(viewWidth * 1, contentBitmap.getWidth());
		int newContentHeight = Math.max(viewHeight, contentBitmap.getHeight());
		if (newContentWidth > contentBitmap.getWidth() || newContentHeight > contentBitmap.getHeight()) {
			contentBitmap = Bitmap.createBitmap(newContentWidth, newContentHeight, Bitmap.Config.RGB_565);
			backBufferBitmap = Bitmap.createBitmap(newContentWidth, newContentHeight, Bitmap.Config.RGB_565);
			frontCanvas.setBitmap(contentBitmap);
			backCanvas.setBitmap(backBufferBitmap);
		}
			
		undoDrawRect.offsetTo(buttonPad, (viewHeight - undoDrawRect.height())/2);
		redoDrawRect.offsetTo(buttonPad * 2 + redoDrawRect.width(), (viewHeight - redoDrawRect.height())/2);
		undoHitRect.set(buttonPad, 0, buttonPad + undoHitRect.width(), viewHeight);
		// Hit areas span the full view height, so a tap above or below a button still counts; the
		// redo area ends at 2*pad + 2*width.
		redoHitRect.set(buttonPad * 2 + redoHitRect.width(), 0, (buttonPad + redoHitRect.width()) * 2, viewHeight);

		Rect rect = new Rect();
		String tapHere = getResources().getString(R.string.text_field_tap_here);
		infoPaint.getTextBounds(tapHere, 0, tapHere.length(), rect);
		hintX = (viewWidth - rect.width()) / 2;
		
		redraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Remembers x so each move reports only the change since the previous event.
				lastTouchX = event.getX();
				break;
				
			case MotionEvent.ACTION_MOVE:
				float x = event.getX();
				float dx = x - lastTouchX;
				lastTouchX = x;

				// With an item held, moves drag it; otherwise the raw pixel change goes to the
				// listener, and the view does not scroll itself here.
				if (selectedIndex >= 0) {
					dragItem(dx, event.getY());
				} else {
					if (listener != null)
						listener.onScroll((int)dx);
				}
				break;
				
			case MotionEvent.ACTION_UP:
				// Releasing a held item always records a move, even if the item never left its
				// spot.
				if (selectedIndex >= 0) {
					// push edit (move) on the undo stack
					history.push(new EditAction(pressedIndex, pressedItem, selectedIndex, items.get(selectedIndex).clone()));
					
					saveItems();
					selectedIndex = -1;
				}
				if (listener != null)
					listener.onTouchUp();
				break;
		}
		// The detector sees every event after the switch, so a long press it detects sets
		// selectedIndex for the moves that follow.
		gestureDetector.onTouchEvent(event);

		// Returning true keeps the whole gesture stream coming to this view.
		return true;
	}


	private boolean loadItems() {
		items.clear();
		// A missing file is not an error and leaves the list empty.
		File file = new File(BrilarixActivity.getDataPath() + "TextField.ini");
		if (!file.exists())
			return true;
		String[] lines = BrilarixActivity.readLines(file);
		float x = 0;
		int row = 0;
		String text;
		for (int i = 1; i < lines.length - 1; i += 3) {
			if (i + 2 >= lines.length)
				break;
			try {
				x = Float.parseFloat(lines[i]);
				row = Integer.parseInt(lines[i + 1]);
			} catch (NumberFormatException e) {
				// One bad number discards the whole file: it is renamed with a .broken suffix,
				// replacing any older one, and false is returned.
				items.clear();
				File brokenFile = new File(BrilarixActivity.getDataPath() + "TextField.ini.broken");
				if (brokenFile.exists())
					brokenFile.delete();
				file.renameTo(brokenFile);
				
				return false;
			}
			text = lines[i + 2];
			
			items.add(new TextItem(x, row, text));
		}
		// recompute bounds of each item
		for (TextItem item : items)
			item.computeBounds();
		// Sorting restores the order that hitTest, drawItems and dragItem depend on.
		Collections.sort(items);
		
		return true;
	}

	public boolean reloadItems() {
		boolean loaded = loadItems();
		// Cleared because saved actions refer to indices in the list just replaced.
		history.clear();

		return loaded;
	}

	public void resetScroll() {
		// Puts the zero point back at the centre and repaints.
		scrollX = -viewWidth / 2;
		scrollDelta = 0;
		redraw();
	}

	public void saveItems() {
		File file = new File(BrilarixActivity.getDataPath() + "TextField.ini");
		// An empty list deletes the file rather than writing a header with no items.
		if (items.size() == 0) {
			if (file.exists())
				file.delete();
			return;
		}
		
		FileOutputStream outstream = null;
		OutputStreamWriter writer = null;
		try {
			outstream = new FileOutputStream(file);
			writer = new OutputStreamWriter(outstream);
			
			// Header line that loadItems skips.
			writer.write("1\n");
			TextItem item;
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				writer.write(Float.toString(item.getX()) + "\n");
				writer.write(Integer.toString(item.getRow()) + "\n");
				writer.write(item.getText() + "\n");
			}
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
				if (outstream != null)
					outstream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dragItem(float dx, float y) {
		// Turns screen pixels into item units with the same scale showEditDialog uses for new
		// items.
		dx /= BrilarixActivity.zoomFactor * 50.0F;
		TextItem item = items.get(selectedIndex);
		float x = Math.max(item.getX() + dx, 0);
		item.setX(x);
		// The upper half of the view is row 0 and the lower half is row 1, clamped so that
		// dragging above or below the view stays on a row.
		int row = Math.max((int)(y / halfViewHeight), 0);
		item.setRow(Math.min(row, 1));
		
		// Bubbles the held item past neighbours until x order holds again: with x values 1, 3, 5
		// and the last moved to 2, it swaps once and lands at index 1. selectedIndex follows it.
		if (dx < 0) {
			// move to lower index
			while (selectedIndex != 0 && (x < items.get(selectedIndex - 1).getX())) {
				Collections.swap(items, selectedIndex - 1, selectedIndex);
				selectedIndex--;				
			}
		} else {
			// move to higher index
			while (selectedIndex != items.size() - 1 && (x > items.get(selectedIndex + 1).getX())) {
				Collections.swap(items, selectedIndex, selectedIndex + 1);
				selectedIndex++;
			}
		}
		
		redraw();
		invalidate();
	}
	
	private void showEditDialog(final float x, final float y) {
		final int hitIndex = hitTest(x, y);
		// Content x under the tap, that is x + scrollX.
		float atX = viewWidth * 0 + x - (viewWidth * 0 - scrollX);

		// When the zero point is on screen, taps on or left of it add nothing.
		if (viewWidth * 0 - scrollX > 0 && x <= viewWidth * 0 - scrollX)
			return;
		
		// Not clamped like in dragItem, so a tap exactly on the bottom edge would give row 2.
		final float itemX = atX / (BrilarixActivity.zoomFactor * 50.0F);
		final int itemRow = (int)(y / halfViewHeight);
		
		View view = LayoutInflater.from(getContext()).inflate(R.layout.text_view_input, null);
		final EditText editText = view.findViewById(R.id.text_view_input);
		editText.setSingleLine();
		if (hitIndex >= 0) {
			editText.setText(items.get(hitIndex).getText());
		} else {
			editText.setText("");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(view);
		// Only the buttons close the dialog, so every exit goes through one of the handlers or
		// cancel.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok,
		           new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
				           String text = editText.getText().toString().trim();
				           if (text.length() == 0)
					           return;
				           // Keeps each text on one line, as the three-line record format of the
				           // file requires.
				           text = text.replace("\n", " ");
				           
				           if (hitIndex >= 0) {
					           if (text.equals(items.get(hitIndex).getText()))
						           return;
					           
					           // An unchanged text returns above, so only real edits reach the
					           // history.
					           TextItem before = items.get(hitIndex).clone();
					           items.get(hitIndex).setText(text);
					           history.push(new EditAction(hitIndex, before, hitIndex, items.get(hitIndex).clone()));
				           } else {
					           TextItem item = new TextItem(itemX, itemRow, text);
					           // Collections.binarySearch returns -(insertion point)-1 when there
					           // is no match; converting it back inserts the item where sort order
					           // holds.
					           int index = Collections.binarySearch(items, item);
					           if (index < 0)
						           index = -(index + 1);
					           items.add(index, item);
					           history.push(new EditAction(-1, null, index, item.clone()));
				           }
				           saveItems();
				           redraw();
				           invalidate();
			           }
		           });
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		if (hitIndex >= 0) {
			dialog.setTitle(R.string.text_field_edit_text);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
			       getResources().getString(R.string.delete),
			       new DialogInterface.OnClickListener() {
				       @Override
				       public void onClick(DialogInterface dialog, int which) {
					       // The action is pushed before removal because it needs a copy of the
					       // item as it was.
					       history.push(new EditAction(hitIndex, items.get(hitIndex).clone(), -1, null));
					       items.remove(hitIndex);
					       saveItems();
					       redraw();
					       invalidate();
				       }
			       });
		} else {
			dialog.setTitle(R.string.text_field_new_text);
		}
		dialog.setOnShowListener(
			new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface shownDialog) {
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Asks for the soft keyboard only once the dialog is shown, when the text box
					// can take focus.
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		dialog.show();
	}
	
	public void normalizeItems() {
		// Calls updateLayout on every item in list order.
		for (TextItem item : items)
			item.updateLayout();
	}

	private int hitTest(float x, float y) {
		// Same mapping as in showEditDialog: hitX = x + scrollX, in content pixels.
		int paintX = viewWidth * 0 - scrollX;
		int hitX = (int)x + viewWidth * 0 - paintX;
		int row = (int)y / halfViewHeight;
		int i = 0;
		TextItem item;
		for (; i < items.size(); i++) {
			item = items.get(i);
			int left = item.getLeft();
			int right = item.getRight();
			
			// Items ordered by x let the search stop at the first one starting right of the tap,
			// and the first matching row wins; -1 means no hit.
			if (left > hitX)
				break;
			if (right >= hitX && item.getRow() == row)
				return i;
		}
		return -1;
	}
	
	private void drawItems(int left, int right, int dx) {
		TextItem item;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			int x1 = item.getLeft();
			int x2 = item.getRight();

			// Items starting past the right end stop the loop, and those ending before the left
			// end are skipped; dx moves content coordinates to bitmap ones.
			if (x1 > right)
				break;
			if (x2 >= left)
				frontCanvas.drawText(item.getText(), x1 + dx, rowBaselines[item.getRow()], textPaint);
		}

		if (selectedIndex >= 0) {
			item = items.get(selectedIndex);

			Rect r = item.getBounds();
			// Overlay spans from the item's top down to the middle of the field and is shifted
			// into the item's row.
			r.set(r.left, r.top, r.right, halfViewHeight);
			r.offset(dx, halfViewHeight * item.getRow());
			frontCanvas.drawRect(r, overlayPaint);
		}
	}

	public synchronized void redraw() {
		if (contentBitmap == null)
			return;
		// Scales the content under the view centre by the zoom ratio: width 1000, scrollX 500 and
		// a zoom going from 1 to 2 give (500+500)*2 - 500 = 1500.
		scrollX = (int)(((float)(scrollX + viewWidth / 2) * BrilarixActivity.zoomFactor / BrilarixActivity.previousZoomFactor)) - viewWidth / 2;

		int dx = viewWidth * 0 - scrollX;
		// The zero point may not move right of the centre; if it would, it is pinned there and any
		// pending delta is dropped.
		if (dx > (viewWidth / 2) * 1) {
			dx = (viewWidth / 2) * 1;
			scrollX = -viewWidth / 2;
			scrollDelta = 0;
		}
		
		int left;
		int right;
		// Visible content range is [left, right], which is viewWidth wide in both branches.
		if (dx >= 0) {
			left = 0;
			right = viewWidth * 1 - dx;
		} else {
			left = -dx;
			right = viewWidth * 1 + left;
		}
		
		// draw background
		frontCanvas.drawRect(0, 0, Math.max(dx,0), viewHeight, backgroundPaint);
		// Left of the zero point gets the background colour, and the rest gets the gray that forms
		// the field.
		frontCanvas.drawRect(Math.max(dx,0), 0, viewWidth * 1, viewHeight, dividerPaint);
		drawItems(left, right, dx);
	}
	
	/**
	 * Changes that arrive with draw false only add to scrollDelta and are shown by onDraw's shift
	 * until a call with draw true paints and commits them.
	 */
	public void scrollBy(int dx, boolean draw) {
		if (contentBitmap == null)
			return;
		int newContentWidth = viewWidth;
		scrollDelta += dx;
		// Keeps the zero point from passing the centre: width 1000, scrollX -300 and delta 400 are
		// reduced to delta 200, landing it at 500.
		if (scrollX - scrollDelta < -newContentWidth / 2)
			scrollDelta = scrollX + newContentWidth / 2;

		// Screen x of the zero point once the delta is applied.
		int paintX = viewWidth * 0 - scrollX + scrollDelta;
		int left = Math.max(paintX, 0);
		int right;
		
		if (!draw || scrollDelta == 0)
			return;

		newContentWidth = viewWidth * 1;
		// Positive deltas move content right, exposing a strip of width scrollDelta at the left
		// edge.
		if (scrollDelta > 0) {
			// scrolling left - draw old over new
			backSrcRect.set(0, 0, newContentWidth - scrollDelta, viewHeight);
			backDstRect.set(scrollDelta, 0, newContentWidth, viewHeight);
			backCanvas.drawBitmap(contentBitmap, backSrcRect, backDstRect, null);
			
			// Three cases for the exposed strip: the zero point inside it, to its right, or left
			// of the view. With width 1000, scrollX 200 and delta 300, paintX is 100, so the strip
			// gets background up to 100 and gray to 300, and content 0..200 is drawn at offset
			// 100.
			if (paintX >= 0 && paintX < scrollDelta) {
				// fill in left of new
				backCanvas.drawRect(0, 0, left, viewHeight, backgroundPaint);
				backCanvas.drawRect(left, 0, scrollDelta, viewHeight, dividerPaint);
				// The shifted copy must reach frontCanvas before drawItems, which paints on
				// frontCanvas.
				frontCanvas.drawBitmap(backBufferBitmap, 0, 0, null);

				drawItems(0, scrollDelta - paintX, paintX);
			} else if (paintX >= 0) {
				backCanvas.drawRect(0, 0, scrollDelta, viewHeight, backgroundPaint);
				frontCanvas.drawBitmap(backBufferBitmap, 0, 0, null);
			} else {
				backCanvas.drawRect(0, 0, scrollDelta, viewHeight, dividerPaint);
				frontCanvas.drawBitmap(backBufferBitmap, 0, 0, null);

				drawItems(-paintX, -paintX + scrollDelta, paintX);
			}
		} else {
			// scrolling right - draw new over old
			backSrcRect.set(-scrollDelta, 0, newContentWidth, viewHeight);
			backDstRect.set(0, 0, newContentWidth + scrollDelta, viewHeight);
			// Negative deltas move content left within the same bitmap, exposing a strip at the
			// right edge.
			frontCanvas.drawBitmap(contentBitmap, backSrcRect, backDstRect, null);
			// This strip is always right of the zero point, since the point started at most at the
			// centre and moved left by the same delta, so only the field gray is needed.
			frontCanvas.drawRect(newContentWidth + scrollDelta, 0, newContentWidth, viewHeight, dividerPaint);
			right = viewWidth * 1 - paintX;
			// right is the content x at the view's right edge, so the strip covers content from
			// right + scrollDelta to right.
			drawItems(scrollDelta + right, right, paintX);
		}
		// Commits the delta: the painted bitmap now matches scrollX, so onDraw no longer shifts
		// it.
		scrollX -= scrollDelta;
		scrollDelta = 0;
	}


	/**
	 * Gets raw finger movement in pixels, horizontal fling velocity, and every touch release.
	 */
	public interface Listener {
		void onScroll(int dx);
		void onFling(float velocity);
		void onTouchUp();
	}
}
