/*
 * A FrameLayout that holds one banner from a SolteBexFactory for the current placement id, shows a
 * small spinner while loading, and hides itself when there is no placement or all retries have
 * failed. setPlacementId and the window attach and detach hooks all go through refreshAd, which
 * releases the old factory and builds a new one. A banner is requested only while attached and
 * after onMeasure has stored a nonzero dp size. loadAd asks the factory for a banner and, if the
 * factory is busy or refuses, posts itself again one second later. The listener callbacks
 * bannerDidLoad and bannerDidFail end each request, and failures are retried up to MAX_RETRY
 * times.
 */
package fr.obderia.wyniki.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.util.MNGFrame;

public class AdView extends FrameLayout implements MNGBannerListener, View.OnLayoutChangeListener {

	protected static final String TAG = "AdView";
	/**
	 * Counts failed callbacks, not busy refusals: mCurrentRetry goes 0→1→2→3 over three failures,
	 * and a fourth failure sees 3 < 3 as false and hides the view.
	 */
	private static final int MAX_RETRY = 3;

	/**
	 * Fallback ad size in dp, used as is when the parent leaves the size open and as an upper
	 * bound when the parent gives an AT_MOST limit.
	 */
	private int mMinWidthDp = 320;
	private int mMinHeightDp = 50;
	/**
	 * Written by onMeasure and still zero before the first measure pass, which makes loadAd skip
	 * the request.
	 */
	private int mWidthDp = 0;
	private int mHeightDp = 0;

