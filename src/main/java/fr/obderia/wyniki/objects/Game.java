package fr.obderia.wyniki.objects;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fr.obderia.wyniki.R;

// A draw of one of the games, as read from the data file
public class Game {

	public static final String LOTO = "loto";
	public static final String EUROMILLIONS = "euromillions";
	public static final String KENO = "keno";
	public static final String JOKER = "joker";

	public String name;
	public Date date;
	public String subtitle;

	public Game(JSONObject json) throws JSONException {
		name = json.getString("game");
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.getString("date"));
		} catch (ParseException e) {
			throw new JSONException(e.getMessage());
		}
		subtitle = json.optString("subtitle", null);
	}

	public String getDateAsText() {
		return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH).format(date);
	}

	public int getColor() {
		return getColor(name);
	}

	public int getLogo() {
		return getLogo(name);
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
