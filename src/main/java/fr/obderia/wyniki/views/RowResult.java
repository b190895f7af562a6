/*
 * Renders one GameResult as a list row with three parts: the drawn numbers, an optional secondary
 * value with a multiplier badge, and a details strip tinted in the game colour. The constructor
 * builds a fixed view tree under the content layout inherited from RowGame. Each setGame call
 * rebinds every child and toggles its visibility, so a reused row shows only what the new result
 * has. For number type 0, numbers, stars and a luck value are joined into one string, and offsets
 * recorded while building it place image spans that draw each token inside a circle or star.
 */
package fr.obderia.wyniki.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import fr.obderia.wyniki.R;
import fr.obderia.wyniki.helpers.ArrayHelper;
import fr.obderia.wyniki.helpers.UIHelper;
import fr.obderia.wyniki.objects.GameResult;

/**
 * Inner span classes below are non-static because they read the row's context, mUiHelper and dp
 * sizes.
 */
public class RowResult extends RowGame {
    private LinearLayout mLinearLayoutJocker;

    private CustomTextView mTextViewNumbers;
    private CustomTextView mTextViewJockerTitle;
    private CustomTextView mTextViewJockerValue;
    private CustomTextView mTextViewJockerOnly;
    private CustomTextView mTextViewJockerMultiplier;
    private CustomTextView mTextViewDetails;

    private UIHelper mUiHelper;
    /**
     * Created on the first result that uses the bordered style, then reused. It is mutated so that
     * changing its stroke colour does not affect other users of R.drawable.border.
     */
    private GradientDrawable mGradientDrawableBorder;

    /**
     * Pixel sizes converted once here and reused for margins, paddings, span text size and
     * baseline shifts.
     */
    private int mDp1;
    private int mDp2;
    private int mDp4;
    private int mDp6;
    private int mDp8;
    private int mDp10;
    private int mDp14;
    private int mDp25;

