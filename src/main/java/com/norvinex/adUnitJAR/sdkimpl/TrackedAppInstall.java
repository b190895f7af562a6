/*
 * A serializable, immutable pair of an app id and its package name. Both are set once in the
 * constructor and are only read after that.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;

public class TrackedAppInstall implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long 	m_appId;
	private String 	m_appPackageName;
	
	public TrackedAppInstall( long appId, String appPackageName ) {
		m_appId = appId;
		m_appPackageName = appPackageName;
	}
	
	public long getAppId() {
		return m_appId;
	}
	
	public String getAppPackageName() {
		return m_appPackageName;
	}
}
