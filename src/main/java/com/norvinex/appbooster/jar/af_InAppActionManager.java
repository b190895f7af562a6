/*
 * Keeps a registry from action names to an app object and the name of one of its public methods
 * taking a single String, and calls that method by reflection when the action is launched. put
 * ignores null or empty arguments; launchInAppAction looks up the name, invokes the method with
 * the parameters, then closes the notifications wall if one exists. Reflection failures are logged
 * and swallowed, and in that case the wall stays open.
 */
package com.norvinex.appbooster.jar;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class used to map in-app actions
 */
final class af_InAppActionManager {

	/**
	 * Private class for handling the user real object, and method
	 */
	private final class InAppObject {

		Object mTheObject;
		String mMethodName;

		InAppObject(Object obj, String method) {
			this.mTheObject = obj;
			this.mMethodName = method;
		}

	}

	private static final String TAG = "af_InAppActionManager";
	/**
	 * A concurrent map lets actions be registered and launched from different threads; registering
	 * a name again replaces its earlier target.
	 */
	private Map<String, InAppObject> mInAppActions;

	af_InAppActionManager() {
		this.mInAppActions = new ConcurrentHashMap<String, InAppObject>();
	}

	void put(String actionName, Object theObject, String methodName) {
		if (actionName != null && theObject != null && methodName != null && actionName.length() > 0
				&& methodName.length() > 0) {
			this.mInAppActions.put(actionName, new InAppObject(theObject, methodName));
		}
	}

	// Invokes the method registered for this name, then closes the notification wall
	void launchInAppAction(String actionName, String params) {

		if (actionName != null && actionName.length() > 0) {
			final InAppObject inAppObj = this.mInAppActions.get(actionName);

			if (inAppObj != null) {
				try {
					// getMethod finds only public methods, inherited ones included, whose single
					// parameter is exactly String; any other signature raises
					// NoSuchMethodException. A null params value is passed as an empty string.
					inAppObj.mTheObject.getClass()
							.getMethod(inAppObj.mMethodName, String.class)
							.invoke(inAppObj.mTheObject, params == null ? "" : params);

					// The wall is closed only after the invocation returns normally; an exception
					// thrown by the app's method arrives as an InvocationTargetException and skips
					// this step.
					final af_NotificationsWall notifWall = af_NotificationsManager.getInstance()
							.getNotificationWall();

					if (notifWall != null) {
						notifWall.close(false);
					}
				} catch (IllegalArgumentException e) {
					af_Log.e(TAG, "Error: ", e);
				} catch (SecurityException e) {
					af_Log.e(TAG, "Error: ", e);
				} catch (IllegalAccessException e) {
					af_Log.e(TAG, "Error: ", e);
				} catch (InvocationTargetException e) {
					af_Log.e(TAG, "Error: ", e);
				} catch (NoSuchMethodException e) {
					af_Log.e(TAG, "Error: ", e);
				}
			}
		}
	}
}
