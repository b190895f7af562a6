/*
 * A game row for a draw that fills RowGame's content area with a weighted text column, holding a
 * prefix, a jackpot line and a suffix, followed by a play image. setGame first lets RowGame fill
 * the header, then sets the texts, the jackpot colour, the suffix visibility and the play image
 * from the GameDraw.
 */
package fr.obderia.wyniki.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.obderia.wyniki.R;
import fr.obderia.wyniki.helpers.UIHelper;
import fr.obderia.wyniki.objects.GameDraw;

public class RowDraw extends RowGame {

	private CustomTextView mTextViewPrefix;
	private CustomTextView mTextViewPrice;
	private CustomTextView mTextViewSuffix;
	private ImageView mImageViewPlay;
	
	public RowDraw(Context context) {
		super(context);
		
		// UIHelper
		UIHelper uiHelper = new UIHelper(context);
        int defaultPadding = uiHelper.dpToPx(10);
        
		// mLinearLayoutContent
        LinearLayout linearLayoutVertical = new LinearLayout(context);
        // Zero width with weight 1 makes the column take all the width left over beside the play
        // image.
        linearLayoutVertical.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        linearLayoutVertical.setOrientation(LinearLayout.VERTICAL);
        // No right padding here, because the play image's left margin gives the gap.
        linearLayoutVertical.setPadding(defaultPadding, defaultPadding, 0, defaultPadding);
        mLinearLayoutContent.addView(linearLayoutVertical);
        
        // mTextViewPrefix
        mTextViewPrefix = new CustomTextView(context);
        mTextViewPrefix.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTextViewPrefix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTextViewPrefix.setTextColor(context.getResources().getColor(R.color.grey_text));
        linearLayoutVertical.addView(mTextViewPrefix);
        
        // mTextViewPrice
        mTextViewPrice = new CustomTextView(context);
        mTextViewPrice.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTextViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mTextViewPrice.setSingleLine(true);
        // A single-line marquee only scrolls while the view is selected, hence the
        // setSelected(true) call that follows.
        mTextViewPrice.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTextViewPrice.setSelected(true);
        linearLayoutVertical.addView(mTextViewPrice);
        
        // mTextViewSuffix
        mTextViewSuffix = new CustomTextView(context);
        mTextViewSuffix.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTextViewSuffix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mTextViewSuffix.setTextColor(context.getResources().getColor(R.color.grey_text));
        linearLayoutVertical.addView(mTextViewSuffix);
        
        // mImageViewPlay
        mImageViewPlay = new ImageView(context);
        mImageViewPlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mImageViewPlay.getLayoutParams()).rightMargin = defaultPadding;
        ((LinearLayout.LayoutParams) mImageViewPlay.getLayoutParams()).leftMargin = defaultPadding;
        mLinearLayoutContent.addView(mImageViewPlay);
	}
	
	public void setGame(GameDraw drawGame) {
		// The base call sets the header's date, colour, logo and subtitle first.
		super.setGame(drawGame);
		mTextViewPrefix.setText(drawGame.getPrefixString(getContext()));
		mTextViewPrice.setText(drawGame.getJackpotString(getContext()));
		// The jackpot text takes the same colour resource that RowGame uses to tint the header.
		mTextViewPrice.setTextColor(getContext().getResources().getColor(drawGame.getColor()));
		
		String suffix = drawGame.getSuffixString(getContext());
		// getSuffixString must not return null, because equals is called on its result; an empty
		// suffix hides the line so it takes no space.
		if (suffix.equals("")) {
			mTextViewSuffix.setVisibility(GONE);
		} else {
			mTextViewSuffix.setVisibility(VISIBLE);
			mTextViewSuffix.setText(suffix);
		}
		mImageViewPlay.setImageResource(drawGame.getPlayImage());
	}
}
