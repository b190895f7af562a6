package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norvinex.appbooster.jar.tools.af_ArrayList;
import com.norvinex.appbooster.jar.tools.af_DeviceConfiguration;
import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_List;
import com.norvinex.appbooster.jar.tools.af_Network;
import com.norvinex.appbooster.jar.tools.af_Notification;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton of the engagement features: sends the device configuration when
 * it changed, fetches the notifications on resume (kept through the custom
 * filters and merged with the known ones) and lists them in the notification
 * wall, whose rows may run in-app actions.
 */
public final class af_NotificationsManager {

	private static final String TAG = "af_NotificationsManager";

	private static final String PREFS_KEY_DEVICE_ID = "af_device_id";

	private static final af_NotificationsManager sThis = new af_NotificationsManager();

	private Context mContext;
	private String mSdkToken;
	private boolean mSdkOK = false;
	private String mDeviceId;
	private boolean mIsAdvertiserID = false;
	private ExecutorService mFetcher;
	private af_ArrayList mNotifications;
	private af_NotificationsWall mWall;
	private final af_InAppActionManager mInAppActions = new af_InAppActionManager();

	private af_NotificationsManager() {
	}

	public static af_NotificationsManager getInstance() {
		return sThis;
	}

	/**
	 * Start the engagement features; the device configuration is sent if it changed.
	 * @param c the context to use.
	 * @param pSdkToken the application's SDK token.
	 * @param pEnabled true if the engagement features are enabled.
	 */
	public static void init(Context c, String pSdkToken, boolean pEnabled) {
		synchronized (sThis) {
			sThis.mContext = c.getApplicationContext();
			sThis.mSdkToken = pSdkToken;
			sThis.mSdkOK = pEnabled && pSdkToken != null && pSdkToken.length() > 0;
			sThis.mNotifications = null;
		}
		if (sThis.mSdkOK) {
			af_ImageLoader.initialize(sThis.mContext);
			sendDeviceDataOnInstall(c, pSdkToken);
		}
	}

	public static boolean sdkOK() {
		return sThis.mSdkOK;
	}

	public static boolean isLoggingEnabled() {
		return af_Log.m_logDebugMessages;
	}

	/**
	 * @return true if the device id sent is the advertising id.
	 */
	public static boolean getIsAdvertiserID() {
		return sThis.mIsAdvertiserID;
	}

