/*
 * Ad format whose flat type is set to AFFlatAdTypeSushi, AdFormat's default.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

public class modal extends AdFormat{
	
	public modal() {
		super();
		this.flatType = Ad.AFFlatAdType.AFFlatAdTypeSushi;
	}
}
