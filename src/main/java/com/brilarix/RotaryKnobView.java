/*
 * Image view that acts as a rotary knob: dragging inside its circle turns the drawn image and
 * reports each 30-degree step to a KnobListener as +1 or -1. angle holds the total rotation
 * without wrapping, and onDraw rotates the canvas by it around the centre.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilarix.full.R;

public class RotaryKnobView extends AppCompatImageView
{
	public interface KnobListener
	{
		void onKnobChanged(int direction);
	}
	
	/**
	 * angle is the total turned, lastAngle the touch direction at the previous event, lastStep the
	 * 30-degree step index of angle at that event.
	 */
	private float angle = 0, lastAngle = 0;
	private int lastStep = 0;
	private KnobListener knobListener;
	
	public RotaryKnobView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setKnobImage();
	}
	
	public RotaryKnobView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setKnobImage();
	}
	
	public void setKnobListener(KnobListener listener)
	{
		knobListener = listener;
	}
	
	private float angleAt(float x, float y)
	{
		float x2 = x - getWidth()/2f;
		float y2 = y - getHeight()/2f;
		float distance = (float) Math.sqrt(x2 * x2 + y2 * y2);
		// The centre has no direction; the knob stays where it was.
		if (distance == 0)
			return lastAngle;
		// Scaling both parts by the same length leaves the atan2 result unchanged.
		x2 /= distance;
		y2 /= distance;
		// Screen y grows downward, so 0 is to the right, 90 below, 180 left and 270 above,
		// measured clockwise.
		float degrees = 180f / (float) Math.PI * (float) Math.atan2(y2, x2);
		return degrees >= 0 ? degrees : degrees + 360;
	}

	@Override
    public boolean onTouchEvent(MotionEvent event)
    {    	
    	/*view-relative x/y*/
    	int[] locOnScreen = new int[2];
		getLocationOnScreen(locOnScreen);
		// Raw screen coordinates minus the view's screen position give view-relative coordinates.
		float x = event.getRawX() - locOnScreen[0];
		float y = event.getRawY() - locOnScreen[1];
    	
    	/*filter out touches sent here of which handling is not warranted*/
    	if (Math.pow(x - getWidth()/2, 2) + Math.pow(y - getHeight()/2, 2) > Math.pow(getWidth()/2, 2)) /*get only touches within bounds of circle*/
    		return false;
        
    	// A touch outside the circle of radius width/2 around the centre has already returned
    	// false, including a move that strays out mid-drag, which is then ignored.
    	int step = 0;
    	
        /*handle rotation*/
        switch (event.getAction()) 
        {
           case MotionEvent.ACTION_DOWN:
        	   getParent().requestDisallowInterceptTouchEvent(true); /*keep the parent from intercepting the drag*/
        	   lastAngle = angleAt(x, y);
        	   // Steps count from the accumulated angle, so a new drag continues from where the
        	   // knob rests.
        	   lastStep = (int)(angle / 30f);
        	   
        	   return true;
           
           case MotionEvent.ACTION_MOVE:
               float nextAngle = angleAt(x, y);
               
               // Crossing the 0/360 line makes delta near plus or minus 360; the drawn angle still
               // comes out the same modulo 360.
               float delta = nextAngle - lastAngle;
               lastAngle = nextAngle;
               
               angle += delta;
               
               int nextStep = (int)(angle / 30f);
               
               step = nextStep - lastStep;                           
               // Undoes the wrap: if angle is 355 and the touch moves to 5 degrees, angle becomes
               // 5, the step goes from 11 to 0, and -11 becomes +1, one clockwise step.
               if (step < -6) step +=12;
               if (step > 6) step -= 12;
              
               // Only the sign is reported, so a fast move across several steps sends one
               // notification.
               if (step != 0)
               	notifyKnob(step > 0 ? 1 : -1);
               
               lastStep = nextStep;             
               invalidate();
               
               return true;
            }
        	
        	// Other actions, including lifting the finger, are not consumed.
        	return false;
    	}
	
	public void setKnobImage()
	{
		 this.setImageResource(R.drawable.ic_rotaryknob);
	}
	
	private void notifyKnob(int step)
	{
		if (knobListener != null)
			knobListener.onKnobChanged(step);
	}

    protected void onDraw(Canvas canvas)
    {
    	// A positive angle rotates clockwise on screen, the same direction angleAt measures.
    	canvas.rotate(angle, getWidth()/2, getHeight()/2);
    	super.onDraw(canvas);
    }
}
