/*
 * Lists the notification channels read from the data file, one RowChannel per channel. On first
 * creation it starts LoadTask, which turns the waiter on and builds the Channel objects off the
 * main thread. Back on the main thread, LoadTask stores the channels and shows them. When
 * mChannels is already kept, as after coming back from the back stack, the rows are rebuilt
 * without reading the file again.
 */
package fr.obderia.wyniki.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import fr.obderia.wyniki.AbstractGeneralFragment;
import fr.obderia.wyniki.R;
import fr.obderia.wyniki.helpers.DataHelper;
import fr.obderia.wyniki.objects.Channel;
import fr.obderia.wyniki.views.RowChannel;

// The notification channels, each one a Parse push channel to subscribe to
public class ChannelsFragment extends AbstractGeneralFragment {

	private static final String TAG = "ChannelsFragment";

	private LinearLayout mLinearLayoutChannels;
	/**
	 * Null until the first load ends. A failed read leaves it empty rather than null, so no new
	 * read is tried.
	 */
	private List<Channel> mChannels;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channels, container, false);
		mLinearLayoutChannels = (LinearLayout) view.findViewById(R.id.linearLayoutChannels);
		view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askBack();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mChannels == null) {
			new LoadTask().execute();
		} else {
			showChannels();
		}
	}

	// No leaving while the channels are read
	@Override
	public boolean isAuthorizeBack() {
		return !isOnWork();
	}

	private void showChannels() {
		mLinearLayoutChannels.removeAllViews();
		for (Channel channel : mChannels) {
			RowChannel row = new RowChannel(getActivity());
			row.setChannel(channel);
			mLinearLayoutChannels.addView(row);
		}
	}

	// Reads the channels and the installation's subscriptions, under the waiter
	private class LoadTask extends AsyncTask<Void, Void, List<Channel>> {

		/**
		 * The application context is taken when the task is built, while getActivity() still
		 * returns the activity.
		 */
		private Context mContext = getActivity().getApplicationContext();

		@Override
		protected void onPreExecute() {
			setOnWork(true);
		}

		@Override
		protected List<Channel> doInBackground(Void... params) {
			List<Channel> channels = new ArrayList<Channel>();
			try {
				JSONArray array = DataHelper.read(mContext).getJSONArray("channels");
				for (int i = 0; i < array.length(); i++) {
					// A bad entry stops the loop, but the channels built before it are still
					// returned.
					channels.add(new Channel(array.getJSONObject(i)));
				}
			} catch (Exception e) {
				Log.e(TAG, "channels not read", e);
			}
			return channels;
		}

		@Override
		protected void onPostExecute(List<Channel> channels) {
			setOnWork(false);
			// The waiter is turned off in every case, but the rows are built only when the
			// fragment is still attached.
			if (isAdded()) {
				mChannels = channels;
				showChannels();
			}
		}
	}
}
