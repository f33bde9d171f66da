/*
 * Lets the user edit an audio latency in milliseconds, or measure it. The measurement writes a WAV
 * file of padding, a tone and more padding, plays it through NativeAudio while recording, and
 * correlates the recording with the tone. NativeAudio pulls playback samples through
 * renderPlayerBuffer and pushes recorded bytes into onRecordedBuffer. It then calls
 * onPlayerDrained, which releases the latch the measuring thread waits on. A measured value only
 * fills the edit field; saveAndExit checks the field and stores it through BrilarixActivity.
 */
package com.brilarix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.full.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;

public class Adjustment extends AppCompatActivity implements NativeAudio.AudioCallback {
   /**
    * Used by onCancel's confirmation dialog.
    */
   final Context context = this;
   private int latency;
   private int initialLatency;
   private EditText latencyEdit;

   private int hardwareLatencyMs;
   private int detectedOffset;

   /**
    * A new latch is created for each measurement; onPlayerDrained counts it down once to release
    * the thread blocked in measureLatency.
    */
   private CountDownLatch finishedLatch;
   /**
    * Number of 16-bit samples copied so far into recordBuffer; reset to 0 before streams start.
    */
   private int samplesWritten;
   private byte[] recordBuffer;
   private TrackEnvelope wavWriter;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.adjustment);

      Toolbar toolbar = findViewById(R.id.adjustment_toolbar);
      setSupportActionBar(toolbar);

      getSupportActionBar().setTitle(getResources().getString(R.string.adjustment));

      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setHomeButtonEnabled(true);
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      latency = BrilarixActivity.getLatency(); // latency in msec
      // Kept so onCancel can tell whether the field was changed.
      initialLatency = latency;

      TextView help = findViewById(
            getResources().getIdentifier("adjust_text_latency_help", "id", getPackageName()));
      help.setText(getResources().getString(R.string.latency_help));

      TextView label = findViewById(
            getResources().getIdentifier("adjust_text_latency", "id", getPackageName()));
      // The range shown here matches the bounds checked in parseLatency.
      label.setText(getResources().getString(R.string.latency) + "\n[-1000 ... +5000 msec]");

      latencyEdit = findViewById(
            getResources().getIdentifier("adjust_edit_latency", "id", getPackageName()));
      latencyEdit.setText(Integer.toString(latency));
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
         // Back goes through onCancel so unsaved edits prompt for confirmation.
         case KeyEvent.KEYCODE_BACK:
            onCancel();
            return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.adjustment_menu, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      //noinspection SimplifiableIfStatement
      if (item.getItemId() == R.id.adjustment_menu_ok) {
         saveAndExit();
         return true;
      }

      if (item.getItemId() == R.id.adjustment_menu_auto) {
         confirmAutoDetect();
         return true;
      }

      if (item.getItemId() == android.R.id.home) {
         onCancel();
         return true;
      }

      return false;
   }

   /**
    * Its parameters are ignored. A non-cancelable spinner covers the screen, the measurement runs
    * off the UI thread, and the result is written into the edit field.
    */
   private class CalibrateTask extends AsyncTask<Integer, Void, Integer> {
      private ProgressDialog progressDialog;

      @Override
      protected Integer doInBackground(Integer... params) {
         return runMeasure(params);
      }

      @Override
      protected void onPostExecute(Integer result) {
         showResult(result);
      }

      @Override
      protected void onPreExecute() {
         progressDialog = new ProgressDialog(Adjustment.this);
         progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         progressDialog.setMessage(getResources().getString(R.string.in_progress));
         progressDialog.setIndeterminate(true);
         progressDialog.setCancelable(false);

         progressDialog.show();
      }

      protected Integer runMeasure(Integer... params) {
         // raise the priority of this thread
         Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
         // measureLatency blocks until playback drains, so the raised priority covers the whole
         // play-and-record run.
         return measureLatency();
      }

      protected void showResult(Integer result) {
         if (progressDialog != null)
            progressDialog.dismiss();
         // The value is only displayed, not saved, so the user must still press OK. A negative
         // stream error code returned by measureLatency also lands here.
         latencyEdit.setText(Integer.toString(result));
      }
   }

   @Override
   public int renderPlayerBuffer(short[] buffer, boolean isCountDown) {
      // The count from read is doubled before it is returned, e.g. 512 becomes 1024; a negative
      // count is returned as 0.
      int samples = wavWriter.read(buffer);
      samples *= 2;
      if (samples < 0)
         samples = 0;
      return samples;
   }

   @Override
   public void onPlayerDrained() {
      finishedLatch.countDown();
   }

   @Override
   public void onRecordedBuffer(byte[] pcmByteBuf, int pcmByteLen, short vibrLevel) {
      // The count comes from the full array length, not from pcmByteLen.
      int count = pcmByteBuf.length / 2;

      // A chunk that would reach or pass the buffer's capacity is dropped whole. At 44100 Hz the
      // buffer holds 88200 samples, so a 512-sample chunk is kept only while samplesWritten + 512
      // < 88200.
      if (samplesWritten + count < recordBuffer.length/2) {
         System.arraycopy(pcmByteBuf, 0, recordBuffer, samplesWritten * 2, count * 2);
         samplesWritten += count;
      }
   }

   private void confirmAutoDetect() {
      // Ask the user.
      final Context context = Adjustment.this;
      new AlertDialog.Builder(context)
            .setTitle(R.string.auto)
            .setMessage(R.string.latency_auto_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  // The three zeros are unused by CalibrateTask; the pool executor runs it without
                  // waiting behind tasks on the default serial executor.
                  new CalibrateTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, 0, 0, 0);
               }
            })
            .setNegativeButton(R.string.cancel, null)
           .show();
   }

   private void saveAndExit() {
      // On bad input the activity stays open and a centered toast is shown.
      if (parseLatency()) {
         BrilarixActivity.setLatency(latency);
         setResult(Activity.RESULT_OK, new Intent());
         finish();
      }
      else {
         Context context = getApplicationContext();
         Toast toast = Toast.makeText(context, R.string.invalid_entry, Toast.LENGTH_SHORT);
         toast.setGravity(Gravity.CENTER, 0 , 0);
         toast.show();
      }
   }

   private void onCancel() {
      // Called for its side effect of updating latency; on text that is not a number, latency
      // keeps its previous value, so the comparison uses that.
      parseLatency();
      if (latency != initialLatency) {
         // Ask the user.
         new AlertDialog.Builder(context)
               .setTitle(R.string.cancel)
               .setMessage(R.string.confirm_cancel)
               .setCancelable(true)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     Intent resultIntent = new Intent();
                     setResult(Activity.RESULT_CANCELED, resultIntent);
                     finish();
                  }
               })
               .setNegativeButton(R.string.no, null)
               .show();
      }
      else {
         setResult(Activity.RESULT_CANCELED, new Intent());
         finish();
      }
   }

   /**
    * Stores the parsed value in latency even when it is out of range. It returns false for text
    * that is not a number, leaving latency unchanged, and for values outside -1000..5000.
    */
   private boolean parseLatency() {
      try {
         latency = Integer.parseInt(latencyEdit.getText().toString().trim());
         return latency >= -1000 && latency <= 5000;
      }
      catch (NumberFormatException e) {
         return false;
      }
   }

   private int samplesToMs(int samples) {
      // Rounds to the nearest millisecond: 22050 samples at 44100 Hz gives 500.0 + 0.5, which
      // truncates to 500.
      return (int)(samples * 1000.0f / BrilarixActivity.sampleRate + 0.5f);
   }

   /**
    * Brute-force cross-correlation. For each offset it sums the products of the reference and the
    * recording starting there, and keeps the offset with the largest absolute sum. On ties the
    * earliest offset wins, and 0 is returned if every sum is 0. rec must hold at least maxOffs +
    * sample.length values.
    */
   private int findBestOffset(short[] sample, short[] rec, int minOffs, int maxOffs) {
      int bestOffset = 0;
      float best = 0.0f;

      for (int i = minOffs; i <= maxOffs; i++) {
         float corr = 0.0f;

         for (int j = 0; j < sample.length; j++)
            corr += sample[j] * rec[i + j];

         if (Math.abs(corr) > best) {
            best = Math.abs(corr);
            bestOffset = i;
         }
      }

      return bestOffset;
   }

   private int measureLatency() {
      // Step 1: write a reference signal to a temporary file, play it and record the result.

      String sampleFile = BrilarixActivity.getDataPath() + "Sample.wav";
      File file = new File(sampleFile);
      if (file.exists())
         file.delete();

      // Enters only the final correction, where msec * 200 subtracts 1000 ms.
      int msec = 5;
      short[] buf = new short[1024*2];

      // leading padding
      wavWriter = new TrackEnvelope(sampleFile,false);
      wavWriter.create(BrilarixActivity.sampleRate);
      // Configured again before the trailing padding, so each padding loop starts from the same
      // settings.
      ToneSynth.configure(BrilarixActivity.sampleRate,BrilarixActivity.sampleRate);
      int len;
      while ((len = ToneSynth.fillSilence(buf)) > 0)
         wavWriter.write(buf, len);

      // reference signal
      int totalLen = ToneSynth.startHighTone(BrilarixActivity.sampleRate, 1.0f);
      ToneSynth.fillTone(buf);

      // totalLen must not exceed buf's 2048 samples, since both this write and the copy below read
      // only from buf.
      wavWriter.write(buf, totalLen);

      // Make a copy to be used for correlation
      short[] sampleReference = new short[totalLen];
      // Copied now because buf is reused for the trailing padding.
      System.arraycopy(buf, 0, sampleReference, 0, totalLen);

      // trailing padding
      ToneSynth.configure(BrilarixActivity.sampleRate,BrilarixActivity.sampleRate);
      while ((len = ToneSynth.fillSilence(buf)) > 0)
         wavWriter.write(buf, len);
      wavWriter.closeWrite();

      // Rewinds so renderPlayerBuffer reads the file from its first sample.
      wavWriter.seek(0);

      // Allocated before startStreams because the recording callback writes into it at once;
      // sampleRate * 4 bytes holds sampleRate * 2 16-bit samples.
      recordBuffer = new byte[BrilarixActivity.sampleRate * 2 * 2];
      samplesWritten = 0;
      finishedLatch = new CountDownLatch(1);

      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      // The preference is stored as a string; a non-numeric value throws here, on the background
      // thread.
      int preamp = Integer.parseInt(sharedPref.getString("preamp", "0"));
      NativeAudio.configure(this, BrilarixActivity.sampleRate, false, true, 0, preamp, false, false);

      int err = NativeAudio.startStreams();
      if (err != 0) {
         wavWriter.close();

         file.delete();
         // The error code is returned negated and ends up displayed in the latency field.
         return -err;
      }

      try {
         // An interrupt is only logged, and the measurement goes on with whatever was recorded.
         finishedLatch.await();
      }
      catch (InterruptedException e) {
         e.printStackTrace();
      }

      NativeAudio.stop();
      wavWriter.close();
      file.delete();

      // Step 2: correlate the recording with the reference signal
      short recordedWave[] = new short[recordBuffer.length / 2];
      // Converts the little-endian PCM bytes to samples; any unfilled tail stays 0.
      ShortBuffer sb = ByteBuffer.wrap(recordBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      sb.get(recordedWave);

      // Searches offsets from 0.75 to 1.5 seconds of samples, e.g. 33075..66150 at 44100 Hz; the
      // reference must fit after the last offset within 88200 samples.
      detectedOffset = samplesToMs(findBestOffset(
            sampleReference, recordedWave, BrilarixActivity.sampleRate * 3/4, BrilarixActivity.sampleRate * 6/4));

      // Divides by one million with rounding, e.g. 12,600,000 gives 13. The result then becomes,
      // e.g., 1120 - 1000 - 13 = 107 ms.
      hardwareLatencyMs = (int)((NativeAudio.getLatency() + 500000) / 1000000);

      // take latency correction into account
      return detectedOffset - msec*200 - hardwareLatencyMs;
   }
}
