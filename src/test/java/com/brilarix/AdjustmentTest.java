/*
 * Robolectric tests of the latency adjustment screen, reached from the main activity's menu. One
 * test types values into the latency field and presses OK. The other sets a loopback system
 * property, runs Auto and waits for the measured delay to appear in the field. Both open the
 * screen through openAdjustment, which keeps the main activity in main.
 */
package com.brilarix;

import android.app.Activity;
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

	/**
	 * Builds the main activity, picks the adjustment menu item and starts the activity from the
	 * intent that click produced.
	 */
	Adjustment openAdjustment() {
		main = Robolectric.buildActivity(BrilarixActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_adjustment);
		return Robolectric.buildActivity(Adjustment.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void okSavesATypedLatencyAndRefusesOneOutOfRange() {
		Adjustment adjustment = openAdjustment();
		EditText field = adjustment.findViewById(R.id.adjust_edit_latency);
		// 5001 must be refused with a toast while the screen stays open; the -120 below shows that
		// negative values pass.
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
			// the host's clock keeps pace with the real one, as on a device, while the click plays
			// and comes back, so NativeAudio measures the device's own latency (its recorder buffers
			// start before its player's) and Auto takes it off what it hears
			long start = System.nanoTime(), ran = 0;
			// Stops once the field leaves its initial "0", or after 15 s of real time.
			while (field.getText().toString().equals("0") && ran < 15000000000L) {
				Thread.sleep(5);
				long now = System.nanoTime() - start;
				// Advances the main looper by the real time slept since the last step, about 5 ms
				// a pass.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - ran));
				ran = now;
			}
			// A delta of 40 accepts any value from 110 to 190.
			assertEquals(150, Integer.parseInt(field.getText().toString()), 40);
		} finally {
			System.clearProperty("brilarix.audio.loopback");
		}
	}
}
