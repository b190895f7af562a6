package fr.obderia.wyniki.helpers;

import android.graphics.Typeface;
import android.widget.TextView;

public class HelveticaFont {

	private static final String FONT_PATH = "fonts/Helvetica.ttf";

	private static Typeface sTypeface;
	private static boolean sLoaded = false;

	// Sets the Helvetica font on the view; without the font file the view keeps its default one
	public static void set(TextView textView) {
		if (!sLoaded) {
			sLoaded = true;
			try {
				sTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), FONT_PATH);
			} catch (RuntimeException e) {
				sTypeface = null;
			}
		}
		if (sTypeface != null) {
			textView.setTypeface(sTypeface);
		}
	}
}
