/*
 * Stands in for Robolectric's own TabHost shadow: gives android.widget.TabHost and its TabSpec
 * their own code back under Robolectric.
 * Robolectric's ShadowTabHost only keeps the tab specs in a list and makes no tab indicators, so
 * the drum machine's tabs (Seq, 1..8) were neither shown nor tappable. With these shadows, which
 * shadow no method, TabHost and TabWidget run as on a device.
 */
package com.brilarix.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
