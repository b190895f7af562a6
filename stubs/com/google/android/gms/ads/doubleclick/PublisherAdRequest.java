/* Stand-in for Google Play services DFP (com.google.android.gms.ads): only what MNGDFPAdapter calls; loads go through standin.AdStandIn. */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The builder keeps only birthday, gender and location in a plain map, and the built request holds
 * that same map, not a copy.
 */
public class PublisherAdRequest {

	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	final Map<String, Object> targeting;

	private PublisherAdRequest(Map<String, Object> targeting) {
		this.targeting = targeting;
	}

	public static class Builder {

		private final Map<String, Object> targeting = new LinkedHashMap<String, Object>();

		public Builder setBirthday(Date birthday) {
			targeting.put("birthday", birthday);
			return this;
		}

		public Builder setGender(int gender) {
			targeting.put("gender", gender);
			return this;
		}

		public Builder setLocation(Location location) {
			targeting.put("location", location);
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(targeting);
		}
	}
}
