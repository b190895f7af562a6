package com.soltebex.listener;

import com.soltebex.MNGNativeObject;

public interface MNGNativeListener {

	/**
	 * Called when a native ad is loaded.
	 * @param nativeObject the native ad.
	 */
	public void nativeObjectDidLoad(MNGNativeObject nativeObject);

	/**
	 * Called when no server could give a native ad.
	 * @param exception the reason.
	 */
	public void nativeObjectDidFail(Exception exception);
}
