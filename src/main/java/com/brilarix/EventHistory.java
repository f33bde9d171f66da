package com.brilarix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

public class EventHistory {
	
	private String basePath;
	private ArrayList<EventItem> events;
	private int trackIndex;
	
	private ArrayList<InstrumentsUndoRedoItem> undoStack;
	private int undoPosition;
	
	public EventHistory(String basePath, int trackIndex) {
		this.basePath = basePath;
		this.trackIndex = trackIndex;
		
		events = new ArrayList<EventItem>();
		undoStack = new ArrayList<InstrumentsUndoRedoItem>();
		undoPosition = 0;
		
		load();
	}
	
	public boolean canUndo() {
		return (undoPosition > 0);
	}
	
	public boolean canRedo() {
		return (undoPosition < undoStack.size());
	}
	
	private boolean hasUndoOrRedo() {
		return canUndo() || canRedo();
	}
	
	/*
	 * Adds a note on/off pair at time startTime for pitch note, with an absoluteTime difference of noteLength.
	 * Returns <0 if another event overlaps it -- in that case, -(value + 1) is the index of the event that prevents it from being placed
	 * Returns 0 if it can be placed and noOverlap is set; nothing is added then
	 * Returns index of the new note on otherwise.
	 */
	public int addNote(int startTime, int note, int noteLength, int velocity, int fuzz, int bundled, boolean noOverlap) {
		// The note-off is placed noteLength after the note-on, and both events carry noteLength as
		// their duration.
		EventItem noteOn = new EventItem(startTime, EventItem.NOTE_ON, note, noteLength, velocity);
		EventItem noteOff = new EventItem(startTime + noteLength, EventItem.NOTE_OFF, note, noteLength, 0);
				
		int previousIndex = lastIndexAtTime(startTime);
		int nextIndex = firstIndexAtTime(startTime + noteLength);
		
		//check if there are note on/off's directly overlapping
		int match;
		// This looks back for an earlier note-on of the same pitch that is still open. The window
		// widens as fuzz grows, and the scan stops early at a note-off of that pitch.
		if ((match = findNoteBackward(note, previousIndex, startTime - fuzz * 13)) >= 0) {
			return -(match + 1);
		}
		
		// Any event of the same pitch inside [startTime, startTime + noteLength) counts as an
		// overlap.
		if ((match = findNoteForward(note, previousIndex, startTime + noteLength)) >= 0) {
			return -(match + 1);
		}
		
		//no overlap found:
		
		if (noOverlap) {
			return 0;
		}
		
		//otherwise, add it
		events.add(nextIndex, noteOff);
		events.add(previousIndex, noteOn);
		
		//clear redo stack if not empty!
		while (undoPosition < undoStack.size()) {
			undoStack.remove(undoPosition);
		}
		
		//create undo item (action 0: undoing removes the events), go to it
		undoStack.add(new InstrumentsUndoRedoItem(InstrumentsUndoRedoItem.INSERT_NOTE, noteOn, noteOff, bundled));
		undoPosition++;
		
		//return position of new note
		return previousIndex;
	}
	
	
	public boolean removeNote(int noteOnIndex, int bundled) {
		// The note-off is taken to be the next event of the same pitch after the note-on.
		int noteOffIndex = nextSameNote(noteOnIndex);
		if (noteOffIndex < 0) {
			return false;
		}
		
		EventItem eventOn = events.get(noteOnIndex);
		EventItem eventOff = events.get(noteOffIndex);
		
		//remove the notes!
		events.remove(noteOffIndex);
		events.remove(noteOnIndex);
		
		//clear redo stack!
		while (undoPosition < undoStack.size()) {
			undoStack.remove(undoPosition);
		}
		
		//create undo item (action 1: undoing re-adds the events), go to it!
		undoStack.add(new InstrumentsUndoRedoItem(InstrumentsUndoRedoItem.REMOVE_NOTE, eventOn, eventOff, bundled));
		undoPosition++;
		
		return true;
	}
	
