/*
 * Ad format whose constructor sets its flat type to AFFlatAdTypeSashimi_gm.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

public class ssm_gm extends AdFormat {
	
	public ssm_gm() {
		super();
		this.flatType = Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm;
	}
}
