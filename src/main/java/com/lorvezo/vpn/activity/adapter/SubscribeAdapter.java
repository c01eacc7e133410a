/*
 * Shows purchasable subscription packages as single-choice rows with an icon, title, price and
 * validity text. setList filters the given items, works out the cheapest monthly fee and the
 * default choice, and fills selectedMap with each kept row's checked state. setSelected later
 * moves the check to one row. Until setList stores a list, getCount reports no rows. Both setters
 * refresh the view with notifyDataSetChanged.
 */
package com.lorvezo.vpn.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.utils.CurrencyUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeAdapter extends BaseAdapter {

	public Activity activity;
	public LayoutInflater inflater;
	public List<PackageItem> list;
	public Map<Integer, ViewHolder> holderMap = new HashMap<Integer, ViewHolder>();
	
	/**
	 * Maps row position to checked state. getView unboxes the entry for each position it draws, so
	 * every drawn position needs an entry.
	 */
	public Map<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

	public SubscribeAdapter(Activity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}

	public static class ViewHolder {
		public ImageView ivCheck;
		public ImageView ivImage;
		public TextView tvTitle;
		public TextView tvPrice;
		public TextView tvValid;
	}

	public static class Result {
		
		/**
		 * Starts at 2.99 and only goes down, when a kept plan costs less per month.
		 */
		public double minMonthlyFee = 2.99;
		public PackageItem selectedItem = null;
	}

	/**
	 * Null or empty input returns the defaults (2.99 and no selected item) without touching the
	 * list or refreshing.
	 */
	public Result setList(List<PackageItem> items) {
		Result result = new Result();
		if (items != null && items.size() >= 1) {
			list = new ArrayList<>();
			int i = 0;
			// The last input item starts as the default choice. A kept item already flagged hot
			// takes over and clears the previous default's flag. If no kept item is flagged,
			// selectedItem stays the last input item even when the filter dropped it.
			PackageItem hotItem = items.get(items.size()-1);
			hotItem.setHotFlag(true);
			for (PackageItem pi : items) {
				// Only kind 2 items with a non-empty subscribe value are kept, and they are
				// renumbered from 0 in list order.
				if (pi.getKind() == 2 && !StringUtil.isEmpty(pi.getSubscribe())) {
					if (pi.getUnits() == 8) {
						// The per-month fee for units 8 is price divided by quantity, and for
						// units 9 it is price divided by quantity times 12. For example, 23.94
						// with quantity 6 gives 3.99, and 19.99 with units 9 and quantity 1 gives
						// about 1.67.
						double money = pi.getPrice()/pi.getQuantity();
						if (money < result.minMonthlyFee) {
							result.minMonthlyFee = money;
						}
					} else if (pi.getUnits() == 9) {
						double money = pi.getPrice()/(pi.getQuantity()*12);
						if (money < result.minMonthlyFee) {
							result.minMonthlyFee = money;
						}
					}
					if (pi.isHotFlag()) {
						hotItem.setHotFlag(false);
						hotItem = pi;
					}
					selectedMap.put(i, pi.isHotFlag());
					list.add(pi);
					i++;
				}
			}
			result.selectedItem = hotItem;
			this.notifyDataSetChanged();
		}
		return result;
	}
	
	/**
	 * Clears every row, then checks one, which gives a single selection. A position outside the
	 * list is still stored as true.
	 */
	public void setSelected(int position) {
		for (int i=0; i<getCount(); i++) {
			selectedMap.put(i, false);
		}
		selectedMap.put(position, true);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (list != null) {
			count = list.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PackageItem pi = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.subscribe_list_item, null);
			holder.ivCheck = convertView.findViewById(R.id.iv_subscribe_check);
			holder.ivImage = convertView.findViewById(R.id.iv_subscribe_image);
			holder.tvTitle = convertView.findViewById(R.id.tv_subscribe_title);
			holder.tvPrice = convertView.findViewById(R.id.tv_subscribe_price);
			holder.tvValid = convertView.findViewById(R.id.tv_subscribe_valid);
			convertView.setTag(holder);
			holderMap.put(position, holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 根据selectedMap来设置选中状况
		holder.tvTitle.setText(pi.getName());
		holder.ivCheck.setSelected(selectedMap.get(position));
		String label = activity.getString(R.string.price_colon);
		String symbol = CurrencyUtil.toSymbol(pi.getCurrency());
		String price = String.format("%.2f", pi.getPrice());
		holder.tvPrice.setText(label+symbol+" "+price);
		// For units 8, quantities 1, 3, 6 and 12 get fixed icons and validity strings, and any
		// other quantity gets a generic icon with the count and the months string. For units 9,
		// quantity 1 gets the yearly icon and any other quantity gets the count with the year
		// string. Other units leave the icon and validity as the recycled row had them.
		switch (pi.getUnits()) {
			case 8: {
				switch ((int) pi.getQuantity()) {
					case 1:
						holder.ivImage.setImageResource(R.drawable.icon_monthly);
						holder.tvValid.setText(activity.getString(R.string.monthly_validity));
						break;
					case 3:
						holder.ivImage.setImageResource(R.drawable.icon_quarterly);
						holder.tvValid.setText(activity.getString(R.string.quarterly_validity));
						break;
					case 6:
						holder.ivImage.setImageResource(R.drawable.icon_semiyearly);
						holder.tvValid.setText(activity.getString(R.string.semiyearly_validity));
						break;
					case 12:
						holder.ivImage.setImageResource(R.drawable.icon_yearly);
						holder.tvValid.setText(activity.getString(R.string.yearly_validity));
						break;
					default: {
						holder.ivImage.setImageResource(R.drawable.icn_buy_car);
						label = activity.getString(R.string.validity_colon);
						String months = activity.getString(R.string.months);
						holder.tvValid.setText(label + pi.getQuantity() + months);
					}
				}
				break;
			}
			case 9: {
				if ((int) pi.getQuantity() == 1) {
					holder.ivImage.setImageResource(R.drawable.icon_yearly);
					holder.tvValid.setText(activity.getString(R.string.yearly_validity));
				} else {
					holder.ivImage.setImageResource(R.drawable.icn_buy_car);
					label = activity.getString(R.string.validity_colon);
					String years = activity.getString(R.string.year);
					holder.tvValid.setText(label + pi.getQuantity() + years);
				}
				break;
			}
		}
		return convertView;
	}

}
