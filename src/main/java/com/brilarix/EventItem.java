/*
 * Holds one note event's type, note, duration and velocity fixed at construction, plus a time that
 * incrementTime can shift. Instances are Serializable and sort ascending by absolute time.
 */
package com.brilarix;

import java.io.Serializable;

// A note event at an absolute time, ordered by that time
public class EventItem implements Serializable, Comparable<EventItem> {

  private static final long serialVersionUID = 1l;
  /**
   * Intended values for the type field; the constructor accepts any int.
   */
  public final static int NOTE_OFF = 0;
  public final static int NOTE_ON = 1;
  private int mAbsoluteTime;
  private int mType;
  private int mNote;
  private int mDuration;
  private int mVelocity;

  public EventItem(int time, int type, int note, int duration, int velocity) {
    mAbsoluteTime = time;
    mType = type;
    mNote = note;
    mDuration = duration;
    mVelocity = velocity;
  }

  public int getAbsoluteTime() {
    return mAbsoluteTime;
  }
  public int getType() {
    return mType;
  }
  public int getNote() {
    return mNote;
  }
  public int getDuration() {
    return mDuration;
  }
  public int getVelocity() {
    return mVelocity;
  }
  public void incrementTime(int t) {
    mAbsoluteTime += t;
  }

  @Override
  public int compareTo(EventItem e) {
    // Negative when this event is earlier. Equal times compare as 0 whatever the type or note.
    return (mAbsoluteTime - e.getAbsoluteTime());
  }
}
