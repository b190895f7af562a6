/*
 * Shows a dialog whose list adapter reads a private copy of the manager's notifications. refresh()
 * replaces that copy and redraws the list; it runs once when the wall is built and again whenever
 * the manager merges a fetch while this wall is its current one. A tap on a row marks that
 * notification read and redraws. It then either runs the notification's in-app action by name
 * through the manager, or opens its URL with the tags replaced and closes the wall without
 * animation.
 */
package com.norvinex.appbooster.jar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.norvinex.appbooster.jar.tools.af_ImageLoader;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.xml.af_xml_animations;
import com.norvinex.appbooster.jar.xml.af_xml_notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification wall: a dialog listing the notifications as
 * af_xml_notification rows. A tap on a row marks it read and runs its in-app
 * action, or opens its URL.
 */
public final class af_NotificationsWall extends Dialog {

	private static final String TAG = "af_NotificationsWall";

	private final ListView mListView;
	/**
	 * The adapter reads only this copy, so notifications the manager receives later show up only
	 * after refresh() refills it.
	 */
	private final List<af_Notification> mNotifications = new ArrayList<af_Notification>();

	af_NotificationsWall(Activity pActivity) {
		super(pActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mListView = new ListView(pActivity);
		mListView.setId(android.R.id.list);
		mListView.setBackgroundColor(0xFFEEEEEE);
		mListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mNotifications.size();
			}

			@Override
			public af_Notification getItem(int position) {
				return mNotifications.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				af_Notification notif = getItem(position);
				// A new row is built on every call and convertView is never reused, so each scroll
				// builds fresh rows.
				af_xml_notification row = new af_xml_notification(parent.getContext(), notif);
				row.tv_title.setText(notif.title);
				row.tv_content.setText(notif.content);
				if (notif.sponsored) {
					row.tv_sponsored.setText("Sponsored");
				}
				// The large icon wins: the small icon, sized to the title's text and drawn into
				// the title, is used only when iconurl is null; both loads get the read flag.
				if (notif.iconurl != null) {
					af_ImageLoader.start(notif.iconurl, row.iv_icon, true, notif.read);
				} else if (notif.smalliconurl != null) {
					af_ImageLoader.start_hidden((int) row.tv_title.getTextSize(), notif.smalliconurl, row.tv_title, 0, notif.read);
				}
				// goOut is true whenever url is set, so non-sponsored URL notifications get the
				// arrow in the same text view that sponsored ones use for their label.
				if (notif.goOut && !notif.sponsored) {
					af_ImageLoader.start_hidden((int) row.tv_sponsored.getTextSize(), af_Config.IMG_MORE_ARROW, row.tv_sponsored, 2, notif.read);
				}
				return row;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				af_Notification notif = mNotifications.get(position);
				// This is the same object the manager holds, so read stays set there too, and
				// merge() keeps it when the server sends the notification again.
				notif.read = true;
				((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();

				// When a notification has both an action and a URL, only the action runs.
				if (notif.action != null) {
					// closes the wall once the action ran
					af_NotificationsManager.getInstance().launchInAppAction(notif.action, notif.params);
				} else if (notif.url != null) {
					af_Log.d(TAG, "open " + notif.url);
					// The manager fills the URL's tags with the device id, SDK token, notification
					// id and type before the URL is parsed.
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(af_NotificationsManager.getInstance().replaceUrlTags(notif))));
					close(false);
				}
			}
		});
		setContentView(mListView);
		refresh();
	}

	// lists the notifications the manager knows now
	void refresh() {
		// Clearing first makes a refresh replace the rows rather than append duplicates of ones
		// already shown.
		mNotifications.clear();
		mNotifications.addAll(af_NotificationsManager.getInstance().getNotifications());
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Close the wall.
	 * @param pAnimated true to slide it out first.
	 */
	public void close(boolean pAnimated) {
		// With animation, the dialog stays shown until the slide ends and dismiss() runs;
		// dismissing also clears the manager's reference through its dismiss listener.
		if (pAnimated) {
			Animation out = af_xml_animations.slide_down_out();
			out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dismiss();
				}
			});
			mListView.startAnimation(out);
		} else {
			dismiss();
		}
	}
}
