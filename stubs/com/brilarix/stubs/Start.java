/*
 * Stands in for the Android host's part of starting the app (a device's launcher, window manager
 * and share sheet), with Robolectric as the host: it copies the files named by -Dstart.files into
 * the app's project folder, and a subfolder Export of them into its export folder (as a device's
 * file transfer would), starts the activity named by -Dstart.activity, lets it run for
 * -Dstart.millis, does what -Dstart.clicks names (a person's taps, comma-separated: "id" taps a
 * menu item or a view, looked up in the showing dialog first; "id@x;y" taps the view x;y dp from
 * its top left corner; "id=text" types into a field; "back" presses the Back key; "up" taps the
 * toolbar's Up arrow; ":millis" after any of them runs on that long; a name the showing screen
 * lacks is reported as not found) and writes what the screen shows to target/screen.png. As
 * Android does, a screen started for a result comes up over its caller and takes the taps, and
 * when it finishes its result goes back to the caller; an intent for another app is printed. At
 * the end it copies the app's folders to target/app-files. It asserts nothing.
 */
package com.brilarix.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brilarix.AppUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> failure.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String files = System.getProperty("start.files", "");
		File base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		if (!files.isEmpty()) {
			new File(base, "Project").mkdirs();
			for (File file : new File(files).listFiles())
				AppUtils.copyRecursive(file, new File(file.getName().equals("Export") ? base : new File(base, "Project"), file.getName()));
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				System.getProperty("start.activity", "com.brilarix.BrilarixActivity"));
		// the host's media player plays any file it is given (the instruments' MIDI files)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// Android's part: the screens started, each over the one that started it; a screen started
		// for a result (its request kept, null for none) answers that one when it closes.
		Deque<Activity> screens = new ArrayDeque<>();
		Deque<Intent> requests = new LinkedList<>();
		screens.push(activity);
		run(Long.getLong("start.millis", 500));
		for (String click : System.getProperty("start.clicks", "").split(",")) {
			if (click.isEmpty())
				continue;
			String[] parts = click.split(":");
			String[] typed = parts[0].split("=", 2);
			String[] at = typed[0].split("@");
			activity = screens.peek();
			int id = activity.getResources().getIdentifier(at[0], "id", activity.getPackageName());
			if (id == 0)
				id = activity.getResources().getIdentifier(at[0], "id", "android");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && !dialog.isShowing())
				dialog = null;
			View view = dialog != null ? dialog.findViewById(id) : null;
			if (view == null)
				view = activity.findViewById(id);
			if (parts[0].equals("back"))
				back(dialog != null ? dialog : activity);
			else if (parts[0].equals("up"))
				shadowOf(activity).clickMenuItem(android.R.id.home);
			else if (view != null && typed.length > 1)
				((TextView) view).setText(typed[1]);
			else if (view != null && at.length > 1)
				tap(view, at[1].split(";"));
			else if (view != null)
				view.performClick();
			else if (inMenu(activity.getWindow().getDecorView(), id))
				shadowOf(activity).clickMenuItem(id);
			else {
				System.out.println("Not found: " + parts[0]);
				continue;
			}
			System.out.println((typed.length > 1 ? "Typed " : "Tapped ") + parts[0]);
			run(parts.length > 1 ? Long.parseLong(parts[1]) : 200);
			// Android's part after a tap: a screen opened, a screen closed (whose caller may then
			// open one in turn), or an intent for another app, which the host's share sheet takes.
			for (boolean moved = true; moved; ) {
				activity = screens.peek();
				Intent opened = shadowOf(activity).getNextStartedActivity();
				ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
				moved = opened != null || activity.isFinishing() && screens.size() > 1;
				// An intent for another app only gets printed and starts nothing here. A device
				// would show its share sheet or open that app.
				if (opened != null && opened.getComponent() == null) {
					Intent sent = Intent.ACTION_CHOOSER.equals(opened.getAction()) ? opened.getParcelableExtra(Intent.EXTRA_INTENT) : opened;
					Uri file = sent.getParcelableExtra(Intent.EXTRA_STREAM);
					System.out.println("Sent to another app: " + sent.getAction() + " " + sent.getType()
							+ (file != null ? " " + file.getLastPathSegment() : ""));
				} else if (opened != null) {
					requests.push(started != null ? started.intent : null);
					screens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
							opened.getComponent().getClassName()), opened).setup().get());
					run(500);
				} else if (moved) {
					screens.pop();
					Intent request = requests.pop();
					if (request != null)
						shadowOf(screens.peek()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					run(500);
				}
			}
		}
		activity = screens.peek();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
		// the files the app leaves, which the host deletes when the run ends
		File kept = new File("target/app-files").getAbsoluteFile();
		AppUtils.deleteRecursive(kept);
		kept.mkdirs();
		for (String folder : new String[] { "Project", "Data", "Instruments", "Export" })
			AppUtils.copyRecursive(new File(base, folder), new File(kept, folder));
		System.out.println("App files copied to " + kept);
	}

	private static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The app's clock runs with the real one: undo states, for one, are named by the time.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** A finger's tap at x;y dp from the view's top left corner. */
	private static void tap(View view, String[] dp) {
		float density = view.getResources().getDisplayMetrics().density;
		float x = Float.parseFloat(dp[0]) * density, y = Float.parseFloat(dp[1]) * density;
		long now = SystemClock.uptimeMillis();
		// These events go straight to the view rather than through the window and its parents as a
		// device's touches do, so no parent sees or intercepts them.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A press of the Back key on a screen or dialog, delivered as Android does: down, then up. */
	private static void back(Window.Callback screen) {
		// This KeyEvent constructor gives down and event times of 0, while a device's key events
		// carry the uptime of the press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Whether a toolbar in the view holds this menu item. */
	private static boolean inMenu(View view, int id) {
		if (view instanceof Toolbar)
			return ((Toolbar) view).getMenu().findItem(id) != null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (inMenu(((ViewGroup) view).getChildAt(i), id))
				return true;
		return false;
	}
}
