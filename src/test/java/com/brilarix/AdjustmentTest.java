package com.brilarix;

import android.app.Activity;
import android.media.AudioFormat;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brilarix.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdjustmentTest {
	BrilarixActivity main;

	Adjustment openAdjustment() {
		main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_adjustment);
		return Robolectric.buildActivity(Adjustment.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void okSavesATypedLatencyAndRefusesOneOutOfRange() {
		Adjustment adjustment = openAdjustment();
		EditText field = adjustment.findViewById(R.id.adjust_edit_latency);
		field.setText("5001");
		shadowOf(adjustment).clickMenuItem(R.id.adjustment_menu_ok);
		assertEquals(adjustment.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
		assertFalse(adjustment.isFinishing());

		field.setText("-120");
		shadowOf(adjustment).clickMenuItem(R.id.adjustment_menu_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(adjustment).getResultCode());
		assertEquals(-120, BrilarixActivity.getLatency());
	}

	@Test
	public void autoWithALoopbackFillsTheFieldWithItsDelayLessTheDeviceLatency() throws Exception {
		System.setProperty("brilarix.audio.loopback", "150");
		try {
			Adjustment adjustment = openAdjustment();
			EditText field = adjustment.findViewById(R.id.adjust_edit_latency);
			shadowOf(adjustment).clickMenuItem(R.id.adjustment_menu_auto);
			MixerTest.tap(AlertDialog.BUTTON_POSITIVE);
			// the host's clock runs with the real one while the click plays and comes back
			for (int i = 0; i < 500 && field.getText().toString().equals("0"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}
			// Auto keeps what the device records from one recorder buffer after playback starts,
			// and playback starts with one silent player buffer.
			int rate = BrilarixActivity.sampleRate;
			int lead = 1000 * (NativeAudio.minPlayBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO) - NativeAudio.minBufferFrames) / rate;
			long measured = (NativeAudio.getLatency() + 500000) / 1000000;
			assertEquals(150 + lead - measured, Integer.parseInt(field.getText().toString()), 10);
		} finally {
			System.clearProperty("brilarix.audio.loopback");
		}
	}
}
