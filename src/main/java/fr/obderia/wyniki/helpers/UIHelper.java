/*
 * Converts dp to pixels by the display density, and keeps at most one modal waiter dialog, which
 * showWaiter opens and hideWaiter dismisses and forgets.
 */
package fr.obderia.wyniki.helpers;

import android.app.ProgressDialog;
import android.content.Context;

import fr.obderia.wyniki.R;

public class UIHelper {

	private Context mContext;
	private ProgressDialog mWaiter;

	public UIHelper(Context context) {
		mContext = context;
	}

	public int dpToPx(int dp) {
		float density = mContext.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
		return Math.round(dp * density);
	}

	// Shows a modal waiter over the screen
	public void showWaiter() {
		if (mWaiter == null) {
			mWaiter = ProgressDialog.show(mContext, null, mContext.getString(R.string.waiter), true);
		}
	}

	public void hideWaiter() {
		if (mWaiter != null) {
			mWaiter.dismiss();
			mWaiter = null;
		}
	}
}
