/*
 * Holds one event record: a string id, an integer event code, a timestamp and a target app id,
 * fixed at construction since no setters exist.
 */
package com.norvinex.appbooster.jar.tools;

/**
 * This class is an abstraction of an event.
 *
 */
final class af_Event {

	private String mId;
	private int mEvent;
	private long mTimestamp;
	private String mTargetAppId;
	
	/**
	 * Stores each argument as given, with no null or range checks.
	 */
	public af_Event(String pId, int pEvent, long pTimestamp, String pTargetAppId) {
		mId = pId;
		mEvent = pEvent;
		mTimestamp = pTimestamp;
		mTargetAppId = pTargetAppId;
	}
	
	public String getId() {
		return mId;
	}
	
	public int getEvent() {
		return mEvent;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public String getTargetAppId() {
		return mTargetAppId;
	}
}
