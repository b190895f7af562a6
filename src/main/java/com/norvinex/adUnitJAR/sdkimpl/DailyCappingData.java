/*
 * Counts views per flat ad type and per app id inside a 24-hour window that starts at construction
 * or reset. Each getter calls check first, which clears all counts once the window has run out.
 * The adders go through the getters, so a view after expiry opens a fresh window with a count of
 * 1.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.adUnit.Ad;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Views counted per ad format and per app, for 24 hours from the first view counted.
 */
public class DailyCappingData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * 86,400,000 ms. A view 25 hours after the window began makes check reset before counting.
	 */
	private final static long CAPPING_PERIOD_MILLIS = 24 * 60 * 60 * 1000L;
	
	private long 							m_periodStart;
	private HashMap<Ad.AFFlatAdType, Long> 	m_viewsForFlatAdType;
	private HashMap<Long, Long> 				m_viewsForApp;
	
	public DailyCappingData() {
		reset();
	}
	
	public void reset() {
		m_periodStart = System.currentTimeMillis();
		m_viewsForFlatAdType = new HashMap<Ad.AFFlatAdType, Long>();
		m_viewsForApp = new HashMap<Long, Long>();
	}
	
	// start a new period once 24h have passed
	public void check() {
		// If the clock moves back, the difference is negative and the window is kept.
		if( System.currentTimeMillis() - m_periodStart >= CAPPING_PERIOD_MILLIS ) {
			reset();
		}
	}
	
	public long getViewsForFlatAdType( Ad.AFFlatAdType flatType ) {
		check();
		Long nViews = m_viewsForFlatAdType.get( flatType );
		return ( nViews == null ) ? 0 : nViews;
	}
	
	public void addViewForFlatAdType( Ad.AFFlatAdType flatType ) {
		m_viewsForFlatAdType.put( flatType, getViewsForFlatAdType( flatType ) + 1 );
	}
	
	public long getViewsForApp( long nAppId ) {
		check();
		Long nViews = m_viewsForApp.get( nAppId );
		return ( nViews == null ) ? 0 : nViews;
	}
	
	public void addViewForApp( long nAppId ) {
		m_viewsForApp.put( nAppId, getViewsForApp( nAppId ) + 1 );
	}
}
