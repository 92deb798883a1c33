/*
 * Stand-in for the StartApp ad SDK's interstitial ad: no ads are shown or fetched.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public void onBackPressed() {
	}
}
