/*
 * Reads the JSON data file from the app's assets into memory and parses it as one object.
 */
package fr.obderia.wyniki.helpers;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataHelper {

	// The results, draws and channels shipped with the app
	private static final String DATA_FILE = "games.json";

	public static JSONObject read(Context context) throws IOException, JSONException {
		InputStream in = context.getAssets().open(DATA_FILE);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4 KB at a time until read returns -1 at the end of the stream. The stream is
			// closed in finally, even when parsing throws.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			in.close();
		}
	}
}
