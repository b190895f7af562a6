/*
 * Holds one campaign's ad: its id, its app and its ad formats keyed by name, all filled by
 * AdUnit's reflective JSON parsing. Static helpers map the public modal and in-stream choices to
 * the flat types that formats are matched against.
 */
package com.norvinex.adUnitJAR.adUnit;

import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;

import java.util.HashMap;
import java.util.Map;

public class Ad {
	
	public enum AFFlatAdType {
		AFFlatAdTypeInvalid,
		AFFlatAdTypeSushi,
		AFFlatAdTypeUraMaki,
		AFFlatAdTypeSashimi_gm,
		AFFlatAdTypeSashimi_ge,
		AFFlatAdTypeSashimi_c
	}
	
	long uid; // campaign id
	App app;
	/**
	 * The keys are format names; AdUnit parsing also uses each key to pick that value's AdFormat
	 * subclass.
	 */
	Map<String,AdFormat> adformats = new HashMap<String,AdFormat>();
	
	public long getUid() {
		return uid;
	}
	
	public App getApp() {
		return app;
	}
	
	/**
	 * True when at least one format has that flat type; an ad with no formats matches none.
	 */
	public boolean isAdFormatOfType(AFFlatAdType flatType) {
		for (AdFormat format : adformats.values()) {
			if (format.getFlatType() == flatType) {
				return true;
			}
		}
		return false;
	}
	
	public static AFFlatAdType getFlatAdTypeForModalAd(AFAdSDK.AFAdSDKModalType modalType) {
		if (modalType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi) return AFFlatAdType.AFFlatAdTypeSushi;
		if (modalType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki) return AFFlatAdType.AFFlatAdTypeUraMaki;
		return AFFlatAdType.AFFlatAdTypeInvalid;
	}
	
	/**
	 * No SDK choice maps to Sashimi_c, and null or any other value gives Invalid.
	 */
	public static AFFlatAdType getFlatAdTypeForInStreamAd(AFAdSDK.AFAdSDKSashimiFormat format) {
		if (format == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal) return AFFlatAdType.AFFlatAdTypeSashimi_gm;
		if (format == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended) return AFFlatAdType.AFFlatAdTypeSashimi_ge;
		return AFFlatAdType.AFFlatAdTypeInvalid;
	}
}
