/*
 * Waits until the banner's ProgressBar has been replaced. It then draws the whole decor view into
 * an ARGB_8888 bitmap at its laid-out size and writes that as a PNG. Finally it writes each
 * visible, non-empty text, one per line, in view-tree order.
 */
package fr.obderia.wyniki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app in Robolectric with the stand-ins (Parse server, MNG dispatcher serving the banner)
 * and leaves what its main screen shows: target/wyniki-main.png and target/wyniki-main.txt.
 *   mvn -B -q test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class RunApp extends WynikiTestBase {

	@Test
	public void run() throws Exception {
		sDispatcher.serve(BannerTest.CONFIG, null);
		launch();
		runBackground();
		View adView = mActivity.findViewById(R.id.adView);
		waitFor(() -> ((ViewGroup) adView).getChildCount() == 1 && !(((ViewGroup) adView).getChildAt(0) instanceof ProgressBar));

		View screen = mActivity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Calls mkdirs first, since FileOutputStream fails when the target folder is missing.
		new File("target").mkdirs();
		try (FileOutputStream png = new FileOutputStream("target/wyniki-main.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		try (PrintWriter texts = new PrintWriter("target/wyniki-main.txt", "UTF-8")) {
			writeTexts(screen, texts);
		}
		System.out.println("Main screen: target/wyniki-main.png, target/wyniki-main.txt");
	}

	private static void writeTexts(View view, PrintWriter out) {
		// A view that is not VISIBLE is skipped with its whole subtree, so texts under GONE or
		// INVISIBLE parents are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