    public RowResult(Context context) {
        super(context);

        mUiHelper = new UIHelper(context);

        mDp1 = mUiHelper.dpToPx(1);
        mDp2 = mUiHelper.dpToPx(2);
        mDp4 = mUiHelper.dpToPx(4);
        mDp6 = mUiHelper.dpToPx(6);
        mDp8 = mUiHelper.dpToPx(8);
        mDp10 = mUiHelper.dpToPx(10);
        mDp14 = mUiHelper.dpToPx(14);
        mDp25 = mUiHelper.dpToPx(25);

        // Vertical column holding the numbers, the secondary line and the details strip. It is
        // added to mLinearLayoutContent, which RowGame provides.
        LinearLayout linearLayoutVertical = new LinearLayout(context);
        linearLayoutVertical.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) linearLayoutVertical.getLayoutParams()).gravity = Gravity.BOTTOM;
        linearLayoutVertical.setOrientation(LinearLayout.VERTICAL);
        mLinearLayoutContent.addView(linearLayoutVertical);


        mTextViewNumbers = new CustomTextView(context);
        mTextViewNumbers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTextViewNumbers.getLayoutParams()).setMargins(mDp10, mDp10, mDp10, mDp10);
        mTextViewNumbers.setGravity(Gravity.CENTER_VERTICAL);
        mTextViewNumbers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTextViewNumbers.setTextColor(context.getResources().getColor(R.color.grey_text));
        linearLayoutVertical.addView(mTextViewNumbers);

        mLinearLayoutJocker = new LinearLayout(context);
        mLinearLayoutJocker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLinearLayoutJocker.setOrientation(LinearLayout.HORIZONTAL);
        mLinearLayoutJocker.setPadding(mDp10, mDp10, mDp10, mDp10);
        mLinearLayoutJocker.setGravity(Gravity.BOTTOM);
        linearLayoutVertical.addView(mLinearLayoutJocker);

        mTextViewJockerTitle = new CustomTextView(context);
        mTextViewJockerTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTextViewJockerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTextViewJockerTitle.setTextColor(context.getResources().getColor(R.color.grey_text));
        mTextViewJockerTitle.setPadding(0, 0, mDp8, mDp4);
        mLinearLayoutJocker.addView(mTextViewJockerTitle);

        mTextViewJockerValue = new CustomTextView(context);
        // Width 0 with weight 1 makes the value take the remaining width, which pushes the
        // multiplier badge to the right end.
        mTextViewJockerValue.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mTextViewJockerValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTextViewJockerValue.setTextColor(context.getResources().getColor(R.color.grey_text));
        mTextViewJockerValue.setPadding(0, 0, 0, mDp4);
        mLinearLayoutJocker.addView(mTextViewJockerValue);

        mTextViewJockerMultiplier = new CustomTextView(context);
        // A fixed 25dp square, so the circle background behind the "X" text keeps its shape.
        mTextViewJockerMultiplier.setLayoutParams(new LinearLayout.LayoutParams(mDp25, mDp25));
        mTextViewJockerMultiplier.setGravity(Gravity.CENTER);
        mTextViewJockerMultiplier.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTextViewJockerMultiplier.setTextColor(Color.WHITE);
        setBackgroundDrawable(mTextViewJockerMultiplier, (GradientDrawable) getContext().getResources().getDrawable(R.drawable.circle));
        mLinearLayoutJocker.addView(mTextViewJockerMultiplier);


        mTextViewDetails = new CustomTextView(context);
        mTextViewDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) mTextViewDetails.getLayoutParams()).gravity = Gravity.RIGHT;
        ((LinearLayout.LayoutParams) mTextViewDetails.getLayoutParams()).leftMargin = mDp4;
        mTextViewDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mTextViewDetails.setTextColor(Color.WHITE);
        mTextViewDetails.setPadding(mDp4, mDp4, mDp4, mDp4);
        mTextViewDetails.setBackgroundResource(R.drawable.detail_bg);
        // A marquee scrolls only while the view is selected, hence setSelected(true) after
        // single-line ellipsizing.
        mTextViewDetails.setSingleLine(true);
        mTextViewDetails.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTextViewDetails.setSelected(true);
        linearLayoutVertical.addView(mTextViewDetails);
    }

    /**
     * setBackground exists only from Jelly Bean on, so older platforms use setBackgroundDrawable.
     * When the background is cleared, padding is zeroed so that padding taken from an earlier
     * padded background, such as the border used by the default number style, is removed.
     */
    private void setBackgroundDrawable(View view, Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        }
        else {
            view.setBackground(background);
        }
        if (background == null) {
            view.setPadding(0, 0, 0, 0);
        }
    }

    public void setGame(GameResult game) {
        super.setGame(game);

        // A null or empty numbers array hides the numbers view entirely.
        if (game.numbers != null && game.numbers.length > 0) {
            mTextViewNumbers.setVisibility(View.VISIBLE);

            // Each branch sets the text size, colour and background itself, because a reused row
            // may still carry the style of the previous result.
            switch (game.getNumberType()) {
            case 0:
                mTextViewNumbers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                mTextViewNumbers.setTextColor(getContext().getResources().getColor(R.color.grey_text));
                setBackgroundDrawable(mTextViewNumbers, null);

                // Numbers
                String numbersString = ArrayHelper.join(game.numbers, " ");
                // Length of the numbers part only, before stars are appended. For numbers
                // {"5","12","23"} the joined text "5 12 23" gives 7, and the first star starts at
                // 8.
                int offsetChance = numbersString.length();

                // Stars
                if (game.stars != null && game.stars.length > 0) {
                    numbersString = numbersString + " " + ArrayHelper.join(game.stars, " ");
                }

                int chanceStart = 0;
                int chanceEnd = 0;
                int luckNumberStart = 0;
                int luckNumberEnd = 0;

                if (game.luck != null && game.luck.length() > 0) {
                    // Two spaces, then the chance label, then a no-break space so the label and
                    // luck number stay on one line. The start and end offsets are taken as the
                    // string grows.
                    numbersString += "  ";
                    String chanceString = getContext().getString(R.string.chance);
                    chanceStart = numbersString.length();
                    chanceEnd = chanceStart + chanceString.length();

                    numbersString += chanceString + "\u00A0";

                    luckNumberStart = numbersString.length();
                    luckNumberEnd = luckNumberStart + game.luck.length();
                    numbersString += game.luck;
                }

                SpannableString spannedString = new SpannableString(numbersString);

                // Spans for the numbers
                int numbersOffset = 0;
                // Each token is spanned, then the offset skips one character, which assumes a
                // single-character separator from join. "5 12 23" yields spans [0,1), [2,4) and
                // [5,7).
                for (int i = 0; i < game.numbers.length; i++) {
                    int endIndex = numbersOffset + game.numbers[i].length();
                    spannedString.setSpan(new CircleSpan(game.getColor()), numbersOffset, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    numbersOffset = endIndex + 1;
                }

                // Spans for the stars
                if (game.stars != null && game.stars.length > 0) {
                    // Stars begin one past the space appended before them. With stars {"2","9"},
                    // the text "5 12 23 2 9" gives spans [8,9) and [10,11).
                    int starsOffset = offsetChance + 1;
                    for (int i = 0; i < game.stars.length; i++) {
                        int endIndex = starsOffset + game.stars[i].length();
                        spannedString.setSpan(new StarSpan(), starsOffset, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        starsOffset = endIndex + 1;
                    }
                }

                // Span for the luck number
                if (game.luck != null && game.luck.length() > 0) {
                    // The label gets a smaller, raised font, and the luck value gets the same
                    // coloured circle as the main numbers.
                    spannedString.setSpan(new ChanceSpan(), chanceStart, chanceEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    spannedString.setSpan(new CircleSpan(game.getColor()), luckNumberStart, luckNumberEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                mTextViewNumbers.setText(spannedString);
                break;
            case 1:
                // Plain text with a spaced middle dot between numbers and no background.
                mTextViewNumbers.setText(ArrayHelper.join(game.numbers, " \u00B7 "));
                setBackgroundDrawable(mTextViewNumbers, null);
                mTextViewNumbers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                mTextViewNumbers.setTextColor(getContext().getResources().getColor(R.color.grey_text));
                break;
            default:
                mTextViewNumbers.setText(ArrayHelper.join(game.numbers, " "));

                if (mGradientDrawableBorder == null) {
                    mGradientDrawableBorder = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.border).mutate();
                }

                // Each call recolours the 1dp stroke of the border for the current game.
                mGradientDrawableBorder.setStroke(mDp1, getContext().getResources().getColor(game.getColor()));
                setBackgroundDrawable(mTextViewNumbers, mGradientDrawableBorder);
                mTextViewNumbers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                mTextViewNumbers.setTextColor(getContext().getResources().getColor(game.getColor()));
                break;
            }
        }
        else {
            mTextViewNumbers.setVisibility(View.GONE);
        }


        // The secondary line shows if either joker or numbersPlus is present. When both are
        // present, joker wins for the value text.
        if ((game.joker != null && game.joker.length() > 0) || (game.numbersPlus != null && game.numbersPlus.length() > 0)) {
            mLinearLayoutJocker.setVisibility(View.VISIBLE);

            Spanned jokerTitle = game.getJockerTitle(getContext());

            if (jokerTitle != null) {
                mTextViewJockerTitle.setVisibility(View.VISIBLE);
                mTextViewJockerTitle.setText(jokerTitle);
            }
            else {
                mTextViewJockerTitle.setVisibility(View.GONE);
            }

            if (game.joker != null && game.joker.length() > 0) {
                mTextViewJockerValue.setText(game.joker);
            }
            else {
                mTextViewJockerValue.setText(game.numbersPlus);
            }

            if (game.multiplier != null && game.multiplier.length() > 0) {
                mTextViewJockerMultiplier.setVisibility(View.VISIBLE);
                // The multiplier is shown prefixed with "X" inside the circular badge.
                mTextViewJockerMultiplier.setText("X" + game.multiplier);
            }
            else {
                mTextViewJockerMultiplier.setVisibility(View.GONE);
            }
        }
        else {
            mLinearLayoutJocker.setVisibility(View.GONE);
        }

        String gameDetailTitle = game.getDetailsString(getContext());

        if (gameDetailTitle != null && gameDetailTitle.length() > 0) {
            mTextViewDetails.setVisibility(View.VISIBLE);
            ((GradientDrawable) mTextViewDetails.getBackground().mutate()).setColor(getContext().getResources().getColor(game.getColor()));
            mTextViewDetails.setText(gameDetailTitle);
        }
        else {
            mTextViewDetails.setVisibility(View.GONE);
        }
    }

    /**
     * colorId is a colour resource. The base constructor mutates the circle drawable, so every
     * span has its own colour.
     */
    public class CircleSpan extends ImageSpanWithText {
        public CircleSpan(int colorId) {
            super(getContext(), R.drawable.circle, ImageSpan.ALIGN_BOTTOM);
            ((GradientDrawable) getDrawable()).setColor(getContext().getResources().getColor(colorId));
        }
    }

    public class StarSpan extends ImageSpanWithText {
        public StarSpan() {
            super(getContext(), R.drawable.star, ImageSpan.ALIGN_BOTTOM);
            // Draws the star's digit at 6dp, pushed 2dp down from centre, by adding mPaddingTop to
            // the baseline.
            this.setTextSize(6);
            this.setPaddingTop(mDp2);
        }
    }

    /**
     * Being metric-affecting, the span changes measuring as well as drawing, so both methods apply
     * the same 14dp size and 4dp upward shift. Line layout therefore matches what is drawn.
     */
    public class ChanceSpan extends MetricAffectingSpan {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTextSize(mDp14);
            tp.baselineShift = tp.baselineShift - mDp4;
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTextSize(mDp14);
            tp.baselineShift = tp.baselineShift - mDp4;
        }
    }

    /**
     * Replaces the characters it covers with a drawable, then draws those same characters in white
     * centred on top of it.
     */
    public class ImageSpanWithText extends ImageSpan {
        /**
         * -1 means the paint's existing text size is left unchanged.
         */
        private int mTextSize = -1;
        private int mPaddingTop = 0;

        public ImageSpanWithText(Context context, int resourceId, int verticalAlignment) {
            // The drawable is mutated so per-span colour changes stay on this span's copy. Bounds
            // are set to the intrinsic size because ImageSpan sizes and places the drawable from
            // its bounds.
            super(context.getResources().getDrawable(resourceId).mutate(), verticalAlignment);

            getDrawable().setBounds(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        }

        public void setTextSize(int textSizeDp) {
            // The argument is in dp and is stored in pixels.
            mTextSize = mUiHelper.dpToPx(textSizeDp);
        }

        public void setPaddingTop(int paddingTop) {
            mPaddingTop = paddingTop;
        }


        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The drawable is drawn first so the text lands on top of it.
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);

            String textToDraw = text.subSequence(start, end).toString();

            if (mTextSize > -1) {
                paint.setTextSize(mTextSize);
            }

            // Centres the text in the drawable. A 40px-wide shape with 16px of text gives offsetX
            // 12. offsetY is half the height left after the text's ascent-to-descent height.
            float offsetX = (getDrawable().getIntrinsicWidth() - paint.measureText(textToDraw, 0, textToDraw.length())) / 2;
            float offsetY = (getDrawable().getIntrinsicHeight() - (paint.descent() - paint.ascent())) / 2;

            paint.setColor(Color.WHITE);
            // y is the baseline. Subtracting offsetY raises the text toward the vertical centre,
            // and mPaddingTop then moves it back down.
            canvas.drawText(textToDraw, x + offsetX, y - offsetY + mPaddingTop, paint);
        }
    }
}
