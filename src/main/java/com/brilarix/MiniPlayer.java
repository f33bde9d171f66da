/*
 * Drives playback of one track from a seek bar and a play/pause button. Starting play, or
 * releasing the seek bar while playing, waits on bufferLatch for the previous PlaybackTask to
 * finish. It then installs a fresh one-count latch and launches a new task from the bar's current
 * position. The task runs engine.playTrack off the UI thread and pushes positions back into the
 * seek bar until a -1 report ends playback.
 */
package com.brilarix;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brilarix.full.R;

import java.util.concurrent.CountDownLatch;

/**
 * Compact playback bar: a seek bar and a play/pause button that drive PlaybackState through a
 * background PlaybackTask.
 */
public class MiniPlayer extends LinearLayout 
{
	/**
	 * Copied from Effects when the layout finishes inflating; later changes to Effects are not
	 * picked up by this view.
	 */
	private int trackIndex, effectType;
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			if (playing)
			{
				try 
				{
					// Blocks the UI thread until the previous task has counted its latch down, so
					// two playTrack calls do not overlap.
					bufferLatch.await();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
				// Must be replaced before the task is built, because the task captures bufferLatch
				// in its field initializer. Of the execute arguments, playSegment reads only the
				// third, the seek bar position.
				bufferLatch = new CountDownLatch(1);
				(new PlaybackTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0, seekBar.getProgress());
			}				
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar arg0) 
		{
			// Makes the same PlaybackState.advanceState call that pause and end of playback make,
			// on every touch whether or not playing.
			PlaybackState.advanceState();					
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}
	};
	private SeekBar seekBar;
	private ImageButton playPauseButton;
	private CountDownLatch bufferLatch;
	private boolean playing;
	private int yLocation;
	
	public MiniPlayer(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		inflate(context, R.layout.mini_player, this);
		playing = false;
		// A count of zero lets the first play or seek pass await at once.
		bufferLatch = new CountDownLatch(0);
	}
	
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		trackIndex = Effects.trackIndex;
		effectType = Effects.effectType;
		seekBar = findViewById(R.id.mini_player_seekbar);
		// For example, a scale of 120000 with timeScale 1 gives a maximum of 120; progress values
		// from the task are applied against this range.
		seekBar.setMax((int)((float)TrackBank.getScale(trackIndex) * BrilarixActivity.timeScale / 1000f));
		seekBar.setOnSeekBarChangeListener(seekListener);
		
		playPauseButton = findViewById(R.id.mini_player_button_play_pause);
		playPauseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The icon is switched here and playing flips only at the end of the handler,
				// after the task has been launched.
				if (playing)
				{
					playPauseButton.setImageResource(R.drawable.ic_play_white);
					PlaybackState.advanceState();
				}
				else
				{
					playPauseButton.setImageResource(R.drawable.ic_pause_white);
					try 
					{
						bufferLatch.await();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					} 
					bufferLatch = new CountDownLatch(1);
					(new PlaybackTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0, seekBar.getProgress());
				}
				playing = !playing;
			}
		});
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		int[] locOnScreen = new int[2];
		getLocationOnScreen(locOnScreen);
		yLocation = locOnScreen[1];
	}
	
	public int getYLocation()
	{
		return yLocation;
	}
	
	class PlaybackTask extends AsyncTask<Integer, Integer, Integer>
	{
		private PlaybackState engine;
		private ProgressReporter reporter;		
		// The latch made for this task, so a task that ends late cannot release a newer one.
		private final CountDownLatch latch = bufferLatch;
		
		protected void onPreExecute()
		{
			// onPreExecute runs on the UI thread, so the reporter and engine are set before
			// doInBackground starts.
			reporter = new ProgressReporter(this);
			engine = BrilarixActivity.playbackState;
		}
		
		protected Integer doInBackground(Integer... params)
		{
			return playSegment(params);
		}
		
		protected Integer playSegment(Integer... params)
		{
			engine.playTrack(reporter, trackIndex, params[2], effectType);
			// Releases a waiting start once playTrack returns; if a -1 report already released it,
			// counting down a zero latch has no effect.
			latch.countDown();
			return 0;
		}
		
		/**
		 * The result is always 0 and handleResult does nothing with it.
		 */
		protected void onPostExecute(Integer returnVal)
		{
			handleResult(returnVal);
		}
		
		protected void handleResult(Integer returnVal)
		{
			
		}
		
		protected void onProgressUpdate(Integer... progress)
		{
			applyProgress(progress);
		}
		
		protected void applyProgress(Integer... progress)
		{
			if (progress[0] == -1) // -1 signals that playback has ended
			{
				// Resets the button and flag as a pause would, then releases the latch so the next
				// start need not wait for playTrack to return.
				playPauseButton.setImageResource(R.drawable.ic_play_white);
				playing = false;
				PlaybackState.advanceState();
				latch.countDown();
			}
			else
				seekBar.setProgress(progress[0].intValue());
		}
		
		public class ProgressReporter
		{
			private PlaybackTask task;
			
			public ProgressReporter(PlaybackTask task)
			{
				this.task = task;
			}
			
			public void reportProgress(int progress)
			{
				// publishProgress is protected in AsyncTask; this wrapper lets engine.playTrack
				// report positions, which arrive on the UI thread in onProgressUpdate.
				task.publishProgress(progress);
			}
		}
	}

}
