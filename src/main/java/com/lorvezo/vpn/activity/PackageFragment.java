/*
 * Lists purchasable packages of one kind at a time in a tab, switching between two kinds with a
 * segmented control. When its activity is created it uses the package list cached in
 * Settings.Variable. If that list is null, empty or its fetch time has expired, GetPackageTask
 * fetches it and stores the list, channels and fetch time back there. The kind field is shared by
 * onSegmented and the task, so a fetch that finishes renders whichever kind is selected then, and
 * a Handler switches between a loading animation and the scroll view around the fetch.
 */
package com.lorvezo.vpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.FragmentActivity;
import com.lorvezo.vpn.activity.component.TabFragment;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.rmi.GetPackage;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.utils.DateUtil;

import java.util.Date;

public class PackageFragment extends TabFragment {
	/**
	 * Static reference that newInstance overwrites with the most recently created fragment.
	 */
	public static PackageFragment instance;
	
	public ScrollView sv_recharge;
	public LinearLayout paymentLayout;
	public LinearLayout supportLayout;
	public LinearLayout itemsLayout;
	public String firstTitle;
	public String lastTitle;
	/**
	 * Selected package kind: 2 for the first segment, which is the default, and 1 for the other.
	 */
	public Byte kind=2;
	
	public RelativeLayout loadLayout;
	public ImageView ivLoadAnim;
	public AnimationDrawable animation;
	
	/**
	 * Creates the fragment with its parent activity, which onViewShowed later uses to set the two
	 * segment titles.
	 */
	public static PackageFragment newInstance(FragmentActivity parent){
		instance = new PackageFragment();
		instance.parent = parent;
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.package_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		this.firstTitle = getString(R.string.monthly_plan);
		this.lastTitle = getString(R.string.traffic_plan);
		// Views are found on the activity, not the fragment's own view. The loading image's
		// drawable must be an AnimationDrawable or the cast below throws.
		this.loadLayout = activity.findViewById(R.id.rl_loading_anim);
		this.ivLoadAnim = this.loadLayout.findViewById(R.id.iv_loading_anim);
		this.animation = (AnimationDrawable) ivLoadAnim.getDrawable();
		this.sv_recharge = activity.findViewById(R.id.sv_recharge);
		this.paymentLayout = activity.findViewById(R.id.ll_package_payment);
		this.supportLayout = activity.findViewById(R.id.ll_package_support);
		if(Settings.Variable.isReview){
			paymentLayout.setVisibility(View.GONE);
			supportLayout.setVisibility(View.GONE);
		}
		this.itemsLayout = activity.findViewById(R.id.linear_amount_container);
		
		// A null, empty or expired cache starts a fetch, and in that case loadData runs from
		// onPostExecute instead of here.
		if (
				Settings.Variable.packages == null 
				|| Settings.Variable.packages.size() < 1
				|| DateUtil.isExpired(Settings.Variable.getPackageTime)) {
			new GetPackageTask().execute();
			return;
		}
		loadData(kind);
	}
	
	public final void loadData(byte kind){
		// With no cached list nothing is drawn and the loading view is left as it is.
		if(Settings.Variable.packages==null){
			return;
		}
		loadLayout.setVisibility(View.GONE);
		sv_recharge.setVisibility(View.VISIBLE);
		itemsLayout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		int count = Settings.Variable.packages.size();
		Activity activity = getActivity();
		int last = -1; // the last package of this kind
		// A first pass records the index of the last matching package; with kinds [2,1,2,1] and
		// kind 2, last ends as 2.
		for (int i = 0; i < count; i++) if (Settings.Variable.packages.get(i).getKind() == kind) last = i;
		for (int i = 0; i < count; i++) {
			PackageItem p = Settings.Variable.packages.get(i);
			if(p.getKind() != kind)continue;
			boolean isFirst = false, isLast = false;
			// The container was emptied above, so the first item added is the first of this kind;
			// in the [2,1,2,1] example, index 0 is first and index 2 is last, and a single match
			// is both.
			if (itemsLayout.getChildCount() == 0) isFirst = true;
			if (i == last) isLast = true;
			PackageItemView view = new PackageItemView(activity, p, isFirst, isLast);
			view.setLayoutParams(params);
			itemsLayout.addView(view);
		}
		itemsLayout.postInvalidate();
	}
	
	public void onViewShowed() {
		this.parent.setMultipleTitle(firstTitle, lastTitle);
	}

	@Override
	public void onViewVeiled() {
	}

	@Override
	public void onSegmented(RadioGroup rg, int id) {
		// Any id other than the first title button selects kind 1, and the list is rebuilt from
		// the cache without fetching again.
		if (id == R.id.rb_first_title) {
			kind=2;
			this.loadData(this.kind);
		}
		else{
			kind=1;
			this.loadData(this.kind);
		}
	}
	
	/**
	 * Message 1 hides the list and starts the loading animation, and message 2 reverses both.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				sv_recharge.setVisibility(View.GONE);
				loadLayout.setVisibility(View.VISIBLE);
				animation.start();
				break;
			case 2:
				loadLayout.setVisibility(View.GONE);
				sv_recharge.setVisibility(View.VISIBLE);
				animation.stop();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Fetches packages in the background; as a non-static inner class it holds the fragment, which
	 * is the lint warning this annotation silences.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetPackageTask extends AsyncTask<String, String, Boolean> {
		public GetPackage getPackage = new GetPackage();

		/**
		 * Private, so only the enclosing fragment can create the task.
		 */
		private GetPackageTask() {
		}

		@Override
		public Boolean doInBackground(String... args) {
			// onPostExecute decides from getResult rather than from this Boolean.
			return getPackage.doSubmit();
		}
		
		@Override
		public void onPostExecute(Boolean p) {
			super.onPostExecute(p);
			PackageResp resp = getPackage.getResult();
			// Only a non-null response with at least one item replaces the cache and its timestamp
			// and redraws the list. Otherwise the old cache stays as it was, and message 2 still
			// ends the loading view.
			if (resp != null && resp.items.size() > 0) {
				Settings.Variable.packages = resp.items;
				Settings.Variable.channels = resp.channels;
				Settings.Variable.getPackageTime = new Date();
				loadData(kind);
			}
			handler.sendEmptyMessage(2);
		}
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shows the loading view before the background work starts.
			handler.sendEmptyMessage(1);
		}
		@Override
		public void onCancelled() {
			super.onCancelled();
			// A cancelled fetch also ends the loading view.
			handler.sendEmptyMessage(2);
		}
	}
}
