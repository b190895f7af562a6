/*
 * Shows the latest results and the next draws from the data file, each as a row with an 8 dp
 * bottom margin, and opens ChannelsFragment from its button. LoadTask shows the splash and parses
 * every result and draw in the background into its own lists. Only on success, and while the
 * fragment is attached, does it copy them to the fragment and build the rows. Once loaded, the
 * lists are kept, so coming back from the back stack rebuilds the rows without reading again.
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
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fr.obderia.wyniki.AbstractGeneralFragment;
import fr.obderia.wyniki.R;
import fr.obderia.wyniki.helpers.DataHelper;
import fr.obderia.wyniki.objects.GameDraw;
import fr.obderia.wyniki.objects.GameResult;
import fr.obderia.wyniki.views.RowDraw;
import fr.obderia.wyniki.views.RowResult;

// The latest results and the next draws
public class ResultsFragment extends AbstractGeneralFragment {

	private static final String TAG = "ResultsFragment";

	private LinearLayout mLinearLayoutResults;
	private LinearLayout mLinearLayoutDraws;
	/**
	 * Null until a load succeeds. After a failed read it stays null, so the next onActivityCreated
	 * reads the file again.
	 */
	private List<GameResult> mResults;
	private List<GameDraw> mDraws;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_results, container, false);
		mLinearLayoutResults = (LinearLayout) view.findViewById(R.id.linearLayoutResults);
		mLinearLayoutDraws = (LinearLayout) view.findViewById(R.id.linearLayoutDraws);
		view.findViewById(R.id.buttonChannels).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askOpenFragment(new ChannelsFragment());
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mDraws is not tested because it is always set together with mResults.
		if (mResults == null) {
			new LoadTask().execute();
		} else {
			showGames();
		}
	}

	private void showGames() {
		mLinearLayoutResults.removeAllViews();
		for (GameResult result : mResults) {
			RowResult row = new RowResult(getActivity());
			row.setGame(result);
			addRow(mLinearLayoutResults, row);
		}
		mLinearLayoutDraws.removeAllViews();
		for (GameDraw draw : mDraws) {
			RowDraw row = new RowDraw(getActivity());
			row.setGame(draw);
			addRow(mLinearLayoutDraws, row);
		}
	}

	private void addRow(LinearLayout parent, View row) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = mUIHelper.dpToPx(8);
		parent.addView(row, params);
	}

	// Reads the data file, under the splash
	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled in the background and handed over only when the whole file has parsed, so a
		 * partial read never reaches the screen.
		 */
		private List<GameResult> mLoadedResults = new ArrayList<GameResult>();
		private List<GameDraw> mLoadedDraws = new ArrayList<GameDraw>();

		private Context mContext = getActivity().getApplicationContext();

		@Override
		protected void onPreExecute() {
			askShowSplash(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject data = DataHelper.read(mContext);
				JSONArray results = data.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					mLoadedResults.add(new GameResult(results.getJSONObject(i)));
				}
				JSONArray draws = data.getJSONArray("draws");
				for (int i = 0; i < draws.length(); i++) {
					mLoadedDraws.add(new GameDraw(draws.getJSONObject(i)));
				}
				// Both arrays are required: a missing "results" or "draws" key throws, and the
				// whole load fails.
				return true;
			} catch (Exception e) {
				Log.e(TAG, "data file not read", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			// The splash goes away even on failure, leaving both lists empty on screen.
			askShowSplash(false);
			if (loaded && isAdded()) {
				mResults = mLoadedResults;
				mDraws = mLoadedDraws;
				showGames();
			}
		}
	}
}
