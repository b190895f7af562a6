/*
 * Builds a new Animation on every call: vertical slides by the view's own height, 400 ms fades,
 * horizontal scaling between half and full width, and a zero-distance translate that only takes up
 * time. A listener is attached only when one is passed. The helper listener sets a TextView's
 * color when an animation starts and again when it ends.
 */
package com.norvinex.appbooster.jar.xml;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class af_xml_animations
{
	public static Animation slide_up_in()
	{
		// A from-Y of 1.0 relative to the view itself starts the view one full height below its
		// place and moves it up to 0.
		Animation fav_slideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		fav_slideIn.setDuration(300);
		// ZORDER_BOTTOM draws the moving view beneath the other content while it animates.
		fav_slideIn.setZAdjustment(Animation.ZORDER_BOTTOM);
		
		return fav_slideIn;
	}

	public static Animation slide_down_out()
	{
		// The reverse of slide_up_in: the view moves from its place down by its own height.
		Animation fav_slideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);

		fav_slideOut.setDuration(300);
		fav_slideOut.setZAdjustment(Animation.ZORDER_BOTTOM);
		
		return fav_slideOut;
	}
	
	public static Animation fade_out(Animation.AnimationListener listener)
	{
		Animation animation = new AlphaAnimation(1, 0);
		animation.setDuration(400);
		if(listener != null)
			animation.setAnimationListener(listener);
		
		return animation;
	}
	
	public static Animation fade_in(Animation.AnimationListener listener)
	{
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(400);
		if(listener != null)
			animation.setAnimationListener(listener);
		
		return animation;
	}
	
	public static Animation expands(Animation.AnimationListener listener)
	{
		// Only the width scales, from 0.5 to 1. The x pivot is at 1.0 of the parent's width, so
		// the view grows leftward toward the parent's right edge.
		Animation the_app_get_even_bigger = new ScaleAnimation(0.5f, 1.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 1.0f);
		the_app_get_even_bigger.setDuration(300);
		if (listener != null)
			the_app_get_even_bigger.setAnimationListener(listener);

		return the_app_get_even_bigger;
	}
	
	public static Animation collapse(Animation.AnimationListener listener)
	{
		Animation animation = new ScaleAnimation(1f, 0.5f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(300);
		if (listener != null)
			animation.setAnimationListener(listener);

		return animation;
	}
	
	public static Animation no_anim(long duration)
	{
		// Every delta is zero, so the view never moves. The animation only lasts the given
		// duration, for example to hold a view in place.
		Animation noanim = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF, 0.0f,
			    Animation.RELATIVE_TO_SELF, 0.0f,
			    Animation.RELATIVE_TO_SELF, 0.0f, 
			    Animation.RELATIVE_TO_SELF, 0.0f);
		 
			noanim.setDuration(duration);
			return noanim;
	}
	
	// a color of -42 leaves the text color unchanged
	public static Animation.AnimationListener getAnimationListener(final TextView tv, final int color_begin, final int color_end)
	{
		// The begin color is applied in onAnimationStart and the end color in onAnimationEnd.
		// Because -42 is the same int as 0xFFFFFFD6, that opaque color cannot be set through this
		// listener.
		Animation.AnimationListener listener = new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if(color_begin != -42)
					tv.setTextColor(color_begin);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(color_end != -42)
					tv.setTextColor(color_end);
			}
		};
		
		return listener;
	}
}
