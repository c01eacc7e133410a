/*
 * Builds one row of the package list from a PackageItem, showing its formatted price and currency,
 * an optional hot badge, its name and its description. The first and last flags pick a rounded top
 * or bottom background, and tapping the row opens ChoosePayChannel with the item passed as an
 * extra.
 */
package com.lorvezo.vpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.component.MoneyImageView;
import com.lorvezo.vpn.entity.PackageItem;

import java.text.DecimalFormat;

public class PackageItemView extends LinearLayout {
	
	public Activity activity;
	public boolean first;
	public boolean last;
	public PackageItem packageItem;
	
	public PackageItemView(Activity act, PackageItem item, boolean isFirst, boolean isLast) {
		super(act);
		activity = act;
		first = isFirst;
		last = isLast;
		packageItem = item;
		// Attached to this view so that the findViewById calls in init find the inflated children.
		LayoutInflater.from(activity).inflate(R.layout.package_list_item1, this, true);
		init();
	}
	
	public ImageView ivPurchaseHot;
	public MoneyImageView ivPurchaseMoney;
	public TextView tvPurchaseTitle;
	public TextView tvPurchaseDesc;
	public final void init() {
		ivPurchaseHot = findViewById(R.id.iv_purchase_hot);
		ivPurchaseMoney = findViewById(R.id.iv_recharge_money);
		tvPurchaseTitle = findViewById(R.id.tv_recharge_title);
		tvPurchaseDesc = findViewById(R.id.tv_recharge_desc);
		// Drops trailing zeros and keeps at most two decimals: 9.50 prints "9.5", 12.0 prints "12"
		// and 3.456 prints "3.46".
		DecimalFormat df = new DecimalFormat("####.##");
		ivPurchaseMoney.setAmount(df.format(packageItem.getPrice()), packageItem.getCurrency());
		if(packageItem.isHotFlag()){
			ivPurchaseHot.setVisibility(VISIBLE);
		}else{
			ivPurchaseHot.setVisibility(GONE);
		}
		tvPurchaseTitle.setText(packageItem.getName());
		tvPurchaseDesc.setText(packageItem.getDesc());
		View layout = findViewById(R.id.linear_recharge_amount);
		
		// first wins over last, so a sole item flagged as both gets only the top rounded
		// background and keeps its spacer.
		if (first) {
			layout.setBackgroundResource(R.drawable.view_bg_top_rounded_selector);
		} else if(last){
			layout.setBackgroundResource(R.drawable.view_bg_bottom_rounded_selector);
			findViewById(R.id.view_space).setVisibility(GONE);
		}

		layout.setOnClickListener(v -> {

			Intent intent = new Intent(activity, ChoosePayChannel.class);
			// Passing a PackageItem to putExtra compiles only because the class is Serializable or
			// Parcelable.
			intent.putExtra("packageItem", packageItem);
			activity.startActivity(intent);
		});
	}
}
