/*
 * Parses the fields shared by all games from a data-file entry: the game name, a yyyy-MM-dd date
 * and an optional subtitle. The name picks the color and the logo through switches in which any
 * game other than loto, euromillions and keno falls to the joker resources. GameDraw and
 * GameResult switch on the same names.
 */
package fr.obderia.wyniki.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fr.obderia.wyniki.R;

// A draw of one of the games, as read from the data file
public class Game {

	// The games of the data file; any other is the joker
	static final String LOTO = "loto";
	static final String EUROMILLIONS = "euromillions";
	static final String KENO = "keno";

	protected String mName;
	private Date mDate;
	public String subtitle;

	public Game(JSONObject json) throws JSONException {
		mName = json.getString("game");
		try {
			// A date that does not match the pattern is rethrown as a JSONException, so the
			// constructor fails the same way as for a bad field.
			mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.getString("date"));
		} catch (ParseException e) {
			throw new JSONException(e.getMessage());
		}
		subtitle = json.optString("subtitle", null);
	}

	public String getDateAsText() {
		return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH).format(mDate);
	}

	public int getColor() {
		return getColor(mName);
	}

	public int getLogo() {
		return getLogo(mName);
	}

	// An amount in euros, grouped as in French
	static String getAmountString(Context context, long amount) {
		// Groups the amount by thousands with the French separator, so 15000000 becomes 15 000 000
		// before it is put into draw_jackpot.
		return context.getString(R.string.draw_jackpot, NumberFormat.getIntegerInstance(Locale.FRENCH).format(amount));
	}

	static int getColor(String game) {
		switch (game) {
		case LOTO:
			return R.color.loto;
		case EUROMILLIONS:
			return R.color.euromillions;
		case KENO:
			return R.color.keno;
		default:
			return R.color.joker;
		}
	}

	static int getLogo(String game) {
		switch (game) {
		case LOTO:
			return R.drawable.logo_loto;
		case EUROMILLIONS:
			return R.drawable.logo_euromillions;
		case KENO:
			return R.drawable.logo_keno;
		default:
			return R.drawable.logo_joker;
		}
	}
}
