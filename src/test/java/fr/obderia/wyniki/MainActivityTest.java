/*
 * Launches MainActivity, runs its background loading, and checks the texts, colours, spans and
 * visibility of the result, draw and channel views. Views are reached through text and child,
 * where each index goes one level deeper. For example, text(results, 0, 1, 0, 2) is row 0, then
 * its child 1, that view's child 0, and then child 2.
 */
package fr.obderia.wyniki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import fr.obderia.wyniki.fragments.ChannelsFragment;
import fr.obderia.wyniki.fragments.ResultsFragment;
import fr.obderia.wyniki.views.RowResult;

public class MainActivityTest extends WynikiTestBase {

	/**
	 * The splash must cover the screen until the queued AsyncTasks run, and be gone afterwards.
	 */
	private ViewGroup showGames() {
		launch();
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.splash).getVisibility());
		runBackground();
		assertEquals(View.GONE, mActivity.findViewById(R.id.splash).getVisibility());
		return mActivity.findViewById(R.id.linearLayoutResults);
	}

	private static int headerColor(View row) {
		// A row's first child is its header, whose GradientDrawable colour is expected to be the
		// game's.
		return ((GradientDrawable) child(row, 0).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void resultsShowEachNumberType() {
		ViewGroup results = showGames();
		// There are five result rows: balls with stars, balls with chance, dotted, bordered and no
		// numbers.
		assertEquals(5, results.getChildCount());
		assertEquals("vendredi 11 octobre 2024", text(results, 0, 0, 1).getText().toString());
		assertEquals(color(R.color.euromillions), headerColor(results.getChildAt(0)));
		assertEquals(color(R.color.loto), headerColor(results.getChildAt(1)));

		// 0: balls in the game's colour, then the stars
		Spanned balls = (Spanned) text(results, 0, 1, 0, 0).getText();
		// There are seven numbers but five CircleSpans and two StarSpans, so the last two are
		// drawn as stars.
		assertEquals("5 12 23 34 45 3 9", balls.toString());
		RowResult.CircleSpan[] circles = balls.getSpans(0, balls.length(), RowResult.CircleSpan.class);
		assertEquals(5, circles.length);
		assertEquals(color(R.color.euromillions), ((GradientDrawable) circles[0].getDrawable()).getColor().getDefaultColor());
		assertEquals(2, balls.getSpans(0, balls.length(), RowResult.StarSpan.class).length);
		assertEquals("Code", text(results, 0, 1, 0, 1, 0).getText().toString());
		assertEquals("FR 123 4567", text(results, 0, 1, 0, 1, 1).getText().toString());
		// The third part of the code line stays hidden here; row 2 shows it with the multiplier
		// X3.
		assertEquals(View.GONE, text(results, 0, 1, 0, 1, 2).getVisibility());
		// shown() turns no-break spaces into plain ones, so amounts compare as written.
		assertEquals("Rang 1 : 1 gagnant(s) · 143 000 000 €", shown(text(results, 0, 1, 0, 2)));

		// 0 with the chance number, and the joker
		Spanned loto = (Spanned) text(results, 1, 1, 0, 0).getText();
		// There are two spaces before N° Chance. Six CircleSpans cover the five balls and the
		// chance number, which also gets one ChanceSpan.
		assertEquals("7 14 21 33 48  N° Chance 6", shown(text(results, 1, 1, 0, 0)));
		assertEquals(6, loto.getSpans(0, loto.length(), RowResult.CircleSpan.class).length);
		assertEquals(1, loto.getSpans(0, loto.length(), RowResult.ChanceSpan.class).length);
		assertEquals("Joker+", text(results, 1, 1, 0, 1, 0).getText().toString());
		assertEquals("1 234 567", text(results, 1, 1, 0, 1, 1).getText().toString());

		// 1: dotted, with the multiplier and no details
		assertTrue(text(results, 2, 1, 0, 0).getText().toString().startsWith("2 \u00B7 5 \u00B7 9 \u00B7 11"));
		assertEquals("X3", text(results, 2, 1, 0, 1, 2).getText().toString());
		assertEquals(View.VISIBLE, text(results, 2, 1, 0, 1, 2).getVisibility());
		assertEquals(View.GONE, text(results, 2, 1, 0, 2).getVisibility());

		// other: bordered in the game's colour
		TextView bordered = text(results, 3, 1, 0, 0);
		assertEquals("4 0 8 1 5 9 2", bordered.getText().toString());
		assertEquals(color(R.color.joker), bordered.getCurrentTextColor());
		assertTrue(bordered.getBackground() instanceof GradientDrawable);
		// This row's code line is hidden, while its third part gets a background filled in the
		// game's colour.
		assertEquals(View.GONE, child(results, 3, 1, 0, 1).getVisibility());
		assertEquals(color(R.color.joker), ((GradientDrawable) text(results, 3, 1, 0, 2).getBackground()).getColor().getDefaultColor());

		// no numbers: hidden
		assertEquals(View.GONE, text(results, 4, 1, 0, 0).getVisibility());
		assertEquals("A 1234 5678", text(results, 4, 1, 0, 1, 1).getText().toString());
	}

	@Test
	public void drawsShowTheirJackpot() {
		showGames();
		ViewGroup draws = mActivity.findViewById(R.id.linearLayoutDraws);
		// There are three draw rows. Row 0 shows a guaranteed-minimum note, which row 1 hides.
		assertEquals(3, draws.getChildCount());
		assertEquals("Jackpot du prochain tirage", text(draws, 0, 1, 0, 0).getText().toString());
		assertEquals("17 000 000 €", shown(text(draws, 0, 1, 0, 1)));
		assertEquals(color(R.color.euromillions), text(draws, 0, 1, 0, 1).getCurrentTextColor());
		assertEquals("minimum garanti", text(draws, 0, 1, 0, 2).getText().toString());
		// The play image is identified by the drawable resource it was created from.
		assertEquals(R.drawable.play_euromillions, shadowOf(((ImageView) child(draws, 0, 1).getChildAt(1)).getDrawable()).getCreatedFromResId());

		assertEquals(color(R.color.loto), text(draws, 1, 1, 0, 1).getCurrentTextColor());
		assertEquals(View.GONE, text(draws, 1, 1, 0, 2).getVisibility());
	}

	@Test
	public void channelsOpenUnderTheWaiterAndGoBack() {
		showGames();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());

		mActivity.findViewById(R.id.buttonChannels).performClick();
		idle();
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ChannelsFragment);
		Dialog waiter = ShadowDialog.getLatestDialog();
		// The click swaps in ChannelsFragment and shows a ProgressDialog while the channels are
		// read.
		assertTrue(waiter instanceof ProgressDialog && waiter.isShowing());

		// no way back while the channels are read
		mActivity.onBackPressed();
		idle();
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ChannelsFragment);

		runBackground();
		// Running the background read dismisses the waiter and fills three channel rows.
		assertFalse(waiter.isShowing());
		assertEquals(3, ((ViewGroup) mActivity.findViewById(R.id.linearLayoutChannels)).getChildCount());

		mActivity.findViewById(R.id.buttonBack).performClick();
		idle();
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ResultsFragment);
		assertEquals(5, ((ViewGroup) mActivity.findViewById(R.id.linearLayoutResults)).getChildCount());
		// Going back must not show another dialog; the latest one is still the waiter.
		assertSame(waiter, ShadowDialog.getLatestDialog());
	}
}
