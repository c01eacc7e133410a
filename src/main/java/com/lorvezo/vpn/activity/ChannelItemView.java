/*
 * Builds one tappable row for a payment channel: an optional icon, the channel name, and a rounded
 * background for the first or last row. Tapping the row hands the channel to
 * ChoosePayChannel.doPay.
 */
package com.lorvezo.vpn.activity;

import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.utils.Tools;

public class ChannelItemView extends LinearLayout {

	public ChoosePayChannel activity;
	public boolean first;
	public boolean last;
	public PayChannel channel;

	public ChannelItemView(ChoosePayChannel act, PayChannel item, boolean isFirst, boolean isLast) {
		super(act);
		activity = act;
		first = isFirst;
		last = isLast;
		channel = item;
		init();
	}

	public ImageView ivChannelIcon;
	public TextView tvChannelName;
	public final void init() {
		// 12 dp converted to pixels. At density 2.0, pad is 24 and the icon becomes 72 by 72 px.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pad, pad, pad, pad);

		ivChannelIcon = new ImageView(activity);
		// getIdentifier returns 0 when no drawable has that name. In that case the icon view is
		// not added and the name starts the row.
		int resId = getResources().getIdentifier(Tools.toString(channel.getImgName()), "drawable", activity.getPackageName());
		if (resId > 0) {
			ivChannelIcon.setImageResource(resId);
			addView(ivChannelIcon, new LayoutParams(pad * 3, pad * 3));
		}

		tvChannelName = new TextView(activity);
		tvChannelName.setText(channel.getPayName());
		tvChannelName.setPadding(pad, 0, 0, 0);
		addView(tvChannelName);

		// first is checked before last, so a lone row that is both gets only the top-rounded
		// background. Middle rows keep the default background.
		if (first) {
			setBackgroundResource(R.drawable.view_bg_top_rounded_selector);
		} else if (last) {
			setBackgroundResource(R.drawable.view_bg_bottom_rounded_selector);
		}

		setOnClickListener(v -> activity.doPay(channel));
	}
}
