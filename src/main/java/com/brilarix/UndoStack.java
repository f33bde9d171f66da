package com.brilarix;

import java.util.ArrayList;

/**
 * A linear undo history: undo steps back over the last done entry and returns it, redo
 * steps forward over the next undone one. A push drops everything that was undone.
 */
public class UndoStack<E> {
	private final ArrayList<E> entries = new ArrayList<>();
	private int position;

	public void push(E entry) {
		while (entries.size() > position)
			entries.remove(entries.size() - 1);
		entries.add(entry);
		position++;
	}

	public E undo() {
		// position counts the entries that are done, so undo with none done returns null.
		return canUndo() ? entries.get(--position) : null;
	}

	public E redo() {
		return canRedo() ? entries.get(position++) : null;
	}

	public boolean canUndo() {
		return position > 0;
	}

	public boolean canRedo() {
		return position < entries.size();
	}

	public void clear() {
		entries.clear();
		position = 0;
	}
}
