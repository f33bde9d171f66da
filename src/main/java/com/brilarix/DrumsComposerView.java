/*
 * Draws a drum pattern as a grid of 10 rows and one column per step into its own RGB_565 bitmap,
 * and edits cells through a DrumsData model. A single tap toggles a cell between empty (velocity
 * 1000) and the default velocity. A long press or double tap passes the cell's current velocity
 * back to the model. setData must come before any touch or redraw because model starts null. The
 * grid appears only after rebuildBitmap runs, which each count setter triggers; drawGrid repaints
 * everything and replays the stored cells.
 */
package com.brilarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brilarix.full.R;

import java.util.ArrayList;

public class DrumsComposerView extends AppCompatImageView {
   /**
    * The view treats a velocity of 1000 as an empty cell, and it reads getCells as a flat list of
    * beat, row, velocity triples.
    */
   public interface DrumsData {
      void setNoteVelocity(int pattern, int beat, int row, int velocity);
      int getCellVelocity(int pattern, int beat, int row);
      void setCellVelocity(int beat, int row, int velocity);
      void clearCell(int pattern, int beat, int row);
      ArrayList<Integer> getCells(int pattern);
      void clearPattern(int pattern);
   }

   private Paint bgPaint = new Paint();
   private Paint lightPaint;
   private Paint darkPaint;
   private Paint markerPaint;
   private Paint textPaint;

   private int titleHeight;
   private int cellWidth;     // px
   private int lineHeight;    // px

   private int cellInnerWidth;    // px
   private int cellInnerHeight;   // px

   private int groupCount;
   private int subgroupCount;
   private int stepCount;
   private int totalSteps;    // groupCount * subgroupCount * stepCount
   /**
    * One pixel wider than the cells, to leave room for the closing line at the right edge.
    */
   private int bitmapWidth;
   private int pattern;
   /** Each view's own grid bitmap; rebuildBitmap recycles it and shows a new one. */
   private Bitmap gridBitmap;
   private GestureDetector gestureDetector;
   private DrumsData model;