	private SolteBexFactory	mSolteBexFactory;
	/**
	 * True from an accepted createBanner call until a listener callback arrives, so a second
	 * request can't overlap the first.
	 */
	private boolean			onLoadAd = false;
	private View			mAdView;
	private ProgressBar	mProgressBar;
	private Handler			mHandler = new Handler();
	/**
	 * Holds at most one pending delayed reload; cancelPostLoadAd removes it from the handler and
	 * clears this field.
	 */
	private RunnableLoadAd	mRunnableLoadAd = null;
	private String			mPlacementId = null;
	private int				mCurrentRetry = 0;
	/**
	 * Lets refreshAd and resume start loading only while the view is in a window.
	 */
	private boolean			mIsAttachedToWindow = false;

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// This listener is only added to the loaded banner in bannerDidLoad, so the container's
		// minimum size follows the banner's laid-out size; a zero width or height is skipped so a
		// collapsed pass doesn't shrink it.
		int width = right - left;
		int height = bottom - top;
		if (width > 0)  this.setMinimumWidth(width);
		if (height > 0) this.setMinimumHeight(height);
	}

	public AdView(Context context) {
		super(context);
		init(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Built once and reused: showProgressBar adds this same instance back after every
		// removeAllViews.
		mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setIndeterminate(true);

		LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																				   LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		mProgressBar.setLayoutParams(layoutParams);

		// Hidden until refreshAd gets a non-null placement.
		setVisibility(GONE); // starts invisible
	}

	public void setPlacementId(String placement) {
		mPlacementId = placement;
		// Setting a placement restarts the whole cycle at once, dropping any banner already shown.
		refreshAd(mPlacementId);
	}

	private void refreshAd(String placement) {
		// The pending retry is cancelled first so a stale runnable can't call loadAd on the
		// factory built below; the old factory releases its memory before its reference is
		// dropped.
		cancelPostLoadAd();
		mCurrentRetry = 0;
		onLoadAd = false;
		mAdView = null;
		if (mSolteBexFactory != null) {
			mSolteBexFactory.releaseMemory();
			mSolteBexFactory = null;
		}
		if (placement != null) {
			mSolteBexFactory = new SolteBexFactory(getContext());
			mSolteBexFactory.setTimeOut(5);
			mSolteBexFactory.setBannerListener(this);
			mSolteBexFactory.setPlacementId(placement);
			showProgressBar();
			setVisibility(VISIBLE);

			// When not yet attached, loading waits for onAttachedToWindow, which calls refreshAd
			// again with the stored placement.
			if (mIsAttachedToWindow) loadAd();
		} else {
			// A null placement, which is also what detach passes, empties and hides the view.
			removeAllViews();
			setVisibility(GONE);
		}
	}

	public void pause() {
		Log.d(TAG, "pause");
		// Only the delayed retry is cancelled; a request already given to the factory is left
		// running.
		cancelPostLoadAd();
	}

	public void resume() {
		Log.d(TAG, "resume");
		// Has no effect while a request is in flight or while the size is still zero, because
		// loadAd checks both.
		if (mIsAttachedToWindow) loadAd();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d(TAG, "onAttachedToWindow");
		mIsAttachedToWindow = true;
		// The factory is rebuilt because detach released it.
		refreshAd(mPlacementId);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow");
		mIsAttachedToWindow = false;
		// Passes null instead of mPlacementId, so the factory is released and the view hidden
		// while the stored id is kept for the next attach.
		refreshAd(null);
		super.onDetachedFromWindow();
	}

	/**
	 * Measure phase : needed to know size
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure");

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Sizes are converted because the banner frame is asked for in dp; for example, 1080 px at
		// density 3 is 360 dp, which gives 360 for EXACTLY, min(320, 360) = 320 for AT_MOST, and
		// 320 when unspecified.
		int widthSizeDp = pxToDp(widthSize);
		int heightSizeDp = pxToDp(heightSize);

		// Ad size in dp, capped by our minimum when not exact
		if (widthMode == MeasureSpec.EXACTLY) mWidthDp = widthSizeDp;
		else if (widthMode == MeasureSpec.AT_MOST) mWidthDp = Math.min(mMinWidthDp, widthSizeDp);
		else mWidthDp = mMinWidthDp;
		// Height follows the same rule: 300 px at density 2 is 150 dp, so AT_MOST gives min(50,
		// 150) = 50.
		if (heightMode == MeasureSpec.EXACTLY) mHeightDp = heightSizeDp;
		else if (heightMode == MeasureSpec.AT_MOST) mHeightDp = Math.min(mMinHeightDp, heightSizeDp);
		else mHeightDp = mMinHeightDp;

		// The view is still measured by FrameLayout; the dp values only feed the banner request.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "onSizeChanged");

		// The first size change after measuring starts loading, as long as no banner is shown and
		// no request is in flight.
		if ((!onLoadAd) && (mAdView == null)) loadAd();
	}

	/// MARK: - Loading functions

	public void loadAd() {		
		if (mPlacementId != null) {
			if ((mWidthDp > 0) && (mHeightDp > 0) && (onLoadAd != true)) {
				Log.d(TAG, "loadAd -> askForCreateBanner mWidth : " + mWidthDp + " ; mHeight : " + mHeightDp);
				// Busy is checked first so createBanner is not called while the factory is busy; a
				// busy factory or a false return both fall through to a one-second retry that does
				// not count toward MAX_RETRY.
				if ((!mSolteBexFactory.isBusy()) && mSolteBexFactory.createBanner(new MNGFrame(mWidthDp, mHeightDp))) {
					Log.d(TAG, "loadAd -> onLoad");
					showProgressBar();
					onLoadAd = true;
				} else {
					Log.d(TAG, "loadAd -> postLoadAd mWidth : " + mWidthDp + " ; mHeight : " + mHeightDp + " ; mSolteBexFactory.isBusy() : " + mSolteBexFactory.isBusy());
					postLoadAd();
				}
			} else {
				Log.d(TAG, "loadAd -> canceled mWidth : " + mWidthDp + " ; mHeight : " + mHeightDp + " ; onLoadAd : " + onLoadAd);
			}
		} else {
			// Without a placement there is nothing to load, so the view is emptied and hidden.
			removeAllViews();
			setVisibility(GONE);
		}
	}

	/// MARK: - Conversion

	public int pxToDp(int px) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// Rounds to the nearest dp: 1080 px at density 2.625 is 411.43, which rounds to 411.
		return Math.round(px / density);
	}

    public int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Inverse of pxToDp: 50 dp at density 2.625 is 131.25, which rounds to 131 px.
        return Math.round(dp * density);
    }

    /// MARK: - Callback

    private class RunnableLoadAd implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "RunnableLoadAd run");
			// Clears the field before loadAd runs, so a new retry posted from inside loadAd starts
			// from an empty slot.
			cancelPostLoadAd();
			loadAd();
		}
	}

	private void showProgressBar() {
		showView(null);
	}

	/**
	 * Leaves exactly one child: the given view, or the spinner when view is null.
	 */
	private void showView(View view) {
		removeAllViews();
		if (view != null) {
			view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																		 LayoutParams.WRAP_CONTENT,
																		 Gravity.CENTER));
		} else {
			// The spinner keeps the centered params it got in init.
			view = mProgressBar;
		}
		addView(view);
		setVisibility(VISIBLE);
	}

	private void postLoadAd() {
		Log.d(TAG, "postLoadAd");
		cancelPostLoadAd();
		mRunnableLoadAd = new RunnableLoadAd();
		// Runs 1000 ms later on the handler's thread, which is the thread that created this view.
		mHandler.postDelayed(mRunnableLoadAd, 1000);
	}

	private void cancelPostLoadAd() {
		if (mRunnableLoadAd != null) {
			Log.d(TAG, "cancelPostLoadAd");
			mHandler.removeCallbacks(mRunnableLoadAd);
			mRunnableLoadAd = null;
		}
	}

	/// MARK: - MNGBannerListener Callbacks

	@Override
	public void bannerDidLoad(View view) {
		// Called by the factory when a banner is ready.
		Log.d(TAG, "bannerDidLoad : " + view.getHeight() + " " + view.getWidth());

		// Cancel retries
		cancelPostLoadAd();
		// A success resets the failure count, so later failures get the full three retries again.
		mCurrentRetry = 0;

		// Add ad
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																	 LayoutParams.WRAP_CONTENT));
		mAdView = view;
		// Keeps the container's minimum size tied to the banner through onLayoutChange.
		view.addOnLayoutChangeListener(this);
		showView(view);

		// Cleared last; from here on mAdView is non-null, which stops onSizeChanged from
		// requesting again.
		onLoadAd = false;
	}

	@Override
	public void bannerDidFail(Exception excpt) {
		Log.d(TAG, "bannerDidFail " + excpt.toString());
		cancelPostLoadAd();

		// Cleared before the retry so the delayed loadAd is not blocked by the in-flight check.
		onLoadAd = false;
		if (mCurrentRetry < MAX_RETRY) {
			mCurrentRetry++;
			postLoadAd();
		} else {
			removeAllViews();
			setVisibility(GONE);
		}
	}
}
