/*
 * Hosts one fragment at a time in fragmentContainer, starting with ResultsFragment, with a banner
 * AdView below it. The fragments call back through GeneralFragmentListener to open a fragment,
 * which is pushed on the back stack, to go back, or to show the splash or the waiter. Each
 * back-stack change and each attach recomputes the orientation lock from the fragment now shown.
 * Back is ignored while that fragment refuses it.
 */
package fr.obderia.wyniki;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import fr.obderia.wyniki.fragments.ResultsFragment;
import fr.obderia.wyniki.helpers.UIHelper;
import fr.obderia.wyniki.views.AdView;

public class MainActivity extends FragmentActivity implements AbstractGeneralFragment.GeneralFragmentListener, FragmentManager.OnBackStackChangedListener {

	private UIHelper mUIHelper;
	private View mSplash;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mUIHelper = new UIHelper(this);
		mSplash = findViewById(R.id.splash);
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.setPlacementId(getString(R.string.banner_placement_id));

		getSupportFragmentManager().addOnBackStackChangedListener(this);
		// Only on first creation: after a recreation the fragment manager restores the fragments
		// itself, and adding here would stack a second ResultsFragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new ResultsFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onPause() {
		// The banner is paused before the activity's own pause, the reverse of the order in
		// onResume.
		mAdView.pause();
		super.onPause();
	}

	private AbstractGeneralFragment getCurrentFragment() {
		return (AbstractGeneralFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private void lockRotation(AbstractGeneralFragment fragment) {
		// Portrait only while the shown fragment asks for it; with no fragment the orientation is
		// left free.
		setRequestedOrientation(fragment != null && fragment.lockRotation()
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onBackPressed() {
		AbstractGeneralFragment fragment = getCurrentFragment();
		if (fragment == null || fragment.isAuthorizeBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onBackStackChanged() {
		lockRotation(getCurrentFragment());
	}

	/// MARK: - GeneralFragmentListener

	@Override
	public void onFragmentWork(boolean onWork) {
		if (onWork) {
			mUIHelper.showWaiter();
		} else {
			mUIHelper.hideWaiter();
		}
	}

	@Override
	public void onFragmentAttach(AbstractGeneralFragment fragment) {
		lockRotation(fragment);
	}

	@Override
	public void onFragmentDetach(AbstractGeneralFragment fragment) {
		// Hides the waiter the leaving fragment had started, so it does not stay on screen after
		// the fragment is gone.
		if (fragment.isOnWork()) {
			mUIHelper.hideWaiter();
		}
	}

	@Override
	public void askOpenFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void askShowSplash(boolean show) {
		mSplash.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void askBack() {
		getSupportFragmentManager().popBackStack();
	}
}
