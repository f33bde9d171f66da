package com.brilarix;

import java.io.Serializable;

/**
 * One undoable note edit; the bundle flag marks how consecutive items join so that a group is
 * undone or redone as one step.
 */
public class InstrumentsUndoRedoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int INSERT_NOTE = 0;
	public static final int REMOVE_NOTE = 1;

	public static final int NOT_BUNDLED        = 0;	// This action is not part of a bundle
	/**
	 * A bundle runs from a BUNDLED_WITH_NEXT item through any BUNDLED_WITH_BOTH items to a
	 * BUNDLED_WITH_PREVIOUS item.
	 */
	public static final int BUNDLED_WITH_NEXT  = 1;	// This action is at the start of a bundle
	public static final int BUNDLED_WITH_PREVIOUS = 2;	// This action is at the end of a bundle
	public static final int BUNDLED_WITH_BOTH  = 3; // This action is in the middle of a bundle

	private int mAction;
	private EventItem mFirstItem;
	private EventItem mSecondItem;
	private int mBundled;

	public InstrumentsUndoRedoItem(int action, EventItem firstItem, EventItem secondItem, int bundled) {
		mAction = action;
		mFirstItem = firstItem;
		mSecondItem = secondItem;
		mBundled = bundled;
	}

	public int getAction() {
		return mAction;
	}

	public EventItem getFirstItem() {
		return mFirstItem;
	}

	public EventItem getSecondItem() {
		return mSecondItem;
	}

	public int getBundled() {
		return mBundled;
	}
}
