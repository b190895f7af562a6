/*
 * Holds what is known of the user (age, gender, location and keyword), each with a getter and
 * setter. Age starts at MNGConstants.VARIABLE_NOT_SET and gender at MNGGenderUnknown, while
 * location and keyword stay null until set.
 */
package com.soltebex.util;

import android.location.Location;

import com.soltebex.global.MNGConstants;

/**
 * What is known of the user, handed on to the ad servers' requests.
 */
public class MNGPreference {

	/** The user's gender. */
	public enum MNGGender {
		MNGGenderUnknown,
		MNGGenderMale,
		MNGGenderFemale
	}

	private int mAge = MNGConstants.VARIABLE_NOT_SET;
	private MNGGender mGender = MNGGender.MNGGenderUnknown;
	private Location mLocation;
	private String mKeyword;

	public int getAge() {
		return mAge;
	}

	/**
	 * No range check: any int, negatives included, is kept as given.
	 */
	public void setAge(int age) {
		mAge = age;
	}

	public MNGGender getGender() {
		return mGender;
	}

	public void setGender(MNGGender gender) {
		mGender = gender;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	public String getKeyword() {
		return mKeyword;
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}
}
