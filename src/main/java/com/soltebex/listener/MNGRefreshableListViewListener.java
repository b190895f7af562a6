package com.soltebex.listener;

/**
 * Receives the refresh trigger of a refreshable list view.
 */
public interface MNGRefreshableListViewListener {
	
	/**
	 * Callback executed every time the "refresh" trigger is called.
	 */
	public void onRefresh();
}
