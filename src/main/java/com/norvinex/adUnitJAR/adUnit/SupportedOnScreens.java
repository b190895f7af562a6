/*
 * Holds five int settings for screen sizes and density, and sends them through a Parcel as a fixed
 * sequence of ints. App nests one of these in its own parcel through writeParcelable.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

public class SupportedOnScreens implements Parcelable{
	
	int anyDensity;
	int largeScreens;
	int normalScreens;
	int smallScreens;
	int xlargeScreens;
	
	public SupportedOnScreens() {
		super();
	}

	public int getAnyDensity() {
		return anyDensity;
	}

	public void setAnyDensity(int anyDensity) {
		this.anyDensity = anyDensity;
	}

	public int getLargeScreens() {
		return largeScreens;
	}

	public void setLargeScreens(int largeScreens) {
		this.largeScreens = largeScreens;
	}

	public int getNormalScreens() {
		return normalScreens;
	}

	public void setNormalScreens(int normalScreens) {
		this.normalScreens = normalScreens;
	}

	public int getSmallScreens() {
		return smallScreens;
	}

	public void setSmallScreens(int smallScreens) {
		this.smallScreens = smallScreens;
	}

	public int getXlargeScreens() {
		return xlargeScreens;
	}

	public void setXlargeScreens(int xlargeScreens) {
		this.xlargeScreens = xlargeScreens;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Fixed order: anyDensity, largeScreens, normalScreens, smallScreens, xlargeScreens. The
	 * Parcel constructor reads back by position only, so both methods must keep this same
	 * sequence.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeInt(anyDensity);
		out.writeInt(largeScreens);
		out.writeInt(normalScreens);
		out.writeInt(smallScreens);
		out.writeInt(xlargeScreens);
	}

	/**
	 * Reads the five ints in the order writeToParcel wrote them. A mismatch would silently put
	 * values into the wrong fields.
	 */
	private SupportedOnScreens(Parcel in) {
		anyDensity = in.readInt();
		largeScreens = in.readInt();
		normalScreens = in.readInt();
		smallScreens = in.readInt();
		xlargeScreens = in.readInt();
	}

	/**
	 * App's readParcelable uses this CREATOR, found through this class's loader, to rebuild the
	 * nested object.
	 */
	public static final Parcelable.Creator<SupportedOnScreens> CREATOR = new Parcelable.Creator<SupportedOnScreens>(){
		@Override
		public SupportedOnScreens createFromParcel(Parcel in) {
			return new SupportedOnScreens(in);
		}

		@Override
		public SupportedOnScreens[] newArray(int size) {
			return new SupportedOnScreens[size];
		}
	};

}