	public void undo() {
		if (!canUndo()) {
			return;
		}
		
		undoPosition--;
		InstrumentsUndoRedoItem item = undoStack.get(undoPosition);
		int bundled = item.getBundled();
		
		// Action 0 means the note was added, so undoing it removes the pair. Action 1 means it was
		// removed, so undoing it re-inserts the pair in time order.
		if (item.getAction() == InstrumentsUndoRedoItem.INSERT_NOTE) {
			//destroy the events!
			
			int noteOnIndex = indexOfEvent(item.getFirstItem());
			int noteOffIndex = nextSameNote(noteOnIndex);
			
			// The note-off comes after the note-on, so it is removed first to keep noteOnIndex
			// correct.
			events.remove(noteOffIndex);
			events.remove(noteOnIndex);
		} else {
			//create the events!
			
			EventItem eventOn = item.getFirstItem();
			EventItem eventOff = item.getSecondItem();
			int previousIndex = lastIndexAtTime(eventOn.getAbsoluteTime());
			int nextIndex = firstIndexAtTime(eventOff.getAbsoluteTime());
			
			events.add(nextIndex, eventOff);
			events.add(previousIndex, eventOn);
		}
		
		//if it's been bundled with the previous one (2) or both (3), undo that too.
		if (bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_PREVIOUS || bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_BOTH) {
			undo();
		}
	}
	
	public void redo() {
		if (!canRedo()) {
			return;
		}
		
		InstrumentsUndoRedoItem item = undoStack.get(undoPosition);
		int bundled = item.getBundled();
		
		if (item.getAction() == InstrumentsUndoRedoItem.INSERT_NOTE) {
			//create the events!
			
			EventItem eventOn = item.getFirstItem();
			EventItem eventOff = item.getSecondItem();
			int previousIndex = lastIndexAtTime(eventOn.getAbsoluteTime());
			int nextIndex = firstIndexAtTime(eventOff.getAbsoluteTime());
			
			events.add(nextIndex, eventOff);
			events.add(previousIndex, eventOn);
		} else {
			//destroy the events!
			int noteOnIndex = indexOfEvent(item.getFirstItem());
			int noteOffIndex = nextSameNote(noteOnIndex);
			
			events.remove(noteOffIndex);
			events.remove(noteOnIndex);
		}
		
		undoPosition++;
		
		//if it's been bundled with the one ahead (1) or both (3), redo that too.
		if (bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_NEXT || bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_BOTH) {
			redo();
		}
	}
	
	
	//finds the first event of the same note, starting from startIndex, before maxTime
	private int findNoteForward(int note, int startIndex, int maxTime) {
		for (int i = startIndex; i < events.size(); i++) {
			EventItem event = events.get(i);
			if (event.getAbsoluteTime() >= maxTime) {
				return -1;
			}
			if (event.getNote() == note) {
				return i;
			}
		}
		return -1;
	}
	
