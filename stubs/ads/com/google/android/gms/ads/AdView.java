// Stand-in for the ad library's AdView (stubs/, see README): shows a plain placeholder banner and
// reports it loaded; no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * The banner is reported after the current message, so a listener set right after this call
	 * is told too.
	 */
	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				setText("Annonce");
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}
}
