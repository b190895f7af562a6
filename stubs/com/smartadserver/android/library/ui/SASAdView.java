/* Stand-in for the SmartAdServer SDK (com.smartadserver.android.library): only what MNGSASAdapter calls; loads go through standin.AdStandIn. */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

import standin.AdStandIn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Records the load parameters in AdStandIn and answers the handler once, from the fill, the
 * failure or a main-thread timeout, whichever runs first. State listeners hear only what
 * subclasses pass to changeState.
 */
public abstract class SASAdView extends View {

	public interface AdResponseHandler {

		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception exception);
	}

	public interface OnStateChangeListener {

		void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	public static class StateChangeEvent {

		public static final int VIEW_EXPANDED = 0;
		public static final int VIEW_HIDDEN = 2;

		private final int type;

		StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	private Location location;
	private int refreshInterval;
	private boolean answered;
	private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<OnStateChangeListener>();

	public SASAdView(Context context) {
		super(context);
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
		stateChangeListeners.add(listener);
	}

	/** Answers the handler, or fails it once the timeout (ms) has passed without answer. */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler, int timeout) {
		Map<String, Object> load = new LinkedHashMap<String, Object>();
		load.put("siteId", siteId);
		load.put("pageId", pageId);
		load.put("formatId", formatId);
		load.put("target", target);
		load.put("location", location);
		load.put("refreshInterval", refreshInterval);
		load.put("timeout", timeout);
		AdStandIn.load(AdStandIn.SAS, load, new Runnable() {
			public void run() {
				if (!answered) {
					answered = true;
					handler.adLoadingCompleted(new SASAdElement());
					onLoaded();
				}
			}
		}, new Runnable() {
			public void run() {
				if (!answered) {
					answered = true;
					handler.adLoadingFailed(new Exception("No ad"));
				}
			}
		});
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (!answered) {
					answered = true;
					handler.adLoadingFailed(new TimeoutException());
				}
			}
		}, timeout);
	}

	protected void onLoaded() {
	}

	protected void changeState(int type) {
		for (OnStateChangeListener listener : new ArrayList<OnStateChangeListener>(stateChangeListeners)) {
			listener.onStateChanged(new StateChangeEvent(type));
		}
	}

	/**
	 * Here this only marks the load as answered and drops the listeners, so a pending answer is
	 * ignored.
	 */
	public void onDestroy() {
		answered = true;
		stateChangeListeners.clear();
	}
}
