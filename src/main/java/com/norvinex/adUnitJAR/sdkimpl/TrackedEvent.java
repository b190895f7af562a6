/*
 * Serializable record of an event type, its creation time and a copy of its string parameters.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TrackedEvent implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int 					m_eventType;
	private long 					m_timestamp;		// seconds
	private HashMap<String, String> m_parameters;
	
	public TrackedEvent( int nEventType, Map<String, String> parameters ) {
		m_eventType = nEventType;
		// Truncated to whole seconds: 12,999 ms gives 12.
		m_timestamp = System.currentTimeMillis() / 1000;
		// Copied, so later changes to the caller's map do not reach the event; a null map throws
		// NullPointerException.
		m_parameters = new HashMap<String, String>( parameters );
	}
	
	public int getEventType() {
		return m_eventType;
	}
	
	public long getTimestamp() {
		return m_timestamp;
	}
	
	public Map<String, String> getParameters() {
		return m_parameters;
	}
}
