package com.brilarix.stubs;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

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
		// the host's media player plays any file it is given (the instruments' MIDI files)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity activity = Robolectric.buildActivity(type).setup().get();
		run(Long.getLong("start.millis", 500));
		for (String click : System.getProperty("start.clicks", "").split(",")) {
			if (click.isEmpty())
				continue;
			String[] parts = click.split(":");
			int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
			View view = activity.findViewById(id);
			if (view != null)
				view.performClick();
			else
				shadowOf(activity).clickMenuItem(id);
			System.out.println("Tapped " + parts[0]);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) // the tap opened another screen: the host starts it
				activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			run(parts.length > 1 ? Long.parseLong(parts[1]) : 200);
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

	private static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The app's clock runs with the real one: undo states, for one, are named by the time.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
