/*
 * Settings screen that shows the preference fragment under a toolbar with an up arrow. When left
 * by the back key, it reacts to the show_messages_again flag. Opening the screen resets that flag
 * to false, so showMessagesAgain runs only if the flag is found true when back is pressed.
 */
package com.brilarix;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.brilarix.full.R;

public class Preferences extends AppCompatActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_toolbar);
		Toolbar toolbar = findViewById(R.id.pref_toolbar);
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("show_messages_again", false);
		// commit writes synchronously, so the reset is stored before the fragment loads the
		// preferences.
		editor.commit();

		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
		// The volume keys control media volume here.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		    	
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Finishing here still passes the item to the superclass, and this path does not check
		// show_messages_again.
		if (id == android.R.id.home)
		{
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/*Catch the back button so we can reshow the messages if necessary*/
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			if (prefs.getBoolean("show_messages_again", false))
				BrilarixActivity.showMessagesAgain();
			finish();
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public static int audioStreamType(String streamType)
	{
		// Throws NumberFormatException on text that is not an integer. Inputs 0, 1, 2 and 3 map to
		// 6, 1, 0 and 5; any other number falls back to 6, like 0.
		switch (Integer.parseInt(streamType))
		{
			case 0:
				return 6;
			case 1:
				return 1;
			case 2:
				return 0;
			case 3:
				return 5;
			default:
				return 6;
		}
	}
	
	public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the screen from the preferences XML resource.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
