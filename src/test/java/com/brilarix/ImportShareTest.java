/*
 * Tests the main screen's Import and Share menu items under Robolectric. Each test puts a file
 * where the FileBrowser lists it, drives the browser through browse, and hands the browser's
 * result back to the main activity. It then checks the track files, TrackBank state, toast or
 * chooser intent that follow. Setup writes a 44.1 kHz Track1.wav before the activity is built, and
 * the import test relies on that rate being the one the imported take is converted to.
 */
package com.brilarix;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.brilarix.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportShareTest {
	private File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
	private BrilarixActivity main;

	/** A 44.1 kHz track is present, so that rate is the app's; track 2 is the selected empty one. */
	@Before
	public void start() throws Exception {
		// This must exist before the activity is built, because the test expects start-up to take
		// the rate from it. The 4410 zero samples are 0.1 s at 44100 Hz.
		MainScreenTest.writeWav(new File(project, "Track1.wav"), 44100, new short[4410]);
		main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
	}

	/** Taps the menu item, then in the FileBrowser it starts for result the row named name, if any. */
	private FileBrowser browse(int menuItem, String name) {
		shadowOf(main).clickMenuItem(menuItem);
		Intent started = shadowOf(main).getNextStartedActivity();
		// The browser is built from the very intent the menu item started, so it gets whatever
		// extras Import or Share put in it.
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, started).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.fileListView);
		// Clicks each row whose text equals name. A name that matches nothing leaves the browser
		// open with no result.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals(name))
				list.performItemClick(null, i, i);
		}
		// Robolectric does not pass results between activities by itself. Only when the click made
		// the browser finish are its code and intent delivered to main, matched by the started
		// intent.
		if (browser.isFinishing())
			shadowOf(main).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// Runs the main-thread work the result queued, such as the import or the share, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return browser;
	}

	@Test
	public void stereo48kWavImportsAsMonoAtTheAppsRate() throws Exception {
		// one second of stereo, left 8000 and right 4000
		ByteBuffer b = ByteBuffer.allocate(44 + 48000 * 4).order(ByteOrder.LITTLE_ENDIAN);
		// This is the same header layout as MainScreenTest.writeWav but with two channels. The
		// byte rate is 48000 * 4 and the block align is 4, because each frame holds two 16-bit
		// samples.
		b.putInt(1179011410).putInt(36 + 48000 * 4).putInt(1163280727).putInt(544501094)
				.putInt(16).putShort((short) 1).putShort((short) 2).putInt(48000).putInt(48000 * 4)
				.putShort((short) 4).putShort((short) 16).putInt(1635017060).putInt(48000 * 4);
		// The 44 header bytes are already written, so the loop fills exactly 48000 stereo frames
		// before the buffer is full.
		while (b.hasRemaining())
			b.putShort((short) 8000).putShort((short) 4000);
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "take.wav"))) {
			out.write(b.array());
		}

		browse(R.id.menu_import, "take.wav");

		int[] info = new int[4];
		// Track2.wav is where the import lands, because setup left track 2 as the selected empty
		// one. info is filled from its header, and the asserts read index 0 as the rate, 1 as the
		// channel count and 2 as about one second of frames at 44100, give or take one.
		assertTrue(TrackBank.readWavInfo(new File(project, "Track2.wav"), info));
		assertEquals(44100, info[0]);
		assertEquals(1, info[1]);
		assertEquals(44100, info[2], 1);
		assertFalse(TrackBank.isMissing(1));
		assertEquals(1000, TrackBank.getScale(1));
		// the channels are mixed to 6000, at the same level, away from the edges where the
		// resampler's window sees silence
		assertEquals(6000, TrackBank.maxPeaks[1][25], 60);
		assertEquals(6000, TrackBank.minPeaks[1][25], 60);
		// the next empty track is selected
		assertFalse(TrackBank.isAvailable(2));
	}

	@Test
	public void aFileThatIsNoWavIsRefused() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "song.mp3"))) {
			out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		}

		browse(R.id.menu_import, "song.mp3");

		// These bytes do not form a WAV header. The refusal shows as this toast, and no Track2.wav
		// is written.
		assertEquals(main.getString(R.string.no_audio_file), ShadowToast.getTextOfLatestToast());
		assertTrue(TrackBank.isMissing(1));
		assertFalse(new File(project, "Track2.wav").exists());
	}

	@Test
	public void shareSendsTheChosenExportedFile() throws Exception {
		// The export folder is separate from the project. The 441 samples are 0.01 s at 44100 Hz.
		MainScreenTest.writeWav(new File(BrilarixActivity.getExportDirectory(), "song.wav"), 44100, new short[441]);

		browse(R.id.menu_share, "song.wav");

		// Share starts a chooser, and the ACTION_SEND it wraps travels in EXTRA_INTENT. The stream
		// Uri's last segment names the chosen file.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("song.wav", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
	}

	@Test
	public void shareWithAnEmptyExportFolderAsksForAnExport() {
		// No file is named, because the only row is the message shown when nothing has been
		// exported.
		FileBrowser browser = browse(R.id.menu_share, "");

		ListView list = (ListView) browser.findViewById(R.id.fileListView);
		assertEquals(1, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().endsWith(main.getString(R.string.export_before_share)));
		// a tap on the message returns no file
		list.performItemClick(null, 0, 0);
		// Tapping the message neither finishes the browser nor starts anything, so main gets no
		// result to share.
		assertFalse(browser.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
