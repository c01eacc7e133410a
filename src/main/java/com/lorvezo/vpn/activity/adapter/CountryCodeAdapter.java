/*
 * Lists country entries as rows with a flag, dialing code and name, and puts a letter header above
 * the first entry of each run that shares a pinyin initial. getCount reports zero while the list
 * is null. getView inflates a row only when no recycled view is passed in and caches its child
 * views in a ViewHolder stored as the view's tag. A recycled row gets its holder back from the
 * tag, and every field is then bound again.
 */
package com.lorvezo.vpn.activity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.utils.FileUtil;

import java.util.List;

public class CountryCodeAdapter extends BaseAdapter {

	public LayoutInflater inflater;

	/**
	 * The list is held by reference, and setCountryCodeList swaps it without calling
	 * notifyDataSetChanged, so the refresh has to be triggered separately.
	 */
	public List<CountryCode> countryCodeList;
	
	public static class AlphaClickListener implements
			View.OnClickListener {
		private AlphaClickListener() {
		}

		@Override
		public void onClick(View v) {
		}
	}
	
	public AlphaClickListener alphaClickListener;
	

	/**
	 * Holds child views that are looked up once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		public TextView tvAlpha;
		public TextView tvTelCode;
		public ImageView ivIsoCode;
		public TextView tvName;
	}

	public CountryCodeAdapter(Activity activity, List<CountryCode> countryCodeList) {
		this.countryCodeList = countryCodeList;
		inflater = LayoutInflater.from(activity);
		alphaClickListener = new AlphaClickListener();
		
	}
	
	public void setCountryCodeList(List<CountryCode> countryCodeList) {
		this.countryCodeList = countryCodeList;
	}
	
	public List<CountryCode> getCountryCodeList() {
		return this.countryCodeList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (countryCodeList != null) {
			count = countryCodeList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return countryCodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryCode countryCode = countryCodeList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.countrycode_item, null);
			holder.tvAlpha = convertView.findViewById(R.id.tv_alpha);
			holder.tvTelCode = (TextView) convertView
					.findViewById(R.id.tv_telcode);
			holder.ivIsoCode = (ImageView) convertView
					.findViewById(R.id.iv_country);
			holder.tvName = convertView.findViewById(R.id.tv_name);
			holder.tvAlpha.setOnClickListener(alphaClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The header letter is the first character of pinyin, so every entry needs a non-empty
		// pinyin. The header shows only when this letter differs from the previous entry's, e.g.
		// "Bo" after "Ba" hides it, which keeps one header per letter only if the list is sorted
		// by pinyin.
		String alpha = countryCodeList.get(position).pinyin
				.substring(0, 1);
		if (position == 0) {
			holder.tvAlpha.setVisibility(View.VISIBLE);
			holder.tvAlpha.setText(alpha);
		} else {
			String preAlpha = countryCodeList
					.get(position - 1).pinyin.substring(0, 1);
			if (alpha.equals(preAlpha)) {
				holder.tvAlpha.setVisibility(View.GONE);
			} else {
				holder.tvAlpha.setVisibility(View.VISIBLE);
				holder.tvAlpha.setText(alpha);
			}
		}
		// The flag is loaded from assets at flag/<isoCode>.png. A null bitmap sets the default
		// drawable, which also replaces a flag left over from a recycled row.
		String icon = "flag/"+countryCode.isoCode+".png";
		Bitmap bitmap = FileUtil.getAssetsImage(convertView.getContext(), icon);
		if (bitmap != null) {
			holder.ivIsoCode.setImageBitmap(bitmap);
		} else {
			holder.ivIsoCode.setImageResource(R.drawable.flag_default);
		}
		holder.tvTelCode.setText(countryCode.telCode);
		holder.tvName.setText(countryCode.name);
		return convertView;
	}

}
