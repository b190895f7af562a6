/*
 * A TextView whose three constructors each pass the new view to HelveticaFont.set after the
 * superclass constructor, so every instance, whether built in code or from XML, gets it.
 */
package fr.obderia.wyniki.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.obderia.wyniki.helpers.HelveticaFont;

public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		HelveticaFont.set(this);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		HelveticaFont.set(this);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		HelveticaFont.set(this);
	}
}
