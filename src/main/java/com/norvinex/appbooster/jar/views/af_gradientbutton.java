/*
 * A Button that paints its own rounded vertical gradient and then lets the normal Button drawing
 * put the text on top. The gradient is chosen on every draw. A pressed button is dark gray. An
 * unpressed right-hand button uses the shared af_CustomGradient colors when those are enabled, and
 * orange otherwise. An unpressed left-hand button is light gray.
 */
package com.norvinex.appbooster.jar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.Button;

import com.norvinex.appbooster.jar.tools.af_CustomGradient;

public final class af_gradientbutton extends Button
{
	/**
	 * These stops pair index by index with each five-color array: a dark top band ends at 4%, and
	 * the color steps sharply between 49% and 50%.
	 */
	private static final float[] GRAD_POSITIONS = new float[] {0, .04f, .49f, .5f, 1};
	private static final int[] GRAD_ORANGE = new int[] {0xff333333, 0xffFF5B00, 0xffFF4F00, 0xffF93300, 0xffF93300};
	private static final int[] GRAD_LIGHT_GRAY = new int[] {0xff333333, 0xff646464, 0xff757575, 0xff646464, 0xff757575};
	private static final int[] GRAD_DARK_GRAY = new int[] {0xff131313, 0xff444444, 0xff555555, 0xff444444, 0xff555555};
	private final float mScale;
	private final boolean mRight;
	
	public af_gradientbutton(Context context, boolean right)
	{
		super(context);
		mRight = right;
		mScale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int w = getWidth();
        int h = getHeight();
        int[] gradient_colors;
        boolean useCustomGradient = false;
        
        Shader gradientButton;
        
        if (isPressed()) {
        	gradient_colors = GRAD_DARK_GRAY;
        } else {
        	if(mRight) {
        		af_CustomGradient customGradient = af_CustomGradient.getInstance();
        		if (customGradient.isUsingCustomGradients()) {
        			useCustomGradient = true;
            		gradient_colors = customGradient.getColors();
            	} else {
            		gradient_colors = GRAD_ORANGE;
            	}
        	} else {
        		gradient_colors = GRAD_LIGHT_GRAY;
        	}
        }
        
        // The custom gradient uses only the first two entries from getColors() and no stop
        // positions, so getColors() must return at least two colors.
        if(useCustomGradient) {
        	gradientButton = new LinearGradient(0f, 0f, 0f, h,
        			gradient_colors[0], gradient_colors[1], Shader.TileMode.MIRROR);
        } else {
        	gradientButton = new LinearGradient(0f, 0f, 0f, h,
        			gradient_colors, GRAD_POSITIONS, Shader.TileMode.MIRROR);
        }
        
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(gradientButton);
        // The corner radius is 5dp rounded to whole pixels, so a density of 2.0 gives (int) 10.5,
        // which is 10.
        canvas.drawRoundRect(new RectF(0f, 0f, w , h), (int)(5f * mScale + 0.5f), (int)(5f * mScale + 0.5f), p);
		
		// Called after the background is painted so the button text is drawn over the gradient.
		super.onDraw(canvas);
	}
}
