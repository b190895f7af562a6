package com.soltebex.util;

import java.util.HashMap;

import com.soltebex.global.MNGConstants;

/**
 * Keeps capping state per placement id, in memory only. Each instance owns its own map, and no
 * locking is done here.
 */
public class MNGCappingManager {

	private class Capping {
		
		// The maximum capping allowed => -1 initially
		private int mMaxCapping = -1;
		
		// The current capping index => 1 initially
		private int mCurrentCappingIndex = 1;
		
		/**
		 * A new entry always starts with a current index of 1.
		 */
		public Capping(int capping){
			mMaxCapping = capping;
		}
		
		public int getMaxCapping() {
			return mMaxCapping;
		}
		public void setMaxCapping(int capping) {
			mMaxCapping = capping;
		}

		public int getCurrentCappingIndex() {
			return mCurrentCappingIndex;
		}
		
		public void setCurrentCappingIndex(int currentCappingIndex) {
			this.mCurrentCappingIndex = currentCappingIndex;
		}			
	}
	
	
	private HashMap<String, Capping>  mMNGCappingMap;
	
	/**
	 * Creates the map lazily on first use, so methods must go through this rather than the field.
	 */
	private HashMap<String, Capping> getInstance(){
		if(mMNGCappingMap == null){
			mMNGCappingMap = new HashMap<String, Capping>();
		}
		return mMNGCappingMap;
	}
	
	/**
	 * Gets the capping value from the cache of the CappingManager. 
	 * CAPPING_NOT_SET is returned if not exists.
	 * @param placmentId the placmentId
	 * @return The maximum capping allowed for a placement, or CAPPING_NOT_SET.
	 */
	public int getMaxCapping(String placmentId){
		Capping mngCapping = getInstance().get(placmentId);
		if(mngCapping != null){
			return mngCapping.getMaxCapping();
		}else{
			// capping not set
			return MNGConstants.CAPPING_NOT_SET;
		}
	}
	
	/**
	 * Gets the current index capping to apply.
	 * if not exist, the default capping init (CAPPING_INIT) is returned
	 * @param placmentId placment id corresponding.
	 * @return The current capping index to apply.
	 */
	public int getCurrentCappingIndex(String placmentId){
		Capping mngCapping = getInstance().get(placmentId);
		if(mngCapping != null){
			return mngCapping.getCurrentCappingIndex();
		}else{
			return MNGConstants.CAPPING_INIT;
		}
	}
	
	/**
	 * Decrease the current capping index if it exists
	 * @param placmentId placment id corresponding.
	 */
	public void decreaseCurrentCappingIndex(String placmentId){
		// Placements without an entry are ignored. There is no lower bound, so the index can reach
		// zero or go negative.
		Capping mngCapping = getInstance().get(placmentId);
		if(mngCapping != null){
			mngCapping.setCurrentCappingIndex(mngCapping.getCurrentCappingIndex() - 1);
		}
	}
	
	/**
	 * Updates the current capping index if the capping is set.
	 * @param placmentId placment id corresponding.
	 */
	public void setCurrentCappingIndex(String placmentId , int currentCapping){
		// Has no effect until setMaxCapping has created an entry for the placement.
		Capping mngCapping = getInstance().get(placmentId);
		if(mngCapping != null){
			mngCapping.setCurrentCappingIndex(currentCapping);
		}
	}
	
	/**
	 * Sets and associates a capping to a placement. 
	 * If there was already a capping associated with the given placement,
	 * its max capping is replaced. Otherwise, it creates a new entry.
	 * @param placmentId The placment id
	 * @param maxCapping The max capping
	 */
	
	public void setMaxCapping (String placmentId , int maxCapping){
		Capping mngCapping = getInstance().get(placmentId);
		if(mngCapping != null){
			mngCapping.setMaxCapping(maxCapping);
		}else{	
			mngCapping = new Capping(maxCapping);
			// The field is safe to use directly here because getInstance above has already created
			// the map.
			mMNGCappingMap.put(placmentId, mngCapping);
		}
	}

}
