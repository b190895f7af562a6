/*
 * Reasons an ad could not be shown. value() gives explicit int codes 0 to 3, which do not depend
 * on the order of the constants.
 */
package com.norvinex.adUnitJAR.sdkimpl;

public enum AFAdSDKMissedOpportunity {
	AFAdSDKMissedOpportunityNone						( 0 ),
	AFAdSDKMissedOpportunityCappingViewsFormatGlobal	( 1 ),
	AFAdSDKMissedOpportunityCappingViewsAppidGlobal		( 2 ),
	AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal	( 3 );
	
	private final int m_value;
	
	private AFAdSDKMissedOpportunity( int value ) {
		m_value = value;
	}
	
	public int value() {
		return m_value;
	}
}