	/**
	 * Send the device configuration to the webservice, if it changed since it was last sent.
	 * @param c the context to use.
	 * @param pSdkToken the application's SDK token.
	 */
	public static void sendDeviceDataOnInstall(Context c, final String pSdkToken) {
		final Context context = c.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// the device id decides the configuration's advertiser id flag
				String deviceId = sThis.getDeviceId(context);
				String config = af_DeviceConfiguration.getDeviceConfigIfChanged(context);
				if (config != null) {
					List<NameValuePair> values = new ArrayList<NameValuePair>();
					values.add(new BasicNameValuePair("json", af_DeviceConfiguration.createDevicePayloadJSon(context, deviceId, pSdkToken)));
					if (af_Network.postRequest(af_Config.APPBOOSTER_GENERIC_URL, values) != null) {
						af_DeviceConfiguration.saveConfig(context, config);
					}
				}
			}
		}).start();
	}

	/**
	 * The application is in front: fetch the notifications.
	 * @param c the context to use.
	 */
	public static synchronized void resume(Context c) {
		if (!sThis.mSdkOK) {
			return;
		}
		if (sThis.mFetcher == null) {
			sThis.mFetcher = Executors.newSingleThreadExecutor();
		}
		sThis.mFetcher.execute(new Runnable() {
			@Override
			public void run() {
				sThis.fetchNotifications();
			}
		});
	}

	/**
	 * The application left the front: stop fetching.
	 */
	public static synchronized void pause() {
		if (sThis.mFetcher != null) {
			sThis.mFetcher.shutdownNow();
			sThis.mFetcher = null;
		}
	}

	/**
	 * Show the notification wall over the given activity.
	 * @param pActivity the activity to show it on.
	 * @return the wall.
	 */
	public static af_NotificationsWall showNotificationWall(Activity pActivity) {
		af_NotificationsWall wall = new af_NotificationsWall(pActivity);
		wall.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (sThis.mWall == dialog) {
					sThis.mWall = null;
				}
			}
		});
		sThis.mWall = wall;
		wall.show();
		return wall;
	}

	/**
	 * Register an in-app action: a wall notification with this action name
	 * calls the public method pMethodName(String params) of pObject.
	 */
	public static void registerInAppAction(String pActionName, Object pObject, String pMethodName) {
		sThis.mInAppActions.put(pActionName, pObject, pMethodName);
	}

	/**
	 * Set a value the notifications' filters are checked against.
	 */
	public static void setCustomFilter(String pKey, String pValue) {
		af_CustomFilterManager.getInstance().put(pKey, pValue);
	}

	public static void setCustomFilter(String pKey, long pValue) {
		af_CustomFilterManager.getInstance().put(pKey, pValue);
	}

	public static void setCustomFilter(String pKey, List<String> pValues) {
		af_CustomFilterManager.getInstance().put(pKey, pValues);
	}

	public af_NotificationsWall getNotificationWall() {
		return mWall;
	}

	List<af_Notification> getNotifications() {
		List<af_Notification> notifications = new ArrayList<af_Notification>();
		if (mNotifications != null) {
			for (af_List list : mNotifications.values()) {
				notifications.addAll(list);
			}
		}
		return notifications;
	}

	void launchInAppAction(String pActionName, String pParams) {
		mInAppActions.launchInAppAction(pActionName, pParams);
	}

	String replaceUrlTags(af_Notification pNotification) {
		return pNotification.url.replace(af_Config.URL_CUSTOM_TAG_DID, mDeviceId)
				.replace(af_Config.URL_CUSTOM_TAG_TOKEN, mSdkToken)
				.replace(af_Config.URL_CUSTOM_TAG_NID, pNotification.id)
				.replace(af_Config.URL_CUSTOM_TAG_TYPE, "" + pNotification.type);
	}

	/**
	 * The advertising id if the device has one, else an id kept in the preferences.
	 */
	private synchronized String getDeviceId(Context c) {
		if (mDeviceId == null) {
			try {
				mDeviceId = af_AdvertisingIdClient.getAdvertisingIdInfo(c).getId();
				mIsAdvertiserID = mDeviceId != null;
			} catch (Exception e) {
				af_Log.v(TAG, "no advertising id: " + e);
			}
			if (mDeviceId == null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
				mDeviceId = prefs.getString(PREFS_KEY_DEVICE_ID, null);
				if (mDeviceId == null) {
					mDeviceId = UUID.randomUUID().toString();
					prefs.edit().putString(PREFS_KEY_DEVICE_ID, mDeviceId).commit();
				}
			}
		}
		return mDeviceId;
	}

	/**
	 * GET the notifications: {"notifications":[{...}, ...]}. Those of unknown
	 * types or whose filters don't match are left out, the others are merged
	 * on the main thread into the known ones.
	 */
	private void fetchNotifications() {
		String response;
		try {
			response = af_Network.getRequest(af_Config.APPBOOSTER_NOTIFICATIONS_URL
					+ "?t=" + URLEncoder.encode(mSdkToken, af_Config.DEFAULT_ENCODING)
					+ "&did=" + URLEncoder.encode(getDeviceId(mContext), af_Config.DEFAULT_ENCODING));
		} catch (UnsupportedEncodingException e) {
			response = null;
		}
		if (response == null) {
			return;
		}
		final af_List fetched = new af_List();
		try {
			JSONArray array = new JSONObject(response).getJSONArray("notifications");
			for (int i = 0, n = array.length(); i < n; i++) {
				af_Notification notif = new af_Notification(array.getJSONObject(i));
				if (notif.type <= af_Config.LAST_KNOWN_TYPE
						&& af_CustomFilterManager.getInstance().displayNotification(notif)) {
					fetched.add(notif);
				}
			}
		} catch (JSONException e) {
			af_Log.e(TAG, "Error: ", e);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mNotifications == null) {
					mNotifications = new af_ArrayList(fetched);
				} else {
					mNotifications.addAll(fetched);
				}
				if (mWall != null) {
					mWall.refresh();
				}
			}
		});
	}
}
