/*
 * Adds the drawn numbers to a Game: the number and star lists and the chance, joker, numbers-plus
 * and multiplier strings, each null when absent. It also keeps the first rank's winners and prize
 * when the entry has them. getNumberType tells how the numbers are laid out, and getJockerTitle
 * picks the title for the joker or numbers-plus line.
 */
package fr.obderia.wyniki.objects;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.obderia.wyniki.R;

// The numbers drawn for a game
public class GameResult extends Game {

	public String[] numbers;
	public String[] stars;
	public String luck;
	public String joker;
	public String numbersPlus;
	public String multiplier;

	/**
	 * -1 marks an entry with no "winners" key; 0 is a real count.
	 */
	private int mWinners = -1;
	private long mPrize;

	public GameResult(JSONObject json) throws JSONException {
		super(json);
		numbers = toArray(json.optJSONArray("numbers"));
		stars = toArray(json.optJSONArray("stars"));
		luck = json.optString("luck", null);
		joker = json.optString("joker", null);
		numbersPlus = json.optString("numbersPlus", null);
		multiplier = json.optString("multiplier", null);
		if (json.has("winners")) {
			mWinners = json.getInt("winners");
			// A "winners" key without "prize" throws, which fails the whole entry.
			mPrize = json.getLong("prize");
		}
	}

	private static String[] toArray(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		String[] strings = new String[array.length()];
		// Each element is read as a string, so a number 7 in the file comes back as "7".
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	// 0: balls (with stars and chance number), 1: dotted list, other: bordered line
	public int getNumberType() {
		switch (mName) {
		case LOTO:
		case EUROMILLIONS:
			return 0;
		case KENO:
			return 1;
		default:
			return 2;
		}
	}

	public Spanned getJockerTitle(Context context) {
		// Joker wins over numbers plus when both are filled; empty strings count as absent.
		if (joker != null && joker.length() > 0) {
			return new SpannedString(context.getText(R.string.joker_title));
		}
		if (numbersPlus != null && numbersPlus.length() > 0) {
			return new SpannedString(context.getText(R.string.numbers_plus_title));
		}
		return null;
	}

	// The first rank's winners and prize, null when the data file has none
	public String getDetailsString(Context context) {
		if (mWinners < 0) {
			return null;
		}
		return context.getString(R.string.details, mWinners, getAmountString(context, mPrize));
	}
}
