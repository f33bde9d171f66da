package com.brilarix;

import java.io.File;
import java.util.Arrays;

public class ClipboardOps {
	//===================================================================
	public static boolean hasClipboard() {
		return (new File(BrilarixActivity.getWorkingDir() + "Clipboard.wav")).exists();
	}
	//===================================================================
	public static void cutRegion(int trackNo, boolean hasSelection,
			float[] region) {
		File track, temp, clip;
		short[] buffer;
		int i, j, n, selStart, selEnd;

		track = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNo + 1) + ".wav");

		if (!track.exists() || !hasSelection)
			return;

		clip = new File(BrilarixActivity.getWorkingDir() + "Clipboard.wav");

		if (clip.exists()) // Delete any clipboard already there
			clip.delete();

		temp = new File(BrilarixActivity.getWorkingDir() + "temp.wav");

		if (temp.exists()) // Delete any temporary track already there
			temp.delete();

		// The old track is kept as temp.wav and rebuilt from it, since the same file cannot be
		// read and written at once.
		track.renameTo(temp); // Rename track to temp
		TrackBank.deleteTrack(trackNo, true, null); // Now delete the track

		TrackEnvelope dest = new TrackEnvelope(trackNo, false);

		dest.create(BrilarixActivity.sampleRate); // Create new track

		TrackEnvelope clipboard = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "Clipboard.wav", false);
		clipboard.create(BrilarixActivity.sampleRate);

		TrackEnvelope source = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "temp.wav", false);

		source.seek(0); // Start from the beginning of the source file.

		buffer = new short[8192];

		// Selection start in samples, rounded to nearest: 1.5 s at 44100 Hz gives 66150.
		selStart = (int) (region[0] * BrilarixActivity.sampleRate + 0.5);

		n = selStart;

		// Reads at most n samples per pass so the copy stops exactly at selStart; a short source
		// ends the loop early with n still above zero.
		while (n > 0) // Copy the audio before the selection
		{
			if (n >= buffer.length)
				i = source.read(buffer);
			else
				i = source.read(buffer, n);
			if (i <= 0)
				break;
			dest.write(buffer, i);
			n -= i;
		}

		// If we get here then at the start of the cut point.
		if (n == 0) {
			n = (int) ((region[1] - region[0]) * BrilarixActivity.sampleRate + 0.5);
			selEnd = selStart + n;

			short[] blank_buffer = new short[buffer.length];
			int blank_length = blank_buffer.length;

			while (n > 0) { // Copy the selected audio to the clipboard
				if (n >= buffer.length) {
					if ((i = source.read(buffer)) <= 0)
						break;
				} else {
					if ((i = source.read(buffer, n)) <= 0)
						break;
				}
				clipboard.write(buffer, i);
				// The cut span is replaced by silence of the same length, so the track keeps its
				// duration and later audio stays at the same time.
				dest.write(blank_buffer, i);
				n -= i;
			}

			// Pads the clipboard with silence for any part of the selection past the end of the
			// source, so the clipboard always holds the full selection length.
			while (blank_length <= n) {
				clipboard.write(blank_buffer, blank_length);
				n -= blank_length;
			}
			clipboard.write(blank_buffer, n);

			// Positions the source just past the selection; if that fails, nothing after the
			// selection is copied back.
			if (source.skipTo(selEnd)) // Find selection end in source and copy the
									// audio after it to track.
			{
				while ((j = source.read(buffer)) > 0)
					dest.write(buffer, j);
			}
		}

		// The temp copy is deleted only after its reader is closed.
		source.closeRead();
		temp.delete();
		clipboard.closeWrite();
		dest.closeWrite();
	}
	//===================================================================
	public static void deleteRegion(int trackNo, boolean hasSelection,
			float[] region) {
		File track, temp, clip;
		short[] buffer;
		int j, n, selStart, selLength, k;

		track = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNo + 1) + ".wav");

		if (!track.exists())
			return;

		clip = new File(BrilarixActivity.getWorkingDir() + "Clipboard.wav");
		if (clip.exists()) // Delete any clipboard already there
			clip.delete();

		temp = new File(BrilarixActivity.getWorkingDir() + "temp.wav");

		if (temp.exists()) // Delete any temporary track already there
			temp.delete();

		track.renameTo(temp); // Rename track to temp
		TrackBank.deleteTrack(trackNo, true, null); // Now delete the track

		// With no selection the whole track moves to the clipboard and no new track is created, so
		// the track is left empty.
		if (!hasSelection) {
			temp.renameTo(clip);
			return;
		}

		TrackEnvelope dest = new TrackEnvelope(trackNo, false);

		dest.create(BrilarixActivity.sampleRate); // Create new track

		TrackEnvelope deleted = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "Clipboard.wav", false);

		deleted.create(BrilarixActivity.sampleRate);

		TrackEnvelope source = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "temp.wav", false);

		source.seek(0); // Start from the beginning of the source file.

		buffer = new short[8192];

		selStart = (int) (region[0] * BrilarixActivity.sampleRate + 0.5);
		selLength = (int) ((region[1] - region[0]) * BrilarixActivity.sampleRate + 0.5);

		n = selStart;

		while (n > 0) // Copy the audio before the selection
		{
			if (n >= buffer.length)
				j = source.read(buffer);
			else
				j = source.read(buffer, n);
			if (j <= 0)
				break;
			dest.write(buffer, j);
			n -= j;
		}

		// If we get here then at the start of the cut point.
		if (n == 0) {
			// Unlike cutRegion, the selected audio is not written to dest, so the track shrinks by
			// the selection length.
			while (selLength > 0) {
				if (selLength >= buffer.length) {
					if ((j = source.read(buffer)) <= 0)
						break;
				} else {
					if ((j = source.read(buffer, selLength)) <= 0)
						break;
				}
				deleted.write(buffer, j); // Put deleted audio to clipboard.
				selLength -= j;
			}
		}

		// Pad the clipboard with silence for whatever was not read
		Arrays.fill(buffer, (short) 0);

		while (selLength >= buffer.length) {
			deleted.write(buffer, buffer.length);
			selLength -= buffer.length;
		}
		deleted.write(buffer, selLength);

		// Copy the audio after the deleted region
		while ((k = source.read(buffer)) > 0)
			dest.write(buffer, k);

		source.closeRead();
		temp.delete();
		deleted.closeWrite();
		dest.closeWrite();
	}
	//===================================================================
	public static void copyRegion(int trackNo, boolean hasSelection,
			float[] region) {
		File track;
		TrackEnvelope dest, source;
		short[] buffer;
		int selStart, m, n;

		track = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNo + 1) + ".wav");

		if (!track.exists())
			return;

		String path = BrilarixActivity.getWorkingDir() + "Clipboard.wav";
		File clip = new File(path);

		if (clip.exists()) // Delete any clipboard already there
			clip.delete();

		dest = new TrackEnvelope(path, false);

		dest.create(BrilarixActivity.sampleRate); // Create new track

		source = new TrackEnvelope(trackNo, false);

		buffer = new short[8192];

		if (!hasSelection) // Copy the whole track.
		{
			source.seek(0); // Start from the beginning of the source file.

			while ((n = source.read(buffer)) > 0)
				dest.write(buffer, n);
		} else {
			selStart = (int) (region[0] * BrilarixActivity.sampleRate + 0.5);
			n = (int) ((region[1] - region[0]) * BrilarixActivity.sampleRate + 0.5);

			// If the seek fails, n keeps the full selection length and the clipboard becomes all
			// silence of that length.
			if (source.seek(selStart)) // source file is positioned at start of region
			{
				// Reads whole buffers and trims the last write to n, so the clipboard never
				// exceeds the selection.
				while ((m = source.read(buffer)) > 0 && n > 0) {
					if (n <= m) {
						dest.write(buffer, n);
						n = 0;
						break;
					}

					dest.write(buffer, m);
					n -= m;
				}
			}

			Arrays.fill(buffer, (short) 0);

			while (n >= buffer.length) {
				dest.write(buffer, buffer.length);
				n -= buffer.length;
			}
			dest.write(buffer, n);
		}

		source.closeRead();
		dest.closeWrite();
	}
	//===================================================================
	public static boolean insertClipboard(int trackNo, float atTime) {
		File track, temp, clip;
		short[] buffer;
		int i, n, insertCut;
		boolean restoringTrack = false;

		// Convert the insertion time into a number of samples.
		insertCut = (int) (atTime * BrilarixActivity.sampleRate + 0.5);

		String path = BrilarixActivity.getWorkingDir() + "Clipboard.wav";
		clip = new File(path);

		if (!clip.exists())
			return false; // No clipboard to insert.

		temp = new File(BrilarixActivity.getWorkingDir() + "temp.wav");

		if (temp.exists()) // Delete any temporary track already there
			temp.delete();

		track = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNo + 1) + ".wav");

		TrackEnvelope source = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "temp.wav", false);
		if (track.exists()) {
			restoringTrack = true;
			track.renameTo(temp); // Rename track to temp
			source.seek(0); // Start from the beginning of the source file.
			TrackBank.deleteTrack(trackNo, true, null); // Delete the track
		}

		TrackEnvelope clipboard = new TrackEnvelope(path, false);
		clipboard.seek(0); // Start from the beginning of the clipboard file.

		TrackEnvelope dest = new TrackEnvelope(trackNo, false);
		dest.create(BrilarixActivity.sampleRate);

		buffer = new short[8192];

		n = insertCut;
		// When the track exists, copies up to insertCut samples; if it is shorter, n keeps the
		// shortfall.
		while (restoringTrack) // Copy the audio before the insertion
										// point
		{
			if (n >= buffer.length)
				i = source.read(buffer);
			else
				i = source.read(buffer, n);
			if (i <= 0)
				break;
			dest.write(buffer, i);
			n -= i;
		}

		// If we get here then at the insertion point.
		Arrays.fill(buffer, (short) 0);

		while (n >= buffer.length) {
			dest.write(buffer, buffer.length);
			n -= buffer.length;
		}
		dest.write(buffer, n);

		// The clipboard is inserted whole, so later audio moves later by its length.
		while ((i = clipboard.read(buffer)) > 0)
			dest.write(buffer, i);

		if (restoringTrack) {
			// Copy whatever is left in the source track to dest
			while ((i = source.read(buffer)) > 0)
				dest.write(buffer, i);

			source.closeRead();
			temp.delete();
		}

		dest.closeWrite();
		clipboard.closeRead();
		return true;
	}
	//===================================================================
	public static boolean overwriteWithClipboard(int trackNo, float atTime) {
		File track, temp, clip;
		short[] buffer;
		int i, n, insertCut;
		boolean restoringTrack = false;

		// Convert the insertion time into a number of samples.
		insertCut = (int) (atTime * BrilarixActivity.sampleRate + 0.5);

		String path = BrilarixActivity.getWorkingDir() + "Clipboard.wav";
		clip = new File(path);

		if (!clip.exists())
			return false; // No clipboard to insert.

		temp = new File(BrilarixActivity.getWorkingDir() + "temp.wav");

		if (temp.exists()) // Delete any temporary track already there
			temp.delete();

		track = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNo + 1) + ".wav");

		TrackEnvelope source = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "temp.wav", false);
		if (track.exists()) {
			restoringTrack = true;
			track.renameTo(temp); // Rename track to temp
			source.seek(0); // Start from the beginning of the source file.
			TrackBank.deleteTrack(trackNo, true, null); // Delete the track
		}

		TrackEnvelope clipboard = new TrackEnvelope(path, false);
		clipboard.seek(0); // Start from the beginning of the clipboard file.

		TrackEnvelope dest = new TrackEnvelope(trackNo, false);
		dest.create(BrilarixActivity.sampleRate);

		buffer = new short[8192];

		n = insertCut;
		while (restoringTrack) // Copy the audio before the insertion
										// point
		{
			if (n >= buffer.length)
				i = source.read(buffer);
			else
				i = source.read(buffer, n);
			if (i <= 0)
				break;
			dest.write(buffer, i);
			n -= i;
		}

		// If we get here then at the insertion point.
		Arrays.fill(buffer, (short) 0);

		while (n >= buffer.length) {
			dest.write(buffer, buffer.length);
			n -= buffer.length;
		}
		dest.write(buffer, n);

		while ((i = clipboard.read(buffer)) > 0) {
			dest.write(buffer, i);
			// insertCut becomes the end of the pasted span, the point in the old track where
			// copying resumes.
			insertCut += i;
		}

		if (restoringTrack) {
			// Skip the overwritten part and copy whatever is left in the
			// source track to dest
			if (source.skipTo(insertCut)) {
				while ((i = source.read(buffer)) > 0)
					dest.write(buffer, i);
			}

			source.closeRead();
			temp.delete();
		}

		dest.closeWrite();
		clipboard.closeRead();
		return true;
	}
	//===================================================================
	public static boolean appendClipboard(int trackNo) {
		File track, temp, clip;
		short[] buffer;
		int i;
		boolean restoringTrack = false;

		String path = BrilarixActivity.getWorkingDir() + "Clipboard.wav";
		clip = new File(path);

		if (!clip.exists())
			return false; // No clipboard to insert.

		temp = new File(BrilarixActivity.getWorkingDir() + "temp.wav");

		if (temp.exists()) // Delete any temporary track already there
			temp.delete();

		track = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNo + 1) + ".wav");

		TrackEnvelope source = new TrackEnvelope(
				BrilarixActivity.getWorkingDir() + "temp.wav", false);
		if (track.exists()) {
			restoringTrack = true;
			track.renameTo(temp); // Rename track to temp
			source.seek(0); // Start from the beginning of the source file.
			TrackBank.deleteTrack(trackNo, true, null); // Delete the track
		}

		TrackEnvelope clipboard = new TrackEnvelope(path, false);
		clipboard.seek(0); // Start from the beginning of the clipboard file.

		TrackEnvelope dest = new TrackEnvelope(trackNo, false);
		dest.create(BrilarixActivity.sampleRate);

		buffer = new short[8192];

		// With no existing track the result is just the clipboard.
		if (restoringTrack) {
			// Copy the existing track to dest
			while ((i = source.read(buffer)) > 0)
				dest.write(buffer, i);

			source.closeRead();
			temp.delete();
		}

		while ((i = clipboard.read(buffer)) > 0)
			dest.write(buffer, i);

		dest.closeWrite();
		clipboard.closeRead();
		return true;
	}
}
