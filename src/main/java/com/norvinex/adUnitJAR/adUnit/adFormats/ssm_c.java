/*
 * Ad format whose constructor sets its flat type to AFFlatAdTypeSashimi_c.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

public class ssm_c extends AdFormat { 
	
	public ssm_c() {
		super();
		this.flatType = Ad.AFFlatAdType.AFFlatAdTypeSashimi_c;
	}
}
