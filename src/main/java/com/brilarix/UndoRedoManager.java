/*
 * Keeps undo/redo history for eight tracks. Each track has a list of on-disk state folders and a
 * cursor: entries below the cursor can be undone, and entries from the cursor up can be redone.
 * pushState drops any redo entries and adds a fresh timestamped folder; the static helpers then
 * copy track audio or write values into it. restoreTrackAudio swaps saved and current audio, so
 * the same folder serves the opposite direction. At construction a storage root is chosen, and it
 * and every candidate location are wiped, removing history from earlier runs.
 */
package com.brilarix;

import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class UndoRedoManager {
	
	private String rootDir;
	private ArrayList<ArrayList<ProjectFolder>> stacks;
	/**
	 * positions[t] counts the applied entries of stacks[t] and ranges from 0 to that list's size.
	 */
	private int[] positions;
	
	public UndoRedoManager() {
		positions = new int[8];
		stacks = new ArrayList<ArrayList<ProjectFolder>>(8);
		for(int i=0; i<8; i++) {
			positions[i] = 0;
			stacks.add(new ArrayList<ProjectFolder>());
		}
		
		File[] directories = ContextCompat.getExternalFilesDirs(BrilarixActivity.getAppContext(), null);
		// pick the available storage with the most free space
		if(directories.length==1) {
			// A null entry means that volume is unavailable, so the shared external storage path
			// is used instead.
			if(directories[0]==null) {
				rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo";
			} else {
				rootDir = directories[0].getAbsolutePath() + "/UndoRedo";
			}
		} else if(directories[1]==null) {
			if(directories[0]==null) {
				rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo";
			} else {
				rootDir = directories[0].getAbsolutePath() + "/UndoRedo";
			}
		} else if(directories[0]==null) {
			rootDir = directories[1].getAbsolutePath() + "/UndoRedo";
		} else {
			// With both volumes present, the one with more free space wins; a tie picks the
			// second.
			rootDir = (directories[1].getFreeSpace()<directories[0].getFreeSpace()) ? directories[0].getAbsolutePath() + "/UndoRedo" : directories[1].getAbsolutePath() + "/UndoRedo";
		}
		// clear leftovers in every possible location
		File rootExternalStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo");
		if(rootExternalStorage.exists())
			AppUtils.deleteRecursive(rootExternalStorage);
		if(directories[0]!=null) {
			File rootFirstOption = new File(directories[0].getAbsolutePath() + "/UndoRedo");
			if(rootFirstOption.exists())
				AppUtils.deleteRecursive(rootFirstOption);
		} if(directories.length>1) {
			if(directories[1]!=null) {
				File rootSecondOption = new File(directories[1].getAbsolutePath() + "/UndoRedo");
				if(rootSecondOption.exists())
					AppUtils.deleteRecursive(rootSecondOption);
			}

		}
		File root = new File(rootDir);
		if(root.exists())
			AppUtils.deleteRecursive(root);
		// If the chosen root cannot be created, the public external storage path becomes the root.
		if(!root.mkdirs()) {
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo";
			File rootFallback = new File(rootDir);
			rootFallback.mkdirs();
		}
	}
	
	/**
	 * Deletes the whole root with every track's folders and empties all eight stacks. pushState
	 * uses mkdirs, so the root need not exist afterwards.
	 */
	public void reset() {
		File root = new File(rootDir);
		
		if(root.exists())
			AppUtils.deleteRecursive(root);

		stacks.clear();
		stacks = new ArrayList<ArrayList<ProjectFolder>>(8);
		for(int i=0; i<8; i++) {
			positions[i] = 0;
			stacks.add(new ArrayList<ProjectFolder>());
		}
	}
	public void clearTrack(int track) {
		ProjectFolder folder;
		
		// Removes entries from the front, deleting each folder on disk, until the list is empty;
		// the cursor then returns to 0.
		while(stacks.get(track).size()>0) {
			folder = stacks.get(track).get(0);
			AppUtils.deleteRecursive(new File(folder.getPath()));
			stacks.get(track).remove(0);			
		}

		positions[track] = 0;
	}

	// returns true if the track's files plus a 100000 byte margin fit into the undo storage
	public boolean hasSpaceFor(int mode, int track) {
		File space = new File(rootDir);
		// Only mode 0 is measured; every other mode reports enough space. E.g. a 2,000,000-byte
		// Track.wav with no other files needs more than 2,100,000 usable bytes.
		if(mode==0) {
			// add up sizes of Tracks folder contents that would be saved!
			long totalSize = 100000;
			File trackWaveform = new File(BrilarixActivity.getWorkingDir()+"Track" +Integer.toString(track+1)+".wav");
			if(trackWaveform.exists()) {
				totalSize += trackWaveform.length();
			} 
			File trackEnvelope = new File(BrilarixActivity.getWorkingDir()+"Track" +Integer.toString(track+1)+".env");
			if(trackEnvelope.exists()) {
				totalSize += trackEnvelope.length();
			} 
			File trackLevel = new File(BrilarixActivity.getWorkingDir()+"Track" +Integer.toString(track+1)+".lev");
			if(trackLevel.exists()) {
				totalSize += trackLevel.length();
			} 
			File trackTransients = new File(BrilarixActivity.getWorkingDir()+"Track" +Integer.toString(track+1)+".tsh");
			if(trackTransients.exists()) {
				totalSize += trackTransients.length();
			} 
			File originalWaveform = new File(BrilarixActivity.getWorkingDir()+"Original/Track" +Integer.toString(track+1)+".wav");
			if(originalWaveform.exists()) {
				totalSize += originalWaveform.length();
			} 
			File originalEnvelope = new File(BrilarixActivity.getWorkingDir()+"Original/Track" +Integer.toString(track+1)+".env");
			if(originalEnvelope.exists()) {
				totalSize += originalEnvelope.length();
			} 
			
			return (space.getUsableSpace()>totalSize) ? true : false;
		} else {
			return true;
		}
	}

	public int getUndoId(int track) {
		// Id of the entry the next undo would revert, or -1 at the bottom of the list.
		if(positions[track]>0)
			return stacks.get(track).get(positions[track]-1).getId();
		else
			return -1;
	}
	public int getRedoId(int track) {
		if(positions[track]<stacks.get(track).size()) {
			// only modes 0 and 3 can be redone
			for(int i=positions[track]; i<stacks.get(track).size(); i++) {
				// Returns the first matching entry at or above the cursor, or -1 if there is none.
				int opMode = stacks.get(track).get(i).getMode();
				if(opMode==0||opMode==3)
					return stacks.get(track).get(i).getId();
			}
		}

			return -1;
	}
	
	public ProjectFolder undo(int track) {
		// Precondition: the cursor is above 0 (getUndoId is not -1). The cursor moves down, and
		// the entry it now points at is returned.
		positions[track]--;
		return stacks.get(track).get(positions[track]);
	}
	
	public ProjectFolder redo(int track) {
		// Precondition: the cursor is below the list size. Returns the entry at the cursor, then
		// advances past it.
		ProjectFolder folder = stacks.get(track).get(positions[track]);
		positions[track]++;
		return folder;
	}
	
	public ProjectFolder pushState(int track, int mode, int id) {
		// The folder is named after uptime in milliseconds. A leftover folder with that name is
		// deleted first, and mkdirs on Original also creates the folder itself.
		String folder = rootDir + "/" + Long.toString(SystemClock.uptimeMillis()) + "/";
		File dirFile = new File(folder);
		if(dirFile.exists()) {
			AppUtils.deleteRecursive(dirFile);
		}
		new File(folder+"Original").mkdirs();

		// drop all redo states above the current position
		ProjectFolder projectFolder;
		// No increment: removing index i shifts the next entry into it, so the loop ends when the
		// size falls to the cursor.
		for(int i=positions[track]; i<stacks.get(track).size(); ) {
			projectFolder = stacks.get(track).get(i);

			AppUtils.deleteRecursive(new File(projectFolder.getPath()));
			stacks.get(track).remove(i);
		}

		projectFolder = new ProjectFolder(mode, id, folder);
		stacks.get(track).add(projectFolder);
		// The cursor ends just past the new entry, making it the next undo.
		positions[track]++;
		return projectFolder;
	}
	
	public static void saveTrackAudio(int track, ProjectFolder targetFolder) {
		File sourceFile = new File(BrilarixActivity.getWorkingDir()+"Track"+Integer.toString(track+1)+".wav");
		// Without a track file nothing is copied, and the state folder has no Track.wav.
		if(!sourceFile.exists())
			return;
		File destinationFile = new File(targetFolder.getPath()+"Track.wav");

		AppUtils.copyRecursive(sourceFile, destinationFile);
	}
	/**
	 * Order: current audio is renamed to Temp.wav, the track is passed to TrackBank.deleteTrack,
	 * the saved audio is copied in and deleted from the state folder, and then Temp.wav is copied
	 * into the state folder. The folder thus ends up holding the audio it replaced.
	 */
	public static void restoreTrackAudio(int track, ProjectFolder dataFolder) {
		File currentFile = new File(BrilarixActivity.getWorkingDir()+"Track"+Integer.toString(track+1)+".wav");
		File currentEnvelopeFile = new File(BrilarixActivity.getWorkingDir()+"Track"+Integer.toString(track+1)+".env");
		File tempFile = new File(BrilarixActivity.getWorkingDir()+"Temp.wav");
		File sourceFile = new File(dataFolder.getPath()+"Track.wav");
		
		// The current envelope is deleted, not saved; any stale Temp.wav is removed before the
		// rename targets that name.
		if(currentEnvelopeFile.exists())
			currentEnvelopeFile.delete();
		if(tempFile.exists())
			tempFile.delete();

		// First move current audio to temp
		if(currentFile.exists())
			currentFile.renameTo(tempFile);
		TrackBank.deleteTrack(track, true, null);
		// Then copy from source to current
		if(sourceFile.exists()) {
			AppUtils.copyRecursive(sourceFile, currentFile);
			// Destroy source
			AppUtils.deleteRecursive(sourceFile);
		}
		
		// move the previous audio (now temp) into the state folder
		if(tempFile.exists()) {
			AppUtils.copyRecursive(tempFile, sourceFile);
			tempFile.delete();
		}
	}
	
	public static void writeValues(ProjectFolder state, float[] values) {
		File toFile = new File(state.getPath()+"values");
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try {
			// if file not exist, it will be created
			fos = new FileOutputStream(toFile);
			osw = new OutputStreamWriter(fos);
			
			for(int i=0; i<values.length; i++) {
				// One value per line in Float.toString form, each followed by a newline.
				osw.write(Float.toString(values[i])+"\n");
			}
			osw.flush();

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				osw.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static float[] readValues(ProjectFolder state) {
		File fromFile = new File(state.getPath()+"values");
		if(fromFile.exists()) {
			String[] lines = BrilarixActivity.readLines(fromFile);

			if(lines.length>=2) {
				float[] allValues = new float[lines.length-1];
				for(int i=0; i<allValues.length; i++) {
					allValues[i] = Float.parseFloat(lines[i]);
				}

				return allValues;
			}
		}
		
		return null;
	}
}
