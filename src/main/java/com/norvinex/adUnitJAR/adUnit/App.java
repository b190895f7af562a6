/*
 * Holds one app's listing details as mutable fields so they can be passed between Android
 * components as a Parcelable. Writing and reading go through writeToParcel and the private Parcel
 * constructor, which must handle every field in the same order; CREATOR calls that constructor
 * when a parcel is unpacked. Two getters work out their values instead of returning a field as
 * stored: getIconURL appends a height suffix, and getDisplayableTitle falls back through several
 * titles.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class App implements Parcelable{
	
	long id;
	String title;
	String category;
	String pkgName;
	String lang;
	int minSDKV;
	String price;
	String currency;
	String iconURL; 
	/**
	 * Starts as an empty list because the Parcel constructor fills this existing list through
	 * readStringList rather than assigning a new one.
	 */
	List<String> screenShotURLs = new ArrayList<String>();
	String contentRating;
	String averageUserRating;
	String rating;
	String userRatingCount;
	SupportedOnScreens supportedOnScreens;
	String shortTitle;
	String tagline;
	
	public App() {
		super();
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public int getMinSDKV() {
		return minSDKV;
	}
	public void setMinSDKV(int minSDKV) {
		this.minSDKV = minSDKV;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getIconURL() {
		// The stored field is never changed, so the suffix is added again on each read of a URL
		// that lacks "=h". For example, "abc" comes back as "abc=h256", any URL containing "=h"
		// anywhere comes back unchanged, and null stays null.
		String curIconURL = iconURL;
		// request a 256px-high icon unless a height is already given
		if(curIconURL != null && !curIconURL.contains("=h")){
			curIconURL += "=h256";
		}
		return curIconURL;
	}
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
	public List<String> getScreenShotURLs() {
		return screenShotURLs;
	}
	public void setScreenShotURLs(List<String> screenshotUrls) { 
		// Keeps the caller's list reference, so later changes to that list show through
		// getScreenShotURLs.
		this.screenShotURLs = screenshotUrls;
	}
	public String getContentRating() {
		return contentRating;
	}
	public void setContentRating(String contentRating) {
		this.contentRating = contentRating;
	}
	public String getAverageUserRating() {
		return averageUserRating;
	}
	public void setAverageUserRating(String averageUserRating) {
		this.averageUserRating = averageUserRating;
	}
	public String getRating() {
		return rating;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public String getUserRatingCount() {
		return userRatingCount;
	}

	public void setUserRatingCount(String userRatingCount) {
		this.userRatingCount = userRatingCount;
	}

	public SupportedOnScreens getSupportedOnScreens() {
		return supportedOnScreens;
	}

	public void setSupportedOnScreens(SupportedOnScreens supportedOnScreens) {
		this.supportedOnScreens = supportedOnScreens;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	/**
	 * Tries shortTitle, then title, then the fixed "[No Title]". Only null triggers a fallback, so
	 * an empty shortTitle is returned as is.
	 */
	public String getDisplayableTitle() {

		String strTitle = getShortTitle();
		if (strTitle == null) {
			strTitle = getTitle();
		}
		if (strTitle == null) {
			strTitle = "[No Title]";
		}
		return strTitle;
	}



	@Override public int describeContents() { return 0; }

	/**
	 * userRatingCount is written before averageUserRating, which is not their declaration order;
	 * the Parcel constructor mirrors this, and the two must change together or values land in the
	 * wrong fields.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(title);
		out.writeString(category);
		out.writeString(pkgName);
		out.writeString(lang);
		out.writeInt(minSDKV);
		out.writeString(price);
		out.writeString(currency);
		// Writes the raw field, not getIconURL, so the "=h256" suffix is never stored in the
		// parcel.
		out.writeString(iconURL);
		out.writeStringList(screenShotURLs);
		out.writeString(contentRating);
		out.writeString(userRatingCount);
		out.writeString(averageUserRating);
		out.writeString(rating);
		out.writeParcelable(supportedOnScreens, 0);
		out.writeString(shortTitle);
		out.writeString(tagline);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; any reordering in one method
	 * must be repeated in the other.
	 */
	private App(Parcel in) {
		id = in.readLong();
		title = in.readString();
		category = in.readString();
		pkgName = in.readString();
		lang = in.readString();
		minSDKV = in.readInt();
		price = in.readString();
		currency = in.readString();
		iconURL = in.readString();
		in.readStringList(screenShotURLs);
		contentRating = in.readString();
		userRatingCount = in.readString();
		averageUserRating = in.readString();
		rating = in.readString();
		// Passes SupportedOnScreens' class loader so readParcelable can find that class and its
		// CREATOR.
		supportedOnScreens = (SupportedOnScreens) in.readParcelable(SupportedOnScreens.class.getClassLoader());
		shortTitle = in.readString();
		tagline = in.readString();
	}

	/**
	 * Android unpacks an App through this static field, which must be named CREATOR.
	 */
	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		@Override
		public App createFromParcel(Parcel in) {
			return new App(in);
		}

		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};
}
