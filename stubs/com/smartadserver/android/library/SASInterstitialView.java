/* Stand-in for the SmartAdServer SDK (com.smartadserver.android.library): only what MNGSASAdapter calls; loads go through standin.AdStandIn. */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

/** Shows itself as soon as it is loaded. */
public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}

	@Override
	protected void onLoaded() {
		changeState(StateChangeEvent.VIEW_EXPANDED);
		standin.AdStandIn.shown(new Runnable() {
			public void run() {
				changeState(StateChangeEvent.VIEW_HIDDEN);
			}
		});
	}
}
