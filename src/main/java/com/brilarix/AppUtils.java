/*
 * Static helpers with no shared state: they convert dp to pixels, rescale integer control values,
 * copy streams and directory trees, delete trees, draw a drawable resource into a bitmap, and
 * apply the stored language choice to a Resources object. The recursive copy and delete both walk
 * a directory tree depth first, visiting a directory's children through recursion.
 */
package com.brilarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AppUtils {
	public static int dpToPx(Context context, float dp) {
	    float density = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 10 dp
	    // at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
	    return (int)(dp * density + 0.5f);
	}
	public static int quantizeStep(int quantizeRamp) {
		// Maps 0..127 onto multiples of 5 from 0 to 100: 64 gives 1280/127 = 10.08, plus 0.5
		// truncates to 10, times 5 is 50; 127 gives 20 * 5 = 100.
		return (int) ((((float) quantizeRamp*20)/127)+0.5)*5;
	}
	public static int scaleLevel(int level)
	{
		// Scales by 1.27 and truncates, e.g. 50 gives 63.5, which becomes 63.
		double l = ((float)level)*1.27f;
		return (int) l;
	}
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Reads 1 KB chunks until end of stream and writes only the bytes actually read; neither
        // stream is closed here.
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
	}
	// recursive directory copy
	public static void copyRecursive(File fromFile, File toFile) {
		// A directory is mirrored by creating the target if absent and recursing on each child; a
		// file is copied byte for byte. Exceptions are printed and not thrown, so the caller gets
		// no success signal.
		if(fromFile.isDirectory()) {
			if(!toFile.exists())
				toFile.mkdir();
			
			String[] files = fromFile.list();
			for(int i=0; i<fromFile.listFiles().length; i++) {
				// Each child name from list() is resolved under both the source and the target
				// directory.
				copyRecursive(new File(fromFile, files[i]), new File(toFile, files[i]));
			}
		} else {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fromFile);
				out = new FileOutputStream(toFile);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				// nothing is copied; an input already opened is closed again
				try {
					if (in != null)
						in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return;
			}

			byte[] buf = new byte[1024];
			int bytesRead = 0;
			try {
				// A read or write error leaves the copy stopped partway, and the partial target
				// remains.
				while ((bytesRead=in.read(buf))>0) {
						out.write(buf, 0, bytesRead);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void deleteRecursive(File fileOrDirectory) {
	    // Children go first because File.delete fails on a non-empty directory; delete results are
	    // ignored.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    // Delete the now empty parent
	    fileOrDirectory.delete();
	}

	public static Bitmap drawableToBitmap(Context context, int id) {
		Drawable rawDrawable = ContextCompat.getDrawable(context, id);
		Drawable drawable;
		// Below API 21 the drawable is wrapped with DrawableCompat and mutated, so this copy does
		// not share state with other users of the same resource.
		if(Build.VERSION.SDK_INT < 21) {
			drawable = (DrawableCompat.wrap(rawDrawable)).mutate();

		} else {
			drawable = rawDrawable;
		}
	    
		// The bitmap takes the drawable's intrinsic size, and the bounds cover the whole canvas so
		// the drawing fills it.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); 
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
		drawable.draw(canvas);
		return bitmap;
	}
	public static void applyLanguage(SharedPreferences sharedPreferences,
			Resources resources) {
		int language;
		// The preference is a numeric string: 0 follows the system locale, 1 selects US English,
		// and any other number selects German. A non-numeric value throws NumberFormatException.
		language = Integer.parseInt(sharedPreferences.getString("language", "0"));
		Configuration config = new Configuration(resources.getConfiguration());
		if(language==0) {
			// From API 24 the first entry of the system locale list is used; older versions read
			// the single legacy locale field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				config.setLocale(Resources.getSystem().getConfiguration().getLocales().get(0));
			} else {
				config.locale = Resources.getSystem().getConfiguration().locale;
			}
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		} else {
			if(language==1)
				config.locale = Locale.US;
			else
				config.locale = Locale.GERMAN;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}
}
