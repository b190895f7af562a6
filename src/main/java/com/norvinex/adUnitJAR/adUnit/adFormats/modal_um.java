/*
 * Ad format whose constructor sets its flat type to AFFlatAdTypeUraMaki.
 */
package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

public class modal_um extends AdFormat{
	
	public modal_um() {
		super();
		this.flatType = Ad.AFFlatAdType.AFFlatAdTypeUraMaki;
	}
}
