package com.soltebex.listener;

import android.view.View;

public interface MNGBannerListener {

	/**
	 * Called when a banner is loaded.
	 * @param view the banner's view, to be added to the layout.
	 */
	public void bannerDidLoad(View view);

	/**
	 * Called when no server could give a banner.
	 * @param exception the reason.
	 */
	public void bannerDidFail(Exception exception);
}
