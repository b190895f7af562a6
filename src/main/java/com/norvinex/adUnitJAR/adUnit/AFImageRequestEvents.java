/*
 * Callbacks of AFImageRequest, run on the main thread after its download ends.
 */
package com.norvinex.adUnitJAR.adUnit;

public interface AFImageRequestEvents {
	
	public void onImageRequestSuccess(AFImageRequest request);
	
	public void onImageRequestFailure(AFImageRequest request);
}
