/*
 * Wraps one channel entry of the data file and keeps whether the current Parse installation is
 * subscribed to it. register and unregister set mOnRequest and send the change in the background.
 * RequestCallback then clears mOnRequest and updates mRegistered only on success. On failure it
 * reverts the installation's channels. In both cases it tells every listener the outcome.
 */
package fr.obderia.wyniki.objects;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// A Parse push channel the installation can subscribe to
public class Channel {

	public interface ChannelParseRequestListener {
		void onParseRequestSuccess();
		void onParseRequestFail(ParseException exc);
	}

	private String mName;
	private String mTitle;
	private int mLogo;
	private boolean mRegistered;
	private boolean mOnRequest = false;
	/**
	 * addListener skips a listener already present, so each one is told once per request.
	 */
	private List<ChannelParseRequestListener> mListeners = new ArrayList<ChannelParseRequestListener>();

	public Channel(JSONObject json) throws JSONException {
		mName = json.getString("channel");
		mTitle = json.getString("title");
		// The logo is resolved from the game name once; an unknown game gets the joker logo.
		mLogo = Game.getLogo(json.getString("game"));

		// Channels the installation is already subscribed to
		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		// Read once at construction; afterwards it changes only through RequestCallback.
		mRegistered = channels != null && channels.contains(mName);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getLogo() {
		return mLogo;
	}

	public boolean isOnRequest() {
		return mOnRequest;
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	public void register() {
		mOnRequest = true;
		ParsePush.subscribeInBackground(mName, new RequestCallback(true));
	}

	public void unregister() {
		mOnRequest = true;
		ParsePush.unsubscribeInBackground(mName, new RequestCallback(false));
	}

	public void addListener(ChannelParseRequestListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ChannelParseRequestListener listener) {
		mListeners.remove(listener);
	}

	// Called by Parse on the main thread once the installation is saved
	private class RequestCallback implements SaveCallback {
		private boolean mRegister;

		RequestCallback(boolean register) {
			mRegister = register;
		}

		@Override
		public void done(ParseException e) {
			mOnRequest = false;
			if (e == null) {
				// mRegister records which request this callback ends, so success sets the state
				// that request asked for.
				mRegistered = mRegister;
			} else {
				// Drop the refused change: the installation's channels are again the server's
				ParseInstallation.getCurrentInstallation().revert("channels");
			}
			for (ChannelParseRequestListener listener : mListeners) {
				if (e == null) {
					listener.onParseRequestSuccess();
				} else {
					listener.onParseRequestFail(e);
				}
			}
		}
	}
}
