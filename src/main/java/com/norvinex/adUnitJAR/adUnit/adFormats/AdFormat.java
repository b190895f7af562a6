package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

/**
 * Base format type. Subclasses only replace flatType in their constructor. daily defaults to 0 and
 * flatType to Sushi.
 */
public class AdFormat {
	private final static Ad.AFFlatAdType DEFAULT_MODAL_TYPE = Ad.AFFlatAdType.AFFlatAdTypeSushi;
	
	int daily;
	protected Ad.AFFlatAdType flatType = DEFAULT_MODAL_TYPE;
	
	/**
	 * @return the daily
	 */
	public int getDaily() {
		return daily;
	}
	/**
	 * @param daily the daily to set
	 */
	public void setDaily(int daily) {
		this.daily = daily;
	}
	/**
	 * @return the flatType
	 */
	public Ad.AFFlatAdType getFlatType() {
		return flatType;
	}
	/**
	 * @param flatType the flatType to set
	 */
	public void setFlatType(Ad.AFFlatAdType flatType) {
		// Can override the type a subclass set at construction. Capping.getAppIDFromFlatType then
		// matches on the new value.
		this.flatType = flatType;
	}
	
	
}
