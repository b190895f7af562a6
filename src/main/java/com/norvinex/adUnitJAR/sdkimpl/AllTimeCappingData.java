/*
 * Serializable count of views per campaign id, with no expiry.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.HashMap;

public class AllTimeCappingData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private HashMap<Long, Long> m_viewsForCampaign;
	
	public AllTimeCappingData() {
		reset();
	}
	
	public void reset() {
		m_viewsForCampaign = new HashMap<Long, Long>();
	}
	
	/**
	 * Deserialization skips this constructor, so a restored object can carry a null map; call this
	 * before the getters.
	 */
	public void check() {
		if( m_viewsForCampaign == null ) {
			reset();
		}
	}
	
	/**
	 * An unseen campaign reads as 0, so its first addViewForCampaign stores 1.
	 */
	public long getViewsForCampaign( long nCampaignId ) {
		Long nViews = m_viewsForCampaign.get( nCampaignId );
		return ( nViews == null ) ? 0 : nViews;
	}
	
	public void addViewForCampaign( long nCampaignId ) {
		m_viewsForCampaign.put( nCampaignId, getViewsForCampaign( nCampaignId ) + 1 );
	}
}
