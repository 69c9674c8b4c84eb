/*
 * An Activity base class that calls PSGN.incrementActivity on each resume and
 * PSGN.decrementActivity on each pause, so the two calls stay paired.
 */
package com.quabelia.psgn;

import android.app.Activity;

public class PSGNTrackingActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		PSGN.incrementActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PSGN.decrementActivity(this);
	}
}
