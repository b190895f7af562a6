/*
 * Ad format whose constructor sets its flat type to AFFlatAdTypeSashimi_ge.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

public class ssm_ge extends AdFormat { 
	
	public ssm_ge() {
		super();
		this.flatType = Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge;
	}
}
