package com.brilarix.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part of starting the app, with Robolectric as the host: it copies the files
 * named by -Dstart.files into the app's project folder (as a device's file transfer would), starts
 * the activity named by -Dstart.activity, lets it run for -Dstart.millis, taps what -Dstart.clicks
 * names (a person's taps: "id" or "id:millis" to run on after it, comma-separated, each a menu item's
 * or a view's id name) and writes what the screen shows to target/screen.png. It asserts nothing.
 */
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
		if (!files.isEmpty()) {
			File project = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Project");
			project.mkdirs();
			for (File file : new File(files).listFiles())
				Files.copy(file.toPath(), new File(project, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				System.getProperty("start.activity", "com.brilarix.BrilarixActivity"));
		Activity activity = Robolectric.buildActivity(type).setup().get();
		Deque<Activity> below = new ArrayDeque<>();
		run(Long.getLong("start.millis", 500));
		for (String click : System.getProperty("start.clicks", "").split(",")) {
			if (click.isEmpty())
				continue;
			String[] parts = click.split(":");
			int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
			if (id == 0)
				id = activity.getResources().getIdentifier(parts[0], "id", "android");
			View view = activity.findViewById(id);
			// a dialog on show is above the screen: its buttons are android's button1 (positive), button2 ...
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
				view = dialog.findViewById(id);
			if (view != null)
				view.performClick();
			else
				shadowOf(activity).clickMenuItem(id);
			System.out.println("Tapped " + parts[0]);
			run(parts.length > 1 ? Long.parseLong(parts[1]) : 200);
			activity = follow(below, activity);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}

	/** Goes to the activity a tap started, or back to the one below (with its result) when a tap finished it. */
	@SuppressWarnings("unchecked")
	private static Activity follow(Deque<Activity> below, Activity activity) throws Exception {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		if (next != null) {
			below.push(activity);
			activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
					next.intent.getComponent().getClassName()), next.intent).setup().get();
			System.out.println("Started " + activity.getClass().getName());
		} else if (activity.isFinishing() && !below.isEmpty()) {
			Activity parent = below.pop();
			shadowOf(parent).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
			activity = parent;
			System.out.println("Back to " + activity.getClass().getName());
		}
		run(200);
		return activity;
	}

	private static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The app's clock runs with the real one: undo states, for one, are named by the time.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
