package fr.obderia.wyniki.API;

import android.content.Context;
import android.util.Log;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

	private static final String TAG = "Analytics";

	// Sends the event to Parse: the category is the event, the action its dimension
	public static void trackEvent(Context context, String category, String action) {
		Log.d(TAG, category + " : " + action);
		Map<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("action", action);
		ParseAnalytics.trackEventInBackground(category, dimensions);
	}
}
