/*
 * Carries the flat ad type a request asks for, which AdUnit.findMatchingAds uses to select ads,
 * plus a request status. Each setter returns the request, so calls can be chained.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;

public class AFAdRequest {
	
	public enum AFAdSDKRequestStatus {
		CREATED,
		QUEUED,
		DEQUEUED,
		TREATED
	}
	
	/**
	 * Stays Invalid until setFlatType is called.
	 */
	private Ad.AFFlatAdType m_flatType = Ad.AFFlatAdType.AFFlatAdTypeInvalid;
	private AFAdSDKRequestStatus m_reqStatus;
	
	public AFAdRequest(Context c) {
	}
	
	public Ad.AFFlatAdType getFlatType() {
		return m_flatType;
	}
	
	public AFAdRequest setFlatType(Ad.AFFlatAdType flatType) {
		m_flatType = flatType;
		return this;
	}
	
	public AFAdRequest setReqStatus(AFAdSDKRequestStatus reqStatus) {
		m_reqStatus = reqStatus;
		return this;
	}
}
