/*
 * Shows VPN server nodes as rows with a country flag, name, measured delay and load percentage,
 * under group headers. A non-null list passed to the constructor is used directly, and a null one
 * keeps the empty list. getView reuses rows through the NodeItemHolder kept in each view's tag,
 * and while binding it records each node's IP address in mapPos. Headers come from comparing a
 * node's group with the one before it, so nodes of one group must be adjacent to get one header
 * each.
 */
package com.lorvezo.vpn.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerNodeAdapter extends BaseAdapter {

	public Context context;
	public LayoutInflater inflater;
	public List<NodeBase> profiles = new ArrayList<NodeBase>();
	/**
	 * Filled only as rows are drawn: it maps ipAddr to the position where that address was last
	 * bound, and a later node with the same address overwrites the earlier entry.
	 */
	public Map<String, Integer> mapPos = new HashMap<String, Integer>();

	public static class AlphaClickListener implements View.OnClickListener {
		private AlphaClickListener() {
		}

		@Override
		public void onClick(View v) {
		}
	}

	public static class NodeItemHolder {
		public ImageView iv_node_flag;
		public TextView tv_alpha;
		public View view_alpha_sapce;
		public TextView tv_node_name;
		public TextView tv_node_delay;
		public TextView tv_node_loads;
	}

	public AlphaClickListener alphaClickListener;

	public ServerNodeAdapter(Context context, List<NodeBase> list) {
		this.context = context;
		if (list != null) {
			profiles = list;
		}
		inflater = LayoutInflater.from(context);
		alphaClickListener = new AlphaClickListener();
	}

	public List<NodeBase> getProfiles() {
		return profiles;
	}

	@Override
	public int getCount() {
		if (profiles == null) {
			return 0;
		}
		return profiles.size();
	}

	@Override
	public NodeBase getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are node hash codes rather than positions, so two nodes with equal hashCode results
		// share an id.
		return profiles.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NodeBase profile = profiles.get(position);
		mapPos.put(profile.ipAddr, position);
		NodeItemHolder holder = null;
		if (convertView == null) {
			holder = new NodeItemHolder();
			convertView = inflater.inflate(R.layout.list_item_nodes, null);

			holder.iv_node_flag = (ImageView) convertView
					.findViewById(R.id.iv_node_flag);
			holder.tv_alpha = convertView.findViewById(R.id.tv_alpha);
			holder.view_alpha_sapce = convertView
					.findViewById(R.id.view_alpha_sapce);

			holder.tv_node_name = (TextView) convertView
					.findViewById(R.id.tv_node_name);
			holder.tv_node_delay = (TextView) convertView
					.findViewById(R.id.tv_node_delay);
			holder.tv_node_loads = (TextView) convertView
					.findViewById(R.id.tv_node_loads);
			holder.tv_alpha.setOnClickListener(alphaClickListener);
			convertView.setTag(holder);
		} else {
			holder = (NodeItemHolder) convertView.getTag();
		}
		// An empty country code skips the asset lookup. Otherwise flag/<code>.png is tried, and
		// the default flag stands in when no bitmap comes back.
		if (StringUtil.isEmpty(profile.code)) {
			holder.iv_node_flag.setImageResource(R.drawable.flag_default);
		} else {
			String icon = "flag/"+profile.code+".png";
			Bitmap bitmap = FileUtil.getAssetsImage(this.context, icon);
			if (bitmap != null) {
				holder.iv_node_flag.setImageBitmap(bitmap);
			} else {
				holder.iv_node_flag.setImageResource(R.drawable.flag_default);
			}
		}
		String alpha = Tools.toString(profiles.get(position).group);
		// The header and spacer are set visible or gone on every bind, because a recycled row may
		// still carry the opposite state.
		if (position == 0) {
			holder.view_alpha_sapce.setVisibility(View.VISIBLE);
			holder.tv_alpha.setVisibility(View.VISIBLE);
			holder.tv_alpha.setText(alpha);
		} else {
			if (alpha.equals(profiles.get(position - 1).group)) {
				holder.tv_alpha.setVisibility(View.GONE);
				holder.view_alpha_sapce.setVisibility(View.GONE);
			} else {
				holder.view_alpha_sapce.setVisibility(View.VISIBLE);
				holder.tv_alpha.setVisibility(View.VISIBLE);
				holder.tv_alpha.setText(alpha);
			}
		}
		holder.tv_node_name.setText(profile.name);
		// A delay below 1 counts as unmeasured and shows "--", and a delay above 300 turns red.
		// For example, 0 gives "--" in black, 350 gives "350ms" in red, and 300 stays black.
		String delayStr = profile.delay < 1 ? "--" : profile.delay + "ms";
		holder.tv_node_delay.setText(delayStr);
		int warningColor = convertView.getResources().getColor(R.color.red);
		int commonColor = convertView.getResources()
				.getColor(android.R.color.black);
		if (profile.delay > 300) {
			holder.tv_node_delay.setTextColor(warningColor);
		} else {
			holder.tv_node_delay.setTextColor(commonColor);
		}
		holder.tv_node_loads.setText(profile.load + "%");
		return convertView;
	}

}
