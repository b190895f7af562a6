/*
 * Adds the jackpot and a minimum flag to a Game. The getters give the prefix, the formatted
 * jackpot, and a suffix that is empty unless the draw is marked minimum, plus a play image chosen
 * by game name.
 */
package fr.obderia.wyniki.objects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import fr.obderia.wyniki.R;

// The next draw of a game and its jackpot
public class GameDraw extends Game {

	private long mJackpot;
	private boolean mMinimum;

	public GameDraw(JSONObject json) throws JSONException {
		super(json);
		mJackpot = json.getLong("jackpot");
		// A missing "minimum" key counts as false, while a missing "jackpot" key throws.
		mMinimum = json.optBoolean("minimum", false);
	}

	public String getPrefixString(Context context) {
		return context.getString(R.string.draw_prefix);
	}

	public String getJackpotString(Context context) {
		return getAmountString(context, mJackpot);
	}

	public String getSuffixString(Context context) {
		return mMinimum ? context.getString(R.string.draw_suffix_minimum) : "";
	}

	public int getPlayImage() {
		switch (mName) {
		case LOTO:
			return R.drawable.play_loto;
		case EUROMILLIONS:
			return R.drawable.play_euromillions;
		case KENO:
			return R.drawable.play_keno;
		default:
			return R.drawable.play_joker;
		}
	}
}
