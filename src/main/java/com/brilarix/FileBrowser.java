/*
 * Lets the user pick a .wav or .mp3 file and returns its absolute path to the caller in the result
 * extra "filePathRet". The "requestCode" extra picks the mode: 8 is import, with folders, an up
 * button and a path label; any other value uses the share layout and lists only audio files. The
 * fields currentDirectory, pathSegments and depth describe one location and are changed together
 * on each move. The entries list fills the adapter, so after each loadEntries the adapter must be
 * notified.
 */
package com.brilarix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.full.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class FileBrowser extends AppCompatActivity {
	/**
	 * Tokens of the absolute path split on "/", so "/storage/emulated/0" gives "", "storage",
	 * "emulated", "0", with an empty first token for the root.
	 */
	ArrayList<String> pathSegments = new ArrayList<String>();
	ArrayAdapter<FileEntry> adapter;
	/**
	 * The adapter is built on this exact list, so it is only cleared and refilled, never
	 * reassigned.
	 */
	private List<FileEntry> entries = new ArrayList<FileEntry>();
	private File currentDirectory = null;
	private boolean showHidden = false;
	/**
	 * True while the only entry is the "no audio file" placeholder, so a tap on it returns
	 * nothing.
	 */
	private boolean emptyState = false;
	private String selectedName;
	/**
	 * Static and read by the filename filter in loadEntries; onCreate sets it to 2 before the
	 * first load.
	 */
	private static int filterMode = -1;
	/**
	 * Starts as the number of path tokens; the up button moves only while it is above zero.
	 */
	private int depth = 0;
	private int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get ready to return the selected file in onActivityResult
		// (8: import, 9: share)
		requestCode = getIntent().getIntExtra("requestCode", -1);
		// The layout and title depend on the mode, and later methods look up views that exist in
		// the chosen layout.
		if (requestCode == 8) {
			setContentView(R.layout.import_file_browser);
		} else {
			setContentView(R.layout.share_file_browser);
		}

		Toolbar toolbar = findViewById(R.id.filebrowser_toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			if (requestCode == 8) {
				getSupportActionBar().setTitle(R.string.text_import);
			} else {
				getSupportActionBar().setTitle(R.string.share);
			}
		}

		// Show both directories and files
		filterMode = 2;
		// The directory must be resolved before the path is split into segments and before
		// loading, because both read currentDirectory.
		initCurrentDirectory();
		initPathSegments();

		// Entries are loaded before the adapter is created and attached to the list view by
		// setupFileList.
		loadEntries();
		createAdapter();

		setupUpButton();
		setupFileList();
		updatePathLabel();


		// Show an info dialog when sharing
		if (requestCode == 9 && BrilarixActivity.shouldShowShareMessage()) {
			// Final so the OK listener can read the checkbox state when the dialog closes.
			final AppCompatCheckBox dontShowAgain;
			ScrollView             scroll  = new ScrollView(this);
			scroll.setPadding(0, dpToPx(10), 0, dpToPx(10));
			LinearLayout           layout  = new LinearLayout(this);
			layout.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView theMessage = new TextView(this);
			theMessage.setPadding(dpToPx(5), dpToPx(5), dpToPx(20), dpToPx(15));
			theMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			theMessage.setTextColor(getResources().getColor(R.color.primary_text));
			theMessage.setGravity(Gravity.LEFT);
			theMessage.setText(R.string.share_message);
			dontShowAgain = new AppCompatCheckBox(this);
			dontShowAgain.setPadding(0, 0, 0, 0);
			dontShowAgain.setText(R.string.dont_show_again);
			dontShowAgain.setChecked(false);
			layout.addView(theMessage);
			layout.addView(dontShowAgain);
			scroll.addView(layout);

			// Not cancelable, so only OK can close it and the "don't show again" choice is always
			// read.
			new AlertDialog.Builder(this)
				.setTitle(R.string.info)
				.setView(scroll)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dontShowAgain.isChecked()) {
							BrilarixActivity.setShowShareMessage(false);
						}
					}
				})
				.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the browser without a result, so the caller gets RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		// Returning false for other items lets the framework handle them.
		return false;
	}

	private void initCurrentDirectory() {
		String directoryPath = getIntent().getStringExtra("directoryPath");
		// A passed path is used only if it names an existing directory; otherwise the fallbacks
		// below apply.
		if (directoryPath != null && directoryPath.length() > 0) {
			File directory = new File(directoryPath);
			if (directory.isDirectory()) {
				currentDirectory = directory;
			}
		}

		// If directoryPath wasn't passed or is invalid by now, try the default directory,
		// get the absolute path to the root filesystem as a last resort.
		if (currentDirectory == null) {
			// Import starts at external storage and share starts at the export directory. The root
			// "/" is used only when external storage is not a readable directory.
			if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead()) {
				if (requestCode == 8) {
					currentDirectory = Environment.getExternalStorageDirectory();
				} else {
					currentDirectory = new File(BrilarixActivity.getExportDirectory());
				}
			} else {
				currentDirectory = new File("/");
			}
		}

		// For the root, "/".split("/") gives an empty array, so depth is 0 and the path label
		// becomes "/".
		depth = currentDirectory.getAbsolutePath().split("/").length;
	}

	private void initPathSegments() {
		pathSegments.clear();
		String pathSegmentsTokens[] = currentDirectory.getAbsolutePath().split("/");
		for (int tokenIndex = 0; tokenIndex < pathSegmentsTokens.length; tokenIndex++) {
			pathSegments.add(pathSegmentsTokens[tokenIndex]);
		}
	}

	private void setupUpButton() {
		if (requestCode != 8) {
			return;
		}

		ImageButton upDirectoryButton = findViewById(R.id.upDirectoryButton);
		upDirectoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tracing from "/storage": depth 2 becomes 1 and the path becomes "/". One more
				// press removes the empty token, leaves the path at "/" and sets depth to 0.
				if (depth > 0) {
					goUp();
				}
			}
		});
	}

	private void goUp() {
		// The depth, the last segment and the directory must all change together, before the
		// reload.
		depth--;
		removeLastSegment();
		loadEntries();
		adapter.notifyDataSetChanged();

		((ListView) findViewById(R.id.fileListView)).smoothScrollToPosition(0);

		updatePathLabel();
	}

	private void removeLastSegment() {
		String lastSegment = pathSegments.remove(pathSegments.size() - 1);
		// Cuts the path at the last place the segment name appears, so "/storage/emulated/0" minus
		// "0" becomes "/storage/emulated/". The File drops the trailing slash.
		currentDirectory = new File(currentDirectory.toString().substring(0, currentDirectory.toString().lastIndexOf(lastSegment)));
		// Clean up the entry list to make sure nothing is displayed while the redraw is taking place
		entries.clear();
	}

	private void updatePathLabel() {
		if (requestCode != 8) {
			return;
		}

		// Joining the tokens adds a slash after each one, so "", "storage", "0" gives
		// "/storage/0/".
		String pathLabel = "";
		for (int segmentIndex = 0; segmentIndex < pathSegments.size(); segmentIndex++) {
			pathLabel += pathSegments.get(segmentIndex) + "/";
		}
		// With no segments left, the label is "/" and the up button is turned off.
		if (pathSegments.size() == 0) {
			(findViewById(R.id.upDirectoryButton)).setEnabled(false);
			pathLabel = "/";
		} else {
			(findViewById(R.id.upDirectoryButton)).setEnabled(true);
		}
		((TextView) findViewById(R.id.currentDirectoryTextView)).setText(pathLabel);
	}

	private void showToast(String message) {
		Toast.makeText(FileBrowser.this, message, Toast.LENGTH_LONG).show();
	}

	private void setupFileList() {
		ListView lv = findViewById(R.id.fileListView);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remember the name of the selected entry
				selectedName = entries.get(position).name;

				// Get the selected entry in the file list.
				File selectedFile = new File(currentDirectory + "/" + selectedName);

				// The path comes from plain string joining, so it is checked for being a directory
				// on each tap.
				if (selectedFile.isDirectory()) {
					// Is the directory searchable?
					if (selectedFile.canRead()) {
						// Going down adds one segment and one level of depth, so that goUp can
						// undo it.
						depth++;
						pathSegments.add(selectedName);
						currentDirectory = new File("" + selectedFile);
						loadEntries();
						adapter.notifyDataSetChanged();

						((ListView) findViewById(R.id.fileListView)).smoothScrollToPosition(0);

						updatePathLabel();
					} else {
						showToast("Path does not exist or cannot be read");
					}
				} else if (!emptyState) {
					// It's an audio file, not a directory - return the chosen file name
					returnFilePath(selectedFile.getAbsolutePath());
				}
			}
		});
	}

	/**
	 * Compares names in lowercase under Locale.US, so "b.wav" sorts after "A.mp3".
	 */
	private class NameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareNames((FileEntry) o1, (FileEntry) o2);
		}

		public int compareNames(FileEntry o1, FileEntry o2) {
			return o1.name.toLowerCase(Locale.US).compareTo(o2.name.toLowerCase(Locale.US));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	/**
	 * One list row: a name, an icon and a size and time for the second line. A value of -1 marks
	 * folders and the placeholder.
	 */
	private class FileEntry {
		public String name;

		public long lastModified;
		public int iconRes;
		public long size;

		public FileEntry(String name, Integer iconRes, boolean canRead, long lastModified, long size) {
			this.name = name;
			this.iconRes = iconRes;
			this.lastModified = lastModified;
			this.size = size;
		}

		public String formatSize() {
			// A size below zero means the row is a folder or the placeholder, so it gets no size
			// text.
			if (size < 0) {
				return "";
			}
			String ret;
			// Each limit is a power of 1024, so 5,242,880 bytes falls in the MB branch as "5.0
			// MB".
			if (size >= 1024 * 1024 * 1024) {
				// "%.1f" rounds to the nearest tenth; 1536 bytes is shown as "1.5 KB".
				ret = String.format(Locale.getDefault(), "%.1f GB", (size / (float) (1024 * 1024 * 1024)));
			} else if (size >= 1024 * 1024) {
				ret = String.format(Locale.getDefault(), "%.1f MB", (size / (float) (1024 * 1024)));
			} else if (size >= 1024) {
				ret = String.format(Locale.getDefault(), "%.1f KB", (size / (float) 1024));
			} else {
				ret = Long.toString(size) + " " + getResources().getString(R.string.bytes);
			}
			return ret;
		}

		public String formatTimeAgo() {
			Calendar cal = Calendar.getInstance();
			long now = cal.getTimeInMillis();
			// Whole minutes by integer division; a time in the future gives zero or a negative
			// value and falls into the minutes branch.
			long minutes = (now - lastModified) / (60 * 1000);

			if (minutes == 1) {
				return getResources().getString(R.string.one_minute_ago);
			} else if (minutes < 60) {
				return String.format(getResources().getString(R.string.minutes_ago), minutes);
			}

			// 150 minutes gives 2 hours and 30 remaining minutes for the hours string.
			long hours = minutes / 60;
			long mins = minutes - hours * 60;
			if (hours < 24) {
				return String.format(getResources().getString(R.string.hours_ago), hours, mins);
			}

			// From 24 hours on, the time is shown as a date and a time in the device's format.
			cal.setTimeInMillis(lastModified);
			Date entryTime = cal.getTime();
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getBaseContext());
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getBaseContext());

			return dateFormat.format(entryTime) + "  " + timeFormat.format(entryTime);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private void loadEntries() {
		try {
			// Creates the directory if it is missing, such as the export folder in share mode. A
			// SecurityException is ignored, and the exists and canRead check below then skips the
			// listing.
			currentDirectory.mkdirs();
		} catch (SecurityException e) {
			// Will handle this down below
		}

		// If the directory cannot be read, the list stays empty and no placeholder is added.
		entries.clear();

		if (currentDirectory.exists() && currentDirectory.canRead()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Unreadable entries pass only when showHidden is true, and that field stays
					// false here.
					boolean showReadableFile = showHidden || sel.canRead();
					if (filterMode == 1) {
						// Only directories
						return sel.isDirectory() && showReadableFile;
					} else if (filterMode == 2) {
						// Both directories and files
						return showReadableFile;
					} else {
						// No filter
						return true;
					}
				}
			};

			String[] fileList = currentDirectory.list(filter);
			// A listing that fails shows as an empty folder.
			if (fileList == null)
				fileList = new String[0];
			// Folders and files are kept apart so each group is sorted alone and folders come
			// first.
			List<FileEntry> dirs = new ArrayList<FileEntry>();
			List<FileEntry> files = new ArrayList<FileEntry>();

			// Sort files and directories separately
			emptyState = false;
			for (int i = 0; i < fileList.length; i++) {
				File sel = new File(currentDirectory, fileList[i]);
				boolean canRead = sel.canRead();
				if (sel.isDirectory()) {
					// Unreadable folders and folders whose names start with a dot are left out.
					if (canRead && !fileList[i].startsWith(".")) {
						dirs.add(new FileEntry(fileList[i], R.drawable.ic_folder_open_white, canRead, -1, -1));
					}
				} else {
					// The name is lowercased first, so "SONG.MP3" is kept.
					if (fileList[i].toLowerCase(Locale.US).endsWith(".wav") ||
					    fileList[i].toLowerCase(Locale.US).endsWith(".mp3")) {
						long lastModified = sel.lastModified();
						long thisFileSize = sel.length();
						files.add(new FileEntry(fileList[i], R.drawable.ic_audiotrack_white, canRead, lastModified, thisFileSize));
					}
				}
			}

			if (dirs.size() != 0) {
				Collections.sort(dirs, new NameComparator());
			}
			if (files.size() != 0) {
				Collections.sort(files, new NameComparator());
			}

			// Only import mode lists folders; share mode lists only the files in the starting
			// directory.
			if (requestCode == 8) {
				entries.addAll(dirs);
			}
			entries.addAll(files);

			if (entries.size() == 0) {
				emptyState = true;
				String emptyMessage = getResources().getString(R.string.no_audio_file);
				if (requestCode == 9) {
					emptyMessage += "\n\n" + getResources().getString(R.string.export_before_share);
				}
				// The placeholder row shows the message as its name, with icon -1 and size -1 so
				// no icon or details are drawn.
				entries.add(new FileEntry(emptyMessage, -1, true, -1, -1));
			}
		}
	}

	private void createAdapter() {
		adapter = new ArrayAdapter<FileEntry>(this, R.layout.file_browser_item, R.id.fileBrowserItem1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv1 = v.findViewById(R.id.fileBrowserItem1);
				// An icon of 0 tells the TextView to draw no drawable, which covers the -1
				// placeholder.
				int drawableId = entries.get(position).iconRes != -1 ? entries.get(position).iconRes : 0;
				tv1.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
				tv1.setEllipsize(null);
				tv1.setCompoundDrawablePadding(dpToPx(3));

				TextView tv2 = v.findViewById(R.id.fileBrowserItem2);
				// Folder and placeholder rows have a size of -1 and so get an empty second line.
				if (entries.get(position).size < 0) {
					tv2.setText("");
				} else {
					tv2.setText("  " + entries.get(position).formatTimeAgo() + " - " + entries.get(position).formatSize());
				}

				return v;
			}
		};
	}

	private int dpToPx(float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 +
		// 0.5, which gives 8.
		return (int) (dp * getBaseContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	private void returnFilePath(String filePath) {
		Intent data = new Intent();
		data.putExtra("filePathRet", filePath);

		// Activity finished ok - return the data
		setResult(RESULT_OK, data);
		// setResult runs first so the path reaches the caller when the activity finishes.
		finish();
	}

}
