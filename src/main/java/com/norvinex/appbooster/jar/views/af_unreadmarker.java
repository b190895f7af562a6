/*
 * A View that draws a top-to-bottom gradient strip. It uses the shared custom gradient colors when
 * those are enabled, and an orange-to-red pair otherwise. The colors and pixel bounds are fixed in
 * the constructor, and onDraw only paints that drawable.
 */
package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.norvinex.appbooster.jar.tools.af_CustomGradient;

public final class af_unreadmarker extends View
{
	private final GradientDrawable mDrawable;
	
	private static final int[] UNREAD_COLORS = new int[] {0xFFF16311, 0xFFFE1818};
	
	public af_unreadmarker(Context context, int gradientwidth, int gradientheight)
	{
		super(context);
		af_CustomGradient customGradient = af_CustomGradient.getInstance();
		GradientDrawable gdwbubble;
		if (customGradient.isUsingCustomGradients()) {
			gdwbubble =
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, customGradient.getColors());
		} else {
			gdwbubble =
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, UNREAD_COLORS);
		}
		
		mDrawable = gdwbubble;		
		// The bounds come from the constructor arguments, not from the view's measured size, so
		// the strip can be clipped by a smaller view or leave blank space in a larger one.
		mDrawable.setBounds(0, 0, gradientwidth, gradientheight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mDrawable.draw(canvas);
	}

}
