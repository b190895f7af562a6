/*
 * Wraps a single int ttl so it can travel as a Parcelable. writeToParcel and the private Parcel
 * constructor each handle only that one value.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

public class Expiration implements Parcelable{
	int ttl;
	
	/**
	 * Leaves ttl at 0 until setTtl is called.
	 */
	public Expiration()
	{}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ttl);
	}

	private Expiration(Parcel in) {
		ttl = in.readInt();
	}

	public static final Parcelable.Creator<Expiration> CREATOR = new Parcelable.Creator<Expiration>() {
		@Override
		public Expiration createFromParcel(Parcel in) {
			return new Expiration(in);
		}

		@Override
		public Expiration[] newArray(int size) {
			return new Expiration[size];
		}
	};
}
