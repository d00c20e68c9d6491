// Stand-in for the ad library's AdListener (stubs/, see README): no ad service is reached.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
