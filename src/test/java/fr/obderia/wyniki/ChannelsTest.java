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

	private View mRow;
	private View mCheck;
	private View mProgress;

	private void openChannels() {
		launch();
		runBackground();
		mActivity.findViewById(R.id.buttonChannels).performClick();
		idle();
		runBackground();
		mRow = ((ViewGroup) mActivity.findViewById(R.id.linearLayoutChannels)).getChildAt(0);
		mCheck = mRow.findViewById(R.id.checkView);
		mProgress = mRow.findViewById(R.id.progressBar);
	}

	/** Taps the row: progress while Parse saves, then the check. */
	private void tap() throws Exception {
		mRow.performClick();
		assertEquals(View.VISIBLE, mProgress.getVisibility());
		assertEquals(View.GONE, mCheck.getVisibility());
		waitFor(() -> mProgress.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, mCheck.getVisibility());
	}

	private int check() {
		return shadowOf(mCheck.getBackground()).getCreatedFromResId();
	}

	private List<String> serverChannels() throws Exception {
		return sParse.getChannels(ParseInstallation.getCurrentInstallation().getInstallationId());
	}

	private List<String> events(int from) {
		List<String> events = new ArrayList<String>();
		for (JSONObject event : sParse.getEvents().subList(from, sParse.getEvents().size())) {
			events.add(event.optString("name") + " " + event.optJSONObject("dimensions").optString("action"));
		}
		return events;
	}

	@Test
	public void tapSubscribesThenUnsubscribes() throws Exception {
		int events = sParse.getEvents().size();
		openChannels();
		assertEquals(R.drawable.checkmark_empty, check());

		tap();
		assertEquals(R.drawable.checkmark_circled, check());
		assertEquals(Collections.singletonList("loto"), serverChannels());

		tap();
		assertEquals(R.drawable.checkmark_empty, check());
		assertEquals(Collections.emptyList(), serverChannels());

		waitFor(() -> sParse.getEvents().size() == events + 2);
		assertEquals(List.of("Notifications Abonnement", "Notifications Désabonnement"), events(events));
	}

	@Test
	public void serverErrorShowsItsToastAndRestoresTheRow() throws Exception {
		openChannels();
		sParse.failNextSave(141, "Serveur indisponible");

		tap();
		assertEquals("Serveur indisponible", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.checkmark_empty, check());
		assertEquals(Collections.emptyList(), serverChannels());

		// the next tap subscribes again
		tap();
		assertEquals(R.drawable.checkmark_circled, check());
		assertEquals(Collections.singletonList("loto"), serverChannels());
	}
}
