/*
 * Serializable missed-opportunity state: a global flag, a reenable time in seconds, the last
 * AFAdSDKMissedOpportunity per string key, and two lists of TrackedEvent. The fields are
 * package-private, so classes in the same package read and write them directly.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissedOpportunitiesData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	boolean 								mGlobalMissedOpportunity 	= false;
	long 									mReenableTime 				= 0;		// seconds, 0: reporting enabled
	Map<String, AFAdSDKMissedOpportunity> 	mLastTypeForCampaign 		= new HashMap<String, AFAdSDKMissedOpportunity>();
	List<TrackedEvent> 						mPendingMissedOpportunities = new ArrayList<TrackedEvent>();
	List<TrackedEvent> 						mSendingMissedOpportunities = new ArrayList<TrackedEvent>();
	
	/**
	 * Rebuilds only the collections that are null, as a deserialized object can have them; the
	 * flag and the time keep their values.
	 */
	public void check() {
		if( mLastTypeForCampaign == null ) {
			mLastTypeForCampaign = new HashMap<String, AFAdSDKMissedOpportunity>();
		}
		if( mPendingMissedOpportunities == null ) {
			mPendingMissedOpportunities = new ArrayList<TrackedEvent>();
		}
		if( mSendingMissedOpportunities == null ) {
			mSendingMissedOpportunities = new ArrayList<TrackedEvent>();
		}
	}
}
