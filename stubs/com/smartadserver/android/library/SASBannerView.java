/* Stand-in for the SmartAdServer SDK (com.smartadserver.android.library): only what MNGSASAdapter calls; loads go through standin.AdStandIn. */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

	public SASBannerView(Context context) {
		super(context);
	}
}
