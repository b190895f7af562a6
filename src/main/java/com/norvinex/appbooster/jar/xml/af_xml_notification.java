/*
 * A RelativeLayout that builds one 68dp list row for an af_Notification. Its background depends on
 * whether the notification is read. It has a 1dp white top line, a 1dp gray bottom line, a left
 * unread strip, an icon that starts hidden, a bold one-line title, two lines of content pinned to
 * the bottom, and a bottom-right label styled by the sponsored and goOut flags. All children are
 * built once in the constructor. The icon, title, content and label are exposed as public fields
 * for callers to fill, and the icon must be made visible by the caller. Siblings are positioned
 * through the fixed ids below.
 */
package com.norvinex.appbooster.jar.xml;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.views.af_unreadmarker;

public class af_xml_notification extends RelativeLayout
{
	/**
	 * These ids link siblings through RIGHT_OF and ALIGN_TOP rules. They need to be unique only
	 * within this layout.
	 */
	final int id_iv_icon = 0xAF000002;
	final int id_tv_title = 0xAF000003;
	final int id_unread = 0xAF000004;
	
	public final ImageView iv_icon;
	public final TextView tv_title;
	public final TextView tv_content;
	public final TextView tv_sponsored;
	
	/**
	 * The unread background gradient, used when the notification gives no bgcolor of its own.
	 */
	final int[] unread_bg_colors = new int[] { 0xFFF6F6F6, 0xFFEEEEEE };
	final int[] sponsored_colors = new int[] { 0xFF646464, 0xFF454545 };
	
public af_xml_notification (Context cx, final af_Notification notif)
{
	super(cx);
	
	// Must be set before the first dpToPx call. The field otherwise defaults to 0, which would
	// make every size computed below 0 pixels.
	mScale = cx.getResources().getDisplayMetrics().density;
	
	// Uses AbsListView.LayoutParams so the row can be a child of a list view. The height is 68dp.
	setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dpToPx(68)));
	
	// An unread row uses notif.bgcolor when it is set and the light gradient otherwise. A read row
	// gets a flat 0xFFEEEEEE, the same as the gradient's lower color.
	if (!notif.read)
	{
		if(notif.bgcolor != null)
			setBackgroundColor(notif.bgcolor);
		else
		{
			GradientDrawable gd = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, unread_bg_colors);
			setBackgroundDrawable (gd);
		}
	}
	else
		setBackgroundColor (0xFFEEEEEE);
	
	LinearLayout lltop = new LinearLayout(cx);
	lltop.setBackgroundColor(0xFFFFFFFF);
	RelativeLayout.LayoutParams rllptop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
	rllptop.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	lltop.setLayoutParams(rllptop);
	addView(lltop);
	
	LinearLayout llbottom = new LinearLayout(cx);
	llbottom.setBackgroundColor(0xFFAAAAAA);
	RelativeLayout.LayoutParams rllpbottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
	rllpbottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	llbottom.setLayoutParams(rllpbottom);
	addView(llbottom);
	
	
	// The marker draws a 4dp by 68dp strip inside a 5dp-wide, full-height slot at the left edge,
	// with a 5dp gap to its right.
	af_unreadmarker unread = new af_unreadmarker (cx, dpToPx(4), dpToPx(68));
	unread.setId(id_unread);
	RelativeLayout.LayoutParams rllp_unread = new RelativeLayout.LayoutParams(dpToPx(5), RelativeLayout.LayoutParams.MATCH_PARENT);
	rllp_unread.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	rllp_unread.setMargins(0, 0, dpToPx(5), 0);
	unread.setLayoutParams(rllp_unread);
	
	// INVISIBLE, unlike GONE, keeps the strip's width, so the icon and text start at the same x
	// for read and unread rows.
	if(notif.read)
		unread.setVisibility(View.INVISIBLE);
	
	addView(unread);
	
	int iconsize = 48;
	iv_icon = new ImageView(cx);
	iv_icon.setId(id_iv_icon);
	RelativeLayout.LayoutParams rllp_iv_icon = new RelativeLayout.LayoutParams(dpToPx(iconsize), dpToPx(iconsize));
	rllp_iv_icon.addRule(RelativeLayout.RIGHT_OF, id_unread);
	
	int topmargin = 8;
	
	rllp_iv_icon.setMargins(0, dpToPx(topmargin), dpToPx(5), 0);
	
	iv_icon.setLayoutParams(rllp_iv_icon);
	iv_icon.setScaleType(ImageView.ScaleType.FIT_XY);
	// The icon starts GONE. While it is GONE, RelativeLayout resolves RIGHT_OF on the icon through
	// the icon's own anchor, so the title then sits beside the unread strip.
	iv_icon.setVisibility(View.GONE);
	addView(iv_icon);
	
	
	tv_title = new TextView (cx);
	tv_title.setId(id_tv_title);
	tv_title.setTypeface(Typeface.DEFAULT_BOLD);
	tv_title.setTextColor (!notif.read ? 0xFF171717 : 0xFF999999);
	tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	tv_title.setSingleLine (true);
	tv_title.setCompoundDrawablePadding(dpToPx(2));
	
	tv_title.setEllipsize(TextUtils.TruncateAt.END);
	RelativeLayout.LayoutParams rllp_tv_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	rllp_tv_title.addRule(RelativeLayout.RIGHT_OF, id_iv_icon);
	
	// With a large icon URL, the title's top aligns with the icon. With neither URL, it gets a 6dp
	// left inset and an 8dp top margin. With only a small icon URL, it gets the 8dp top margin
	// alone.
	if(notif.iconurl != null)
		rllp_tv_title.addRule (RelativeLayout.ALIGN_TOP, id_iv_icon);
	else if(notif.smalliconurl == null)
		rllp_tv_title.setMargins (dpToPx(6), dpToPx(topmargin), 0, 0);
	else
		rllp_tv_title.setMargins (0, dpToPx(topmargin), 0, 0);
	
	tv_title.setLayoutParams (rllp_tv_title);
	
	addView(tv_title);
	
	tv_content = new TextView (cx);
	tv_content.setTextColor (!notif.read ? 0xFF171717 : 0xFF999999);
	tv_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	
	RelativeLayout.LayoutParams rllp_tv_content = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	// The content is anchored to the bottom and to the unread strip, not to the icon. It gets a
	// 6dp left inset only when neither icon URL is set.
	rllp_tv_content.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	rllp_tv_content.addRule(RelativeLayout.RIGHT_OF, id_unread);
	
	if(notif.iconurl == null && notif.smalliconurl == null)
		rllp_tv_content.setMargins (dpToPx(6), 0, 0, 0);
	
	tv_content.setLayoutParams(rllp_tv_content);
	// Exactly two lines tall, with any overflow cut off with an ellipsis at the end.
	tv_content.setLines(2);
	tv_content.setEllipsize(TextUtils.TruncateAt.END);
	addView(tv_content);
	
	// tv_sponsored is created on every path, so the field is never null. sponsored wins over
	// goOut. Every variant is pinned to the bottom-right corner.
	if (notif.sponsored) {
		tv_sponsored = new TextView(cx);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, sponsored_colors);
		gd.setCornerRadius(dpToPx(4));
		tv_sponsored.setBackgroundDrawable(gd);
		tv_sponsored.setTextColor(0xFFFFFFFF);
		tv_sponsored.setPadding(dpToPx(4), dpToPx(1), dpToPx(4), dpToPx(1));
		tv_sponsored.setTypeface(Typeface.DEFAULT_BOLD);
		tv_sponsored.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, dpToPx(2), dpToPx(2));
		tv_sponsored.setLayoutParams(params);
		
		addView(tv_sponsored);
	} else if(notif.goOut) {
		tv_sponsored = new TextView(cx);
		
		tv_sponsored.setTypeface(Typeface.DEFAULT_BOLD);
		tv_sponsored.setTextColor (!notif.read ? 0xFF171717 : 0xFF999999);
		tv_sponsored.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv_sponsored.setCompoundDrawablePadding(dpToPx(2));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, dpToPx(1), dpToPx(1));
		tv_sponsored.setLayoutParams(params);
		addView(tv_sponsored);
	}
	else {
		// Neither flag is set, so this label is left unstyled for the caller to fill.
		tv_sponsored = new TextView(cx);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 0, dpToPx(1), dpToPx(1));
		tv_sponsored.setLayoutParams(params);
		addView(tv_sponsored);
	}
}

	private float mScale;

	/**
	 * Adds 0.5 before truncating so the result rounds to the nearest pixel, so 5dp at a density of
	 * 1.5 gives 7.5 + 0.5, which is 8.
	 */
	private int dpToPx(float dp)
	{
		return (int) (dp * mScale + 0.5f);
		
	}
}
