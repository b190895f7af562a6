package com.norvinex.appbooster.jar.tools;

import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The af_ArrayList class is an extension of an HashMap and offers easier 
 * operations on af_List objects.
 *
 */
public class af_ArrayList extends HashMap<Integer, af_List> {
    
    
    /**
     * Filter TAG
     */
	private static final String TAG = "af_ArrayList";
	
	/**
	 * This serialization runtime version number is used during deserialization to verify
	 * that the sender and receiver of a serialized object have loaded classes for that
     * object that are compatible with respect to serialization.
     */
	private static final long serialVersionUID = 1398052391851869897L;

	/**
	 * Constructor
	 * @param pList the af_List to use to initialize the map.
	 */
    public af_ArrayList(af_List pList) {
	// Constructing from pList runs the same merge as addAll, so a list holding one id twice under
	// one type yields a single merged entry.
	addAll(pList);
    }

    /**
     * Add another af_List's values to this class's map.
     * @param pList the af_List to add to this map.
     */
    public void addAll(af_List pList) {
	//local variables
		af_Notification notification;
		boolean notificationFound;
		
		//flag for logging
		boolean loggingEnabled = af_NotificationsManager.isLoggingEnabled();
		
		// Each incoming notification is matched by id only within the list for its own type. A
		// match is merged into the stored entry; otherwise the notification is appended. Equal ids
		// under different types stay separate.
		for (Iterator<af_Notification> it = pList.iterator(); it.hasNext();) {
			notificationFound = false;
			
		    //init notification
		    notification = it.next();
		    
		    //loop through all stored notifications and compare to find
		    //same one (base init on ID)
		    if (get(notification.type)!=null) {
			    for (Iterator<af_Notification> y = get(notification.type).iterator(); y.hasNext();) {
					af_Notification refNotification = y.next();
					if (refNotification.id.equals(notification.id)) {
					    //if found, merge and leave
					    notificationFound = true;
					    if (loggingEnabled)
						af_Log.i(TAG,"Notification #" + notification.id + "<" + notification.type + "> was found, merging");
						refNotification.merge(notification);
					    break;
					}				    
			    }
		    }
		    //if not found add to our array
		    if (!notificationFound) {
				if (loggingEnabled)
					af_Log.i(TAG,"Notification #" + notification.id + "<" + notification.type + "> was not found, adding");
				
		    	//init map
				if (get(notification.type)==null) {
				    if (loggingEnabled)
						af_Log.i(TAG,"<" + notification.type + "> building new type");
						// The list for a type is created on first use, so get(type) never returns
						// an empty list for an unseen type, only null.
						put(notification.type, new af_List());
				}
				get(notification.type).add(notification);
		    }
		}
    }
    
    /**
     * This is the live key set, so removing a type from it also removes that type's list from the
     * map.
     */
    public Set<Integer> getTypes() {
    	return this.keySet();
    }
}
