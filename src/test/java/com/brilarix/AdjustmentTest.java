package com.brilarix;

import android.app.Activity;
import android.widget.EditText;

import com.brilarix.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
}
