package com.norvinex.appbooster.jar.tools;

import android.graphics.Color;

import com.norvinex.appbooster.jar.af_CustomFilterManager;

import java.util.List;

import org.json.JSONObject;

/**
 * A notification of the notification wall, as the notifications webservice
 * sends it: the JSON keys are the field names ("filters" is read by
 * af_CustomFilterManager, "bgcolor" is a colour string such as "#FFEEDD").
 */
public class af_Notification {

	public String id;
	public int type;
	public String title;
	public String content;
	public String iconurl;
	public String smalliconurl;
	public Integer bgcolor;
	public boolean sponsored;
	/** the notification opens this URL */
	public String url;
	public boolean goOut;
	/** name and parameters of the in-app action it runs */
	public String action;
	public String params;
	/** set once the user opened it */
	public boolean read;
	public List<af_CustomFilterManager.CustomFilterObject> filters;

	public af_Notification(JSONObject pJson) {
		id = pJson.optString("id");
		type = pJson.optInt("type");
		title = optString(pJson, "title");
		content = optString(pJson, "content");
		iconurl = optString(pJson, "iconurl");
		smalliconurl = optString(pJson, "smalliconurl");
		String color = optString(pJson, "bgcolor");
		bgcolor = color != null ? Color.parseColor(color) : null;
		sponsored = pJson.optBoolean("sponsored");
		url = optString(pJson, "url");
		goOut = url != null;
		action = optString(pJson, "action");
		params = optString(pJson, "params");
		filters = af_CustomFilterManager.getInstance().getFiltersFromJSON(pJson);
	}

	private static String optString(JSONObject pJson, String pKey) {
		return pJson.isNull(pKey) ? null : pJson.optString(pKey);
	}

	/**
	 * Take the server's newer values of the same notification; what the user
	 * did with it (read) stays.
	 * @param pNotification the newer copy.
	 */
	public void merge(af_Notification pNotification) {
		title = pNotification.title;
		content = pNotification.content;
		iconurl = pNotification.iconurl;
		smalliconurl = pNotification.smalliconurl;
		bgcolor = pNotification.bgcolor;
		sponsored = pNotification.sponsored;
		url = pNotification.url;
		goOut = pNotification.goOut;
		action = pNotification.action;
		params = pNotification.params;
		filters = pNotification.filters;
	}
}
