package com.norvinex.adUnitJAR.adUnit;

public class Campaigns {
	
	/**
	 * Filled from a campaign's 'alltime' capping value; the tests parse 5 from JSON.
	 */
	int alltime;
	
	/**
	 * @return the all-time views allowed for the campaign
	 */
	public int getAlltime() {
		return alltime;
	}
}
