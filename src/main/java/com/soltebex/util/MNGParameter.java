/*
 * String keys and names shared by code that reads the server configuration: one name per ad
 * server, the keys grouped under each server, and the keys for app-level settings. The class holds
 * only constants, with no state or behaviour.
 */
package com.soltebex.util;

public class MNGParameter {

	// mng perf :
	public static final String MNGMngperf = "mngperf" ;
	
	// sas :
	public static final String MNGSmartAdServer = "smartAdServer" ;
	
	// facebook :
	public static final String MNGFb = "fb" ;
	/**
	 * Keys of the parameters read under the MNGFb server name.
	 */
	public static final String MNGPageId = "pageId";
	public static final String MNGUnitId = "unitId";
	
	// dfp :
	public static final String MNGDFP = "dfp" ;
	public static final String MNGAdservers = "adservers";
	
	// NorviNex : 
	public static final String MNGNorviNex = "norviNex";
	/**
	 * Keys of the parameters read under the MNGNorviNex server name.
	 */
	public static final String MNGNorviNexSecretKey = "secretKey";
	public static final String MNGNorviNexSdkToken = "sdkToken";

	// Array for iterating methods
	public static final String [] MNGAllServerName = new String[] {MNGSmartAdServer , MNGFb, MNGDFP , MNGMngperf , MNGNorviNex};	
		
	// ######################### SERVER'S VARIABLES #########################
	// Keys of each server's parameters in the server configuration.
	public static final String MNGParams = "params";
	public static final String MNGVersion = "version";
	public static final String MNGSiteId = "siteId";
	public static final String MNGFormatId = "formatId";
	
	// mng perf's parameters
	public static final String MNGAppId = "appid";
	/**
	 * The key is the single letter "s"; lookups must use this constant, since the name gives no
	 * hint of the spelling.
	 */
	public static final String MNGMngperfId = "s";
	
	// appConfig keys
	public static final String MNGprivate = "private";
	public static final String MNGTimeOut = "timeout";
	public static final String MNGPriority = "priority";
	/**
	 * Hyphenated, unlike the camel-case keys around it, so a spelling derived from the constant's
	 * name would not match.
	 */
	public static final String MNGRefreshRate = "refresh-rate";
	public static final String MNGCapping = "capping";
	public static final String MNGPlacements = "placements";
	public static final String MNGPlacementsId = "id";
	public static final String MNGName = "name";
	/**
	 * Distinct from MNGPlacementsId, whose key is "id"; the two are not interchangeable.
	 */
	public static final String MNGPlacementId = "placementId";



	
	
	
}
