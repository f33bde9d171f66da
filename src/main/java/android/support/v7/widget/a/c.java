package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Elevation handling for a view being dragged or swiped, split into a variant that only translates
 * and a variant that also lifts the view.
 */
class c {
  static class b implements android.support.v7.widget.a.b {
    public void a(View view) {
      view.setTranslationX(0.0F);
      view.setTranslationY(0.0F);
    }
    
    public void a(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean active) {
      view.setTranslationX(dX);
      view.setTranslationY(dY);
    }
    
    public void b(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean active) {}
    
    public void b(View view) {}
  }
  
  static class a extends b {
    /**
     * Highest elevation among the other children; 0 when the view is the only child, so the lifted
     * view then gets elevation 1.
     */
    private float a(RecyclerView recyclerView, View view) {
      int j = recyclerView.getChildCount();
      float f1 = 0.0F;
      for (int i = 0; i < j; i++) {
        View child = recyclerView.getChildAt(i);
        if (child != view) {
          float f2 = ViewCompat.getElevation(child);
          if (f2 > f1)
            f1 = f2; 
        } 
      } 
      return f1;
    }
    
    /**
     * Restores the elevation saved while active and clears the tag, so the next drag saves a fresh
     * value instead of reusing this one.
     */
    public void a(View view) {
      Object object = view.getTag(R.id.item_touch_helper_previous_elevation);
      if (object != null && object instanceof Float)
        ViewCompat.setElevation(view, ((Float)object).floatValue()); 
      view.setTag(R.id.item_touch_helper_previous_elevation, null);
      super.a(view);
    }
    
    public void a(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean active) {
      // remember the original elevation and lift the view above its siblings
      if (active && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
        Float previousElevation = ViewCompat.getElevation(view);
        // One unit above the highest sibling keeps the moving view drawn on top of every other
        // child.
        ViewCompat.setElevation(view, a(recyclerView, view) + 1.0F);
        // The tag is set only once per drag, so later frames do not overwrite the original
        // elevation with the lifted one.
        view.setTag(R.id.item_touch_helper_previous_elevation, previousElevation);
      } 
      super.a(canvas, recyclerView, view, dX, dY, actionState, active);
    }
  }
}
