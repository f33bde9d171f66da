/*
 * Moves a RecyclerView item view to follow a drag or swipe offset by translating it, and resets
 * the translation when the interaction ends. The subclass also raises the view's elevation one
 * unit above all its siblings while it is active. It restores that elevation afterwards. The
 * elevation saved in a view tag is the state shared by onDraw and clearView: onDraw saves it once,
 * and clearView restores it and clears the tag before the base reset runs.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtilImpl {
  static class BaseImpl implements ItemTouchUIUtil {
    public void clearView(View view) {
      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
    }
    
    public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean active) {
      view.setTranslationX(dX);
      view.setTranslationY(dY);
    }
    
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean active) {}
    
    public void onSelected(View view) {}
  }
  
  static class Api21Impl extends BaseImpl {
    /**
     * Scans all children except the moving view and returns the largest elevation found, or 0 when
     * there is no other child.
     */
    private float findMaxElevation(RecyclerView recyclerView, View view) {
      int j = recyclerView.getChildCount();
      float maxElevation = 0.0F;
      for (int i = 0; i < j; i++) {
        View child = recyclerView.getChildAt(i);
        if (child != view) {
          float elevation = ViewCompat.getElevation(child);
          if (elevation > maxElevation)
            maxElevation = elevation; 
        } 
      } 
      return maxElevation;
    }
    
    public void clearView(View view) {
      Object object = view.getTag(R.id.item_touch_helper_previous_elevation);
      if (object != null && object instanceof Float)
        ViewCompat.setElevation(view, ((Float)object).floatValue()); 
      // Clearing the tag lets the next active onDraw save a fresh original elevation instead of
      // keeping the one from this interaction.
      view.setTag(R.id.item_touch_helper_previous_elevation, null);
      super.clearView(view);
    }
    
    public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean active) {
      // remember the original elevation and lift the view above its siblings
      if (active && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
        // The tag check makes this run once per interaction; later frames would otherwise save the
        // already raised elevation as the original.
        Float previousElevation = ViewCompat.getElevation(view);
        ViewCompat.setElevation(view, findMaxElevation(recyclerView, view) + 1.0F);
        view.setTag(R.id.item_touch_helper_previous_elevation, previousElevation);
      } 
      super.onDraw(canvas, recyclerView, view, dX, dY, actionState, active);
    }
  }
}