	//finds the same note with a note-on event, going back from startIndex (which itself is skipped), and stopping at minTime or at a note-off
	private int findNoteBackward(int note, int startIndex, int minTime) {
		// The start is clamped because the insertion point can equal events.size().
		for (int i = Math.min(startIndex, events.size()-1); i >= 0; i--) {
			EventItem event = events.get(i);
			if (event.getAbsoluteTime() < minTime) {
				return -1;
			}
			if (event.getNote() == note && i != startIndex) {
				if (event.getType() == EventItem.NOTE_OFF) {
					return -1;
				} else if (event.getType() == EventItem.NOTE_ON) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Events are matched by time, type and pitch rather than by identity. The scan stops at the
	 * first event later than the target's time.
	 */
	private int indexOfEvent(EventItem eventItem) {
		for (int i = firstIndexAtTime(eventItem.getAbsoluteTime()); i < events.size(); i++) {
			if (events.get(i).getAbsoluteTime() > eventItem.getAbsoluteTime()) {
				return -1;
			}
			if (events.get(i).getAbsoluteTime() == eventItem.getAbsoluteTime()
					&& events.get(i).getType() == eventItem.getType()
					&& events.get(i).getNote() == eventItem.getNote()) {
				return i;
			}
		}
		return -1;
	}
	
	public int firstIndexAtTime(int time) {
		// This relies on events staying sorted in EventItem's natural order. A negative result -(p
		// + 1) gives the insertion point p; for example, -4 gives 3.
		int result = Collections.binarySearch(events, new EventItem(time, 0, 0, 0, 0));
		if (result < 0) {
			return Math.abs(result)-1;
		}
		
		// binarySearch may land on any of several equal-time events, so this walks back to the
		// first of them.
		while (result != 0) {
			if (events.get(result-1).getAbsoluteTime() != time) {
				return result;
			}
			result--;
		}
		return 0;
	}
	
	//returns the index just past the last event at the given time
	public int lastIndexAtTime(int time) {
		int result = Collections.binarySearch(events, new EventItem(time, 0, 0, 0, 0));
		if (result < 0) {
			return Math.abs(result)-1;
		}
		
		// This walks forward past every event at this time. It returns size() when the run reaches
		// the end.
		do {
			if (result == events.size()-1) {
				return events.size();
			}
			result++;
		} while (events.get(result).getAbsoluteTime() == time);
		return result;
	}
	
	/*
	 * Returns the index of the note-on for pitch note that sounds at startTime, looking at events from minTime up to maxTime.
	 * A matching noteOff is previousSameNote'd to get the noteOn.
	 */
	
	public int findNoteAt(int note, int startTime, int minTime, int maxTime) {
		// startTime must lie in [minTime, maxTime); anything outside that range gives -1.
		if (startTime < minTime || startTime >= maxTime) {
			return -1;
		}
		
		int leftPosition = firstIndexAtTime(minTime)-1;
		int evTime;
		EventItem curEv = null;
		while(true) {
			leftPosition++;
			if (leftPosition>=events.size()) {
				return -1;
			}
			curEv = events.get(leftPosition);
			evTime = curEv.getAbsoluteTime();
			if (evTime > maxTime) {
				return -1;
			}
		
			if (curEv.getNote() == note) {
				int dur = curEv.getDuration();
				if (curEv.getType() == EventItem.NOTE_ON) {
					if (startTime >= evTime && startTime < evTime+dur) {
						return leftPosition;
					}
				} else {
					//add it if it is in semi-open half triangular region.
					if (startTime >= evTime-dur && startTime < evTime) {
						return previousSameNote(leftPosition);
					}
				}
				
			}
		}
		
	}
	
	private int previousSameNote(int index) {
		int note = events.get(index).getNote();
		for (int i = index-1; i >= 0; i--) {
			if (events.get(i).getNote() == note) {
				return i;
			}
		}
		return -1;
	}
	
	private int nextSameNote(int index) {
		int note = events.get(index).getNote();
		for (int i = index+1; i < events.size(); i++) {
			if (events.get(i).getNote() == note) {
				return i;
			}
		}
		return -1;
	}

	public EventItem getEvent(int index) {
		// An index past the end gives null instead of throwing an exception.
		if (index >= events.size()) {
			return null;
		}
		return events.get(index);
	}
	
	public void save(int numbeats, int denbeats) {
		
		// With no undo or redo entries there has been no edit since load, so nothing is written.
		if (!hasUndoOrRedo()) {
			return;
		}
		
		File eventFile = new File(basePath+"e"+trackIndex);
		// An empty track deletes its event file and records 0 bars.
		if (events.size() == 0) {
			if (eventFile.exists()) {
				eventFile.delete();
			}
			updateNumbars(basePath, trackIndex, 0);
			return;
		}
		
		// Ticks per bar are (1920 / denbeats) * numbeats, using integer division. For 4/4 that is
		// 480 * 4 = 1920, so a last event at 4000 gives ceil(2.08) = 3 bars.
		int numbars = (int) Math.ceil(((float)events.get(events.size()-1).getAbsoluteTime())/((1920 / denbeats) * numbeats));
		
		updateNumbars(basePath, trackIndex, numbars);
		
		//save undo history
		saveUndoHistory();
		
		//save events
		ObjectOutputStream out = null;
		FileOutputStream fileOut = null;
		
		try {
			fileOut = new FileOutputStream(eventFile);
			out = new ObjectOutputStream(fileOut);
			
			out.writeObject(events);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@SuppressWarnings("unchecked")
	private boolean load() {
		File eventFile = new File(basePath+"e"+trackIndex);
		if (!eventFile.exists()) {
			return false;
		}
		
		// Undo history is restored only when an event file exists for this track.
		loadUndoHistory();
		
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(eventFile);
			in = new ObjectInputStream(fileIn);
			events = (ArrayList<EventItem>) in.readObject();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public static void updateNumbars(String basePath, int index, int newNumbars) {
		// The numbars file holds alternating lines: a track index, then its bar count.
		File numbarsFile = new File(basePath+"numbars");
		
		String[] oldNumbars = null;
		if (numbarsFile.exists() && numbarsFile.length() != 0) {
			// The buffer is sized from the file length so that one read can take the whole file.
			char[] numbarsChars = new char[(int) (numbarsFile.length()*2)];
			{
			FileInputStream fileIn = null;
			InputStreamReader in = null;
			try {
				fileIn = new FileInputStream(numbarsFile);
				in = new InputStreamReader(fileIn);
				
				in.read(numbarsChars);
				//save into strings
				String numbarsString = new String(numbarsChars);
				oldNumbars = numbarsString.split("\n");
			} catch (Exception e) {
				e.printStackTrace();
				// The file is left as it is rather than rewritten with this track alone.
				return;
			} finally {
				try {
					in.close();
					fileIn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
		}
		
		boolean updated = false;
		
		FileOutputStream fileOut = null;
		OutputStreamWriter writer = null;
		
		try {
			fileOut = new FileOutputStream(numbarsFile);
			writer = new OutputStreamWriter(fileOut);
			
			
			if (oldNumbars != null) {
				// Lines are walked in pairs. An odd trailing line is skipped.
				for (int i = 0; i < oldNumbars.length-1; i+=2) {
					writer.write(oldNumbars[i]+"\n");
					// The count for a matching index is replaced. Every other pair is copied
					// through unchanged.
					if (Integer.parseInt(oldNumbars[i]) == index) {
						writer.write(Integer.toString(newNumbars)+"\n");
						updated = true;
					} else {
						writer.write(oldNumbars[i+1] + "\n");
					}
				}
			}
			
			// A track not yet listed is appended as a new pair.
			if (!updated) {
				writer.write(Integer.toString(index) + "\n");
				writer.write(Integer.toString(newNumbars) + "\n");
			}
			
			writer.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
				fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void saveUndoHistory() {
		File undoFile = new File(basePath+"temp/u"+trackIndex);
		ObjectOutputStream out = null;
		FileOutputStream fileOut = null;
		
		try {
			fileOut = new FileOutputStream(undoFile);
			out = new ObjectOutputStream(fileOut);
			
			//add position as header, only for the file
			undoStack.add(0, new InstrumentsUndoRedoItem(undoPosition, null, null, 0));
			out.writeObject(undoStack);
			undoStack.remove(0);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private void loadUndoHistory() {
		File undoFile = new File(basePath+"temp/u"+trackIndex);
		
		if (!undoFile.exists()) {
			return;
		}
		
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		
		try {
			fileIn = new FileInputStream(undoFile);
			in = new ObjectInputStream(fileIn);
			
			undoStack = (ArrayList<InstrumentsUndoRedoItem>) in.readObject();
			//get position from header
			undoPosition = undoStack.remove(0).getAction();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				fileIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
