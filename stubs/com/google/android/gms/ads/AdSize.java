/* Stand-in for Google Play services DFP (com.google.android.gms.ads): only what MNGDFPAdapter calls; loads go through standin.AdStandIn. */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public String toString() {
		return width + "x" + height;
	}
}
