/*
 * Holds capping settings in three maps: ad formats keyed by string, per-app modal formats keyed by
 * integer id, and campaigns keyed by integer. The getters return the live maps and the setters
 * swap in the caller's map. getAppIDFromFlatType scans the apps map to find which ids use a given
 * flat type.
 */
package com.norvinex.adUnitJAR.adUnit;

import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.adUnit.adFormats.modal;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class Capping{
	public static String CLASS_TAG = "AFAdSDK.Capping";
	
	Map<String,AdFormat> adformats = new HashMap<String,AdFormat>();
	/**
	 * Each modal value carries the flat type that getAppIDFromFlatType matches against.
	 */
	Map<Integer, modal> apps = new HashMap<Integer, modal>(); // keep types info.
	Map<Integer, Campaigns> campaigns = new HashMap<Integer, Campaigns>();
	
	/**
	 * @return the adFormats
	 */
	public Map<String,AdFormat> getAdFormats() {
		return adformats;
	}

	/**
	 * @param adFormats the adFormats to set
	 */
	public void setAdFormats(Map<String,AdFormat> adFormats) {
		this.adformats = adFormats;
	}

	/**
	 * @return the apps
	 */
	public Map<Integer, modal> getApps() {
		return apps;
	}

	/**
	 * @param apps the apps to set
	 */
	public void setApps(Map<Integer, modal> apps) {
		this.apps = apps;
	}

	/**
	 * @return the campaigns
	 */
	public Map<Integer, Campaigns> getCampaigns() {
		return campaigns;
	}

	/**
	 * @param campaigns the campaigns to set
	 */
	public void setCampaigns(Map<Integer, Campaigns> campaigns) {
		this.campaigns = campaigns;
	}	
	
	/**
	 * The order of the ids follows HashMap iteration, not id value. Because the flat types are
	 * enums, == compares them correctly. If no app matches, or apps is empty, the result is an
	 * empty set.
	 */
	public LinkedHashSet<Integer> getAppIDFromFlatType(Ad.AFFlatAdType flatType){
		
		LinkedHashSet<Integer> appIDs = new LinkedHashSet<Integer>();
		
		af_Log.d(CLASS_TAG, "Starting to get adAppIDs that support ad type being searched for: "+flatType);
		
		for (Map.Entry<Integer, modal> entry : apps.entrySet()) {
			
			modal mTypeInAppsEntry = entry.getValue();
			
			if(flatType == mTypeInAppsEntry.getFlatType()){
				
				int appId = entry.getKey();		
				appIDs.add(appId);
			}
		}
		
		return appIDs;
		
	}

}
