/*
 * A clickable row that shows one Channel's title and logo with either a check mark or a spinner,
 * and toggles the channel's registration when tapped. The row registers itself as the channel's
 * request listener while it is attached and has a channel, and refreshes its state in each
 * callback. The spinner is shown as soon as a request starts; isOnRequest and isRegistered later
 * decide which indicator and which check image appear.
 */
package fr.obderia.wyniki.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;

import fr.obderia.wyniki.API.Analytics;
import fr.obderia.wyniki.R;
import fr.obderia.wyniki.helpers.UIHelper;
import fr.obderia.wyniki.objects.Channel;

public class RowChannel extends LinearLayout implements Channel.ChannelParseRequestListener {

    private Channel mChannel;
    private ImageView mImageViewLogo;
    private TextView mTextView;
    private View mCheckView;
    private ProgressBar mProgressBar;
    
    public RowChannel(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RowChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RowChannel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
    	// Inflation and view lookup run only while mCheckView is still unset.
    	if (mCheckView == null) {
    		UIHelper uiHelper = new UIHelper(context);

    		// Set Padding
    		int defaultPadding = uiHelper.dpToPx(10);
    		setOrientation(LinearLayout.HORIZONTAL);
    		setGravity(Gravity.CENTER_VERTICAL);
    		setPadding(defaultPadding, 0, defaultPadding, 0);
    		
    		// Inflate the view from the layout resource.
    		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// With attachToRoot set to true, the layout's children are added straight into this
    		// LinearLayout, so the findViewById calls below search this row.
    		layoutInflater.inflate(R.layout.view_row_channel, this, true);
    		
    		// Get references to the views in the inflated layout.
    		mImageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
    		mTextView = (TextView) findViewById(R.id.textView);
    		mCheckView = findViewById(R.id.checkView);
    		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    		
    		// Make the row clickable
    		setClickable(true);
    	}
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mChannel != null) {
			// Unhooks the row while it is out of a window so the channel stops calling back into
			// it.
			mChannel.removeListener(this);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mChannel != null) {
			// Pairs with onDetachedFromWindow so the listener is restored when the row is attached
			// again.
			mChannel.addListener(this);
		}
	}
    
    public void setChannel(Channel channel) {
    	if (mChannel != null) {
    		// The previous channel is unhooked before the switch so its callbacks can't repaint
    		// this row.
    		mChannel.removeListener(this);
    	}
    	mChannel = channel;
    	if (channel != null) {
    		mChannel.addListener(this);
    		mTextView.setText(channel.getTitle());
    		mImageViewLogo.setImageResource(channel.getLogo());
    	}
    	// With a null channel, refreshView changes nothing, so the indicators keep their last
    	// state.
    	refreshView();
    }
    
    private void refreshView() {
    	if (mChannel != null) {
    		// During a request the spinner replaces the check; the check's drawable shows whether
    		// the channel is registered.
    		mCheckView.setVisibility(mChannel.isOnRequest() ? GONE : VISIBLE);
    		mProgressBar.setVisibility(mChannel.isOnRequest() ? VISIBLE : GONE);
    		mCheckView.setBackgroundResource(mChannel.isRegistered() ? R.drawable.checkmark_circled : R.drawable.checkmark_empty);
    	}
    }
    
    @Override
    public boolean performClick() {
    	// Taps are ignored while a request is pending, which prevents a second register or
    	// unregister; the spinner is shown right away and refreshView restores the check when a
    	// callback arrives.
    	if (mChannel != null && !mChannel.isOnRequest()) {
	        mProgressBar.setVisibility(VISIBLE);
	        mCheckView.setVisibility(GONE);

	    	if (mChannel.isRegistered()) {
	    		Analytics.trackEvent(getContext(), "Notifications", "Désabonnement");
	        	mChannel.unregister();
	        } else {
	        	Analytics.trackEvent(getContext(), "Notifications", "Abonnement");
	        	mChannel.register();
	        }
    	}
    	
        // The superclass click handling still runs for every tap, including ignored ones.
        return super.performClick();
    }
    
	/// MARK: - ChannelParseRequestListener

	@Override
	public void onParseRequestSuccess() {
		refreshView();
	}

	@Override
	public void onParseRequestFail(ParseException exc) {
		refreshView();
		// After the refresh, the exception message is shown in a long toast.
		Toast.makeText(getContext(), exc.getMessage(), Toast.LENGTH_LONG).show();
	}
}
