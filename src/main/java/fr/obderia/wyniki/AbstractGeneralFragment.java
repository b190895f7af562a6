/*
 * Base fragment that reports its lifecycle and requests to the host activity through
 * GeneralFragmentListener, when the activity implements it. onAttach sets the listener and a
 * UIHelper; onDetach hides the waiter and clears both, so between detach and the next attach every
 * ask call is a no-op.
 */
package fr.obderia.wyniki;

import android.app.Activity;
import android.support.v4.app.Fragment;

import fr.obderia.wyniki.helpers.UIHelper;

public abstract class AbstractGeneralFragment extends Fragment {

	public interface GeneralFragmentListener {
		void onFragmentWork(boolean onWork);
		void onFragmentAttach(AbstractGeneralFragment fragment);
		void onFragmentDetach(AbstractGeneralFragment fragment);
		void askOpenFragment(Fragment fragment);
		void askShowSplash(boolean show);
		void askBack();
	}

	protected GeneralFragmentListener mGeneralFragmentListener;
	protected UIHelper mUIHelper;
	private boolean mOnWork = false;

	public boolean isOnWork() {
		return mOnWork;
	}

	// For locking screen rotation
	public boolean lockRotation() {
		return true;
	}

	// for locking onBackPressed
	public boolean isAuthorizeBack() {
		return true;
	}

    // tells the listener whether the fragment is on work
    protected void setOnWork(boolean onWork) {
        // The flag is stored even with no listener attached, so isOnWork stays accurate while
        // detached.
        mOnWork = onWork;
        if (mGeneralFragmentListener != null) {
            mGeneralFragmentListener.onFragmentWork(onWork);
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof GeneralFragmentListener) {
			mGeneralFragmentListener = (GeneralFragmentListener) activity;
			// The host is told before mUIHelper is created, so its callback must not rely on this
			// fragment's UIHelper.
			mGeneralFragmentListener.onFragmentAttach(this);
		} else {
			mGeneralFragmentListener = null;
		}

        mUIHelper = new UIHelper(activity);
    }

	@Override
	public void onDetach() {
		super.onDetach();

        if (mUIHelper != null) {
            // Hides any waiter the fragment left visible before the helper is dropped.
            mUIHelper.hideWaiter();
        }
        
        if (mGeneralFragmentListener != null) {
            mGeneralFragmentListener.onFragmentDetach(this);
        }
        
        mGeneralFragmentListener = null;
        mUIHelper = null;
    }

	protected void askOpenFragment(Fragment fragment) {
		if (mGeneralFragmentListener != null) {
			mGeneralFragmentListener.askOpenFragment(fragment);
		}
	}

	protected void askBack() {
		if (mGeneralFragmentListener != null) {
			mGeneralFragmentListener.askBack();
		}
	}
	
	protected void askShowSplash(boolean show) {
		if (mGeneralFragmentListener != null) {
			mGeneralFragmentListener.askShowSplash(show);
		}
	}
}