   public DrumsComposerView(Context context, AttributeSet attrs) {
      super(context, attrs);

      bgPaint.setColor(ContextCompat.getColor(context, R.color.drums_comp_bgnd));

      lightPaint = new Paint();
      lightPaint.setColor(ContextCompat.getColor(context, R.color.grid_light));
      lightPaint.setStrokeWidth(AppUtils.dpToPx(context,1.0f));

      darkPaint = new Paint();
      darkPaint.setColor(ContextCompat.getColor(context, R.color.grid_dark));
      darkPaint.setStrokeWidth(AppUtils.dpToPx(context,1.0f));

      markerPaint = new Paint();
      markerPaint.setColor(ContextCompat.getColor(context, R.color.drums_comp_mrkr));
      markerPaint.setStrokeWidth(1.0f);

      textPaint = new Paint();
      textPaint.setTextSize(dpToPx(15));
      textPaint.setAntiAlias(true);
      textPaint.setColor(ContextCompat.getColor(context, R.color.drums_text));

      titleHeight = dpToPx(20);
      cellWidth = dpToPx(30);
      lineHeight = dpToPx(35);

      // Each cell leaves a 2 px margin on both sides, e.g. cellWidth 90 gives an inner width of
      // 86.
      cellInnerWidth = cellWidth - 4;
      cellInnerHeight = lineHeight - 4;
      groupCount = 2;
      subgroupCount = 4;
      stepCount = 4;
      totalSteps = groupCount * subgroupCount * stepCount;
      bitmapWidth = cellWidth * totalSteps + 1;

      // A 1 px wide placeholder with the final height (title, 10 rows, 1 closing pixel);
      // rebuildBitmap sets the real width.
      gridBitmap = Bitmap.createBitmap(1, titleHeight + 10 * lineHeight + 1, Bitmap.Config.RGB_565);
      setImageBitmap(gridBitmap);

      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         @Override
         public void onLongPress(MotionEvent event) {
            setVelocity(event);
         }

         @Override
         public boolean onDoubleTap(MotionEvent event) {
            setVelocity(event);
            return true;
         }

         @Override
         public boolean onSingleTapConfirmed(MotionEvent event) {
            int beat;
            int row;
            float x = event.getX();
            float y = event.getY();
            beat = (xToColumn(x));
            // Only the upper bounds are clamped. A tap in the title area still maps to row 0,
            // because a negative fraction above -1 truncates to 0.
            if (beat >= totalSteps) beat = totalSteps - 1;
            row = (yToRow(y));
            if (row >= 10) row = 10 - 1;

            int velocity = model.getCellVelocity(pattern, beat, row);
            // 1000 marks an empty cell, so the tap fills it; any other value clears it.
            if (velocity == 1000)
               setCell(beat, row, Drums.getDefaultVelocityDb(), false);
            else
               clearCell(beat, row);
            postInvalidate();
            return true;
         }
      });
   }

   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouchEvent(MotionEvent event) {

      gestureDetector.onTouchEvent(event);
      // Always consumes the event so the detector receives the whole gesture stream.
      return true;
   }

   private void setVelocity(MotionEvent event) {
      int beat;
      int row;
      float x = event.getX();
      float y = event.getY();
      beat = (xToColumn(x));
      if (beat >= totalSteps) beat = totalSteps - 1;
      row = (yToRow(y));
      if (row >= 10) row = 10 - 1;

      int velocity = model.getCellVelocity(pattern, beat, row);
      // Empty cells are skipped, and the bitmap is not redrawn here.
      if (velocity == 1000)
         return;
      model.setCellVelocity(beat, row, velocity);
   }

   public void setData(DrumsData model, int pattern, int groupCount,
                       int subgroupCount, int stepCount) {
      this.model = model;
      this.pattern = pattern;
      this.groupCount = groupCount;
      this.subgroupCount = subgroupCount;
      this.stepCount = stepCount;
      // Only the sizes are recomputed; the bitmap keeps its old width until rebuildBitmap runs.
      totalSteps = this.groupCount * this.subgroupCount * this.stepCount;
      bitmapWidth = cellWidth * totalSteps + 1;
   }

   public int getBitmapHeight() {
      return gridBitmap.getHeight();
   }

   // height of the title line
   public int getTitlelineHeight() {
      return titleHeight;
   }

   public int getLineHeight() {
      return lineHeight;
   }

   public Paint getPaintGridDark() {return darkPaint;}

   public void setCell(int beat, int row, int velocity, boolean fromPatrns) {
      // fromPatrns is true when drawGrid replays stored cells, so the model is not written back to
      // itself.
      if (!fromPatrns)
         model.setNoteVelocity(pattern, beat, row, velocity);

      // bitmap row: y = row
      // bitmap column: x = beat
      int x1 = cellWidth * beat + 2;
      int y1 = lineHeight * row + titleHeight + 2;
      int x2 = x1 + cellInnerWidth;
      int y2 = y1 +cellInnerHeight;

      Canvas canvas = new Canvas(gridBitmap);
      canvas.drawRect(x1, y1, x2, y2, bgPaint);

      markerPaint.setStyle(Paint.Style.STROKE);
      canvas.drawRect(x1, y1, x2, y2, markerPaint);

      // The bar's top sits offset pixels below the cell top, linear in velocity. Velocity equal to
      // Drums.indexToDb(12) gives an offset of cellInnerHeight - 1.
      double offset = (float)(cellInnerHeight - 1) / Drums.indexToDb(12) * velocity + 0.5;
      markerPaint.setStyle(Paint.Style.FILL);
      canvas.drawRect(x1, y1 + (int)offset, x2, y2, markerPaint);
   }

   private void clearCell(int beat, int row) {
      model.clearCell(pattern, beat, row);

      // bitmap row: y = row
      // bitmap column: x = beat
      int x1 = beat * cellWidth + 2;
      int y1 = row * lineHeight + titleHeight + 2;
      // One pixel wider and taller than the rectangle setCell draws, so the marker's stroke edge
      // is covered too.
      int x2 = x1 + cellWidth - 3;
      int y2 = y1 + lineHeight - 3;

      Canvas canvas = new Canvas(gridBitmap);
      canvas.drawRect(x1, y1, x2, y2, bgPaint);
   }

   private int xToColumn(float x) {
      // Truncation maps x up to one cell left of 0 to column 0.
      return (int) (x / cellWidth);
   }

   private int yToRow(float y) {
      return (int) ((y - titleHeight) / lineHeight);
   }

   public void setGroupCount(int val) {
      groupCount = val;
      rebuildBitmap();
   }

   public void setSubgroupCount(int val) {
      subgroupCount = val;
      rebuildBitmap();
   }

   public void setStepCount(int val) {
      stepCount = val;
      rebuildBitmap();
   }

   public void clearPattern() {
      model.clearPattern(pattern);
      drawGrid();
      postInvalidate();
   }

   public void rebuildBitmap() {
      totalSteps = groupCount * subgroupCount * stepCount;
      bitmapWidth = cellWidth * totalSteps + 1;
      // The old bitmap is recycled before a new one is made; setImageBitmap then points the view
      // at the new one.
      gridBitmap.recycle();
      gridBitmap = Bitmap.createBitmap(bitmapWidth, titleHeight + 10 * lineHeight + 1, Bitmap.Config.RGB_565);
      drawGrid();
      setImageBitmap(gridBitmap);
      postInvalidate();
   }


   private void drawGrid() {
      // Row lines
      Canvas canvas = new Canvas(gridBitmap);
      canvas.drawPaint(bgPaint);
      // Draws 11 lines: the top of row 0 and the bottom of each of the 10 rows, the last at height
      // - 1.
      for (int y = titleHeight; y < gridBitmap.getHeight(); y += lineHeight) {
         canvas.drawLine(0, y, gridBitmap.getWidth(), y, lightPaint);
      }

      for (int grp = 0; grp < groupCount; grp++) {
         for (int sbg = 0; sbg < subgroupCount; sbg++) {
            // Left edge of a subgroup, e.g. grp 1, sbg 2 with 4 subgroups of 4 steps starts 4 * 6
            // = 24 cells in.
            int x1 = stepCount * (grp * subgroupCount + sbg) * cellWidth;

            // Group title (sub/grp labelling)
            String label = String.format("%d.%d", grp + 1, sbg + 1);
            // The label's baseline sits at 80% of the title height.
            canvas.drawText(label, x1 + dpToPx(2), (float) (titleHeight * 0.8), textPaint);

            // Line delimiters
            for (int beat = 0; beat < stepCount; beat++) {
               // Lines at steps 0 and 1 of each subgroup use the light paint; the rest use the
               // dark paint.
               Paint grid = (beat != 0 && beat != 1) ? darkPaint : lightPaint;
               canvas.drawLine(x1 + beat * cellWidth, titleHeight + 1, x1 + beat * cellWidth,
                     gridBitmap.getHeight() - 1, grid);
            }
         }
      }

      // Closing right line on the last pixel column, which the +1 in bitmapWidth reserves.
      canvas.drawLine(gridBitmap.getWidth() - 1, titleHeight, gridBitmap.getWidth() - 1,
            gridBitmap.getHeight(), lightPaint);

      ArrayList<Integer> cells = model.getCells(pattern);
      // Reads triples; a list whose length is not a multiple of 3 would index past its end.
      for (int i = 0; i < cells.size(); i += 3) {
         setCell(cells.get(i), cells.get(i + 1), cells.get(i + 2), true);
      }
   }

   private int dpToPx(float dp) {
      // Rounds to the nearest pixel, e.g. 30 dp at density 3.0 gives 90.
      return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
   }
}
