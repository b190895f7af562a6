/*
 * A square badge Drawable that paints a background-colored square, a red filled circle with a
 * white outline, and one bold white character centered inside. The size is given in dp, converted
 * to pixels once, and used for the bounds. setString replaces the character and asks for a redraw.
 */
package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class af_bubble extends Drawable
{
	final Paint pText, pBubble, pBack;
	float size_pixel;
	String count = null;

	public af_bubble(Context context, int size, int bgcolor)
	{
		
		final DisplayMetrics r = context.getResources()
				.getDisplayMetrics();

		// The outline is 2dp for sizes over 20dp and 1dp otherwise. The text size is size minus
		// twice the border minus 4, so a size of 24 gives a border of 2 and 16dp text.
		int border = size > 20 ? 2 : 1;

		size_pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				size, r);

		pText = new Paint();
		pText.setColor(0xFFFFFFFF);
		pText.setTextAlign(Paint.Align.CENTER);
		pText.setAntiAlias(true);

		pBubble = new Paint();
		pBubble.setAntiAlias(true);
		pBubble.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, border, r));
		pBubble.setAntiAlias(true);

		pBack = new Paint();
		pBack.setColor(bgcolor);
		pBack.setAntiAlias(true);

		pText.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, size - border * 2 - 4, r));
		pText.setTypeface(Typeface.DEFAULT_BOLD);
		count = new String("!");
		
		setBounds(0, 0, (int) size_pixel, (int) size_pixel);
	}
	
	public void setBackgroundColor(int color) {
		pBack.setColor(color);
	}

	@Override
	public void draw(Canvas canvas)
	{

		float mid = size_pixel / 2;
		canvas.drawRect(0, 0, size_pixel, size_pixel, pBack);
		// The single pBubble paint is restyled on every draw, first fill red, then stroke white.
		// The outline must be drawn second so it sits over the fill.
		pBubble.setColor(0xffff0000);
		pBubble.setStyle(Paint.Style.FILL);
		canvas.drawCircle(mid, mid, mid - 1, pBubble);

		pBubble.setColor(0xffffffff);
		pBubble.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mid, mid, mid - 1, pBubble);

		// This value is the full text height. Placing the baseline at mid plus half that height
		// minus the descent centers the glyph vertically.
		final float descent = pText.descent() - pText.ascent();
		canvas.drawText(count, mid, mid + descent / 2 - pText.descent(), pText);
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getOpacity()
	{
		// Reported opaque because the background rectangle covers the whole bounds.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha)
	{

	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		// The filter is applied to the text and circle paints only, not to the background paint
		// pBack.
		pText.setColorFilter(cf);
		pBubble.setColorFilter(cf);
	}

	public void setString(String text)
	{
		// Any text longer than one character shows "!", and an empty string draws nothing. A null
		// text throws at length().
		if (text.length() > 1)
		{
			count = new String("!");
		} else
		{
			count = text;
		}

		invalidateSelf();

	}

}
