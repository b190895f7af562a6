/*
 * Opens MainActivity's channels screen and taps its rows. It checks each row's progress and check
 * views, the channels that ParseServer holds for this installation, and the events it receives.
 */
package fr.obderia.wyniki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelsTest extends WynikiTestBase {

	private ViewGroup mRows;

	/**
	 * The first runBackground finishes the launch's AsyncTasks. The click starts the reading of
	 * the channels, and the second runBackground completes it before the rows are taken.
	 */
	private void openChannels() {
		launch();
		runBackground();
		mActivity.findViewById(R.id.buttonChannels).performClick();
		idle();
		runBackground();
		mRows = mActivity.findViewById(R.id.linearLayoutChannels);
	}

	/** Taps the row: progress while Parse saves, then the check. */
	private void tap(int row) throws Exception {
		View progress = mRows.getChildAt(row).findViewById(R.id.progressBar);
		mRows.getChildAt(row).performClick();
		// Right after the click, before any background work runs, the row shows progress and hides
		// its check.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, mRows.getChildAt(row).findViewById(R.id.checkView).getVisibility());
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, mRows.getChildAt(row).findViewById(R.id.checkView).getVisibility());
	}

	private int check(int row) {
		// Returns the drawable resource id that the check's background was created from, for
		// comparison with R.drawable ids.
		return shadowOf(mRows.getChildAt(row).findViewById(R.id.checkView).getBackground()).getCreatedFromResId();
	}

	private List<String> serverChannels() throws Exception {
		// Reads the channels from the server, not from the local ParseInstallation.
		return sParse.getChannels(ParseInstallation.getCurrentInstallation().getInstallationId());
	}

	private List<String> events(int from) {
		List<String> events = new ArrayList<String>();
		// sParse lives for the whole class, so only events from index from onwards belong to this
		// test. Each event becomes "name action".
		for (JSONObject event : sParse.getEvents().subList(from, sParse.getEvents().size())) {
			events.add(event.optString("name") + " " + event.optJSONObject("dimensions").optString("action"));
		}
		return events;
	}

	@Test
	public void tapSubscribesThenUnsubscribes() throws Exception {
		int events = sParse.getEvents().size();
		openChannels();
		assertEquals(R.drawable.checkmark_empty, check(0));

		tap(0);
		assertEquals(R.drawable.checkmark_circled, check(0));
		assertEquals(Collections.singletonList("loto"), serverChannels());

		tap(0);
		assertEquals(R.drawable.checkmark_empty, check(0));
		assertEquals(Collections.emptyList(), serverChannels());

		waitFor(() -> sParse.getEvents().size() == events + 2);
		assertEquals(List.of("Notifications Abonnement", "Notifications Désabonnement"), events(events));
	}

	@Test
	public void serverErrorShowsItsToastAndRestoresTheRow() throws Exception {
		openChannels();
		tap(0);
		// Only the next save is refused, with code 155 and this message.
		sParse.failNextSave(155, "Quota dépassé pour ce mois");

		tap(1);
		assertEquals("Quota dépassé pour ce mois", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.checkmark_empty, check(1));
		// The refused channel is dropped locally as well, which leaves only loto.
		assertEquals(Collections.singletonList("loto"), ParseInstallation.getCurrentInstallation().getList("channels"));

		// the refused change is dropped: the next change is saved alone
		tap(0);
		assertEquals(R.drawable.checkmark_empty, check(0));
		assertEquals(Collections.emptyList(), serverChannels());
		// Subscribing row 2 leaves only keno on the server, so row 1's refused channel was never
		// sent again.
		tap(2);
		assertEquals(R.drawable.checkmark_circled, check(2));
		assertEquals(Collections.singletonList("keno"), serverChannels());
	}
}
