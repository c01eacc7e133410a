/*
 * Tab page that shows the user's account label, days left and traffic left, and lets the user
 * switch four on/off settings kept in the default shared preferences. onCreateView caches
 * resources and preferences. onActivityCreated looks up the views through the host activity and
 * registers this object as the click and radio-group listener. onResume calls onViewShowed to
 * refresh the texts and radio states from Settings.Variable and the preferences. Radio changes
 * reach onCheckedChanged, which writes the matching preference key; the buttons open other
 * screens, run the upgrade check, or stop and close the app.
 */
package com.lorvezo.vpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.FragmentActivity;
import com.lorvezo.vpn.activity.component.TabFragment;
import com.lorvezo.vpn.activity.task.CheckUpgradeTask;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;
import com.lorvezo.vpn.utils.Tools;

import java.text.DecimalFormat;

/**
 * 个人中心
 */
public class PersonalFragment extends TabFragment implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	/**
	 * Static reference to the fragment most recently built by newInstance.
	 */
	public static PersonalFragment instance;

	public Context context;
	public Resources res;

	public TextView tvAccount;
	public TextView tvExpiry;
	public TextView tvTraffic;
	public RadioGroup rgNotify;
	public RadioGroup rgConfuse;
	public RadioGroup rgNetChange;
	public RadioGroup rgScreenClose;
	public RadioButton rb_open_route;
	public RadioButton rb_close_route;
	public RadioButton rb_open_confuse;
	public RadioButton rb_close_confuse;
	public RadioButton rb_open_netchange;
	public RadioButton rb_close_netchange;
	public RadioButton rb_open_screenoff;
	public RadioButton rb_close_screenoff;
	public Button btBindPhone;
	public Button btChangeAccount;
	public Button btChangePassword;
	public Button btCheckUpgrade;
	public Button btExitApp;
	/**
	 * Filled in onCreateView, so onViewShowed and onCheckedChanged depend on onCreateView having
	 * run first.
	 */
	public SharedPreferences sp;

	/**
	 * Stores the new fragment in the static field and gives it the host activity as parent;
	 * onViewShowed uses parent for the title, and onClick casts it to MainActivity on exit.
	 */
	public static PersonalFragment newInstance(FragmentActivity parent) {
		instance = new PersonalFragment();
		instance.parent = parent;
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		res = getResources();
		context = getContext();
		sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		return inflater.inflate(R.layout.personal_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();

		// Ids are looked up on the whole activity rather than on the inflated root, so they must
		// be unique across the activity's layout; this works only after the fragment view is
		// attached.
		tvAccount = activity.findViewById(R.id.tv_personal_account);
		tvExpiry = activity.findViewById(R.id.tv_personal_expiry);
		tvTraffic = activity.findViewById(R.id.tv_personal_traffic);
		tvAccount.setOnClickListener(this);

		rgNotify = activity.findViewById(R.id.rg_setting_notify);
		rgConfuse = activity.findViewById(R.id.rg_setting_confuse);
		rgNetChange = activity.findViewById(R.id.rg_setting_change_reconnect);
		rgScreenClose = activity.findViewById(R.id.rg_setting_screen_suspend);

		rgNotify.setOnCheckedChangeListener(this);
		rgConfuse.setOnCheckedChangeListener(this);
		rgNetChange.setOnCheckedChangeListener(this);
		rgScreenClose.setOnCheckedChangeListener(this);

		rb_open_route = activity.findViewById(R.id.rb_open_route);
		rb_close_route = activity.findViewById(R.id.rb_close_route);
		rb_open_confuse = activity.findViewById(R.id.rb_open_confuse);
		rb_close_confuse = activity.findViewById(R.id.rb_close_confuse);
		rb_open_netchange = activity.findViewById(R.id.rb_open_netchange);
		rb_close_netchange = activity.findViewById(R.id.rb_close_netchange);
		rb_open_screenoff = activity.findViewById(R.id.rb_open_screenoff);
		rb_close_screenoff = activity.findViewById(R.id.rb_close_screenoff);

		rb_open_confuse.setOnClickListener(this);


		btBindPhone = activity.findViewById(R.id.btn_bind_phone);
		btChangeAccount = activity.findViewById(R.id.btn_change_account);
		btChangePassword = activity.findViewById(R.id.btn_change_password);
		btCheckUpgrade = activity.findViewById(R.id.btn_check_upgrade);
		btExitApp = activity.findViewById(R.id.exit_application);

		btBindPhone.setOnClickListener(this);
		btChangeAccount.setOnClickListener(this);
		btChangePassword.setOnClickListener(this);
		btCheckUpgrade.setOnClickListener(this);
		btExitApp.setOnClickListener(this);
	}

	@Override
	public void onViewVeiled() {

	}

	/**
	 * Bound views must already exist, so this relies on onActivityCreated having run before
	 * onResume calls it.
	 */
	public void onViewShowed() {
		parent.setHeadTitle(R.string.personal_center);
		//显示个人信息
		String phoneNum = Settings.Variable.phoneNum;

		// A leading double-zero international prefix is shown as a plus sign, e.g. "0044123"
		// becomes "+44123".
		if(StringUtil.notEmpty(phoneNum)&&phoneNum.startsWith("00")){
			phoneNum = "+"+phoneNum.substring(2);
		}

		// Shows the account name when no phone number is set.
		String showText = StringUtil.isEmpty(phoneNum) ? Settings.Variable.account : phoneNum;

		tvAccount.setText(Tools.toString(showText));

		// residueDuration is read as seconds: at 86400 seconds per day, 172800 gives 2 and 129600
		// gives 1.5.
		double dayOfSec = 60*60*24d;

		double exitTime = Settings.Variable.residueDuration / dayOfSec;

		// Negative remaining time is clamped so the text shows "0" days rather than a negative
		// count.
		if(exitTime < 0){
			exitTime = 0;
		}

		// "#.##" keeps at most two decimals and drops trailing zeros: 1.5 prints as "1.5", 2.0 as
		// "2", and 0.3333 as "0.33".
		DecimalFormat df = new DecimalFormat("#.##");

		tvExpiry.setText(df.format(exitTime) + res.getString(R.string.day));

		// The check uses the fractional value, so 14.9 days turns the text red and 15 does not.
		if(exitTime < 15){
			tvExpiry.setTextColor(res.getColor(R.color.red));
		}

		String flow = StringUtil.trafficFormat(Settings.Variable.residueTraffic);
		tvTraffic.setText(flow);

		// 剩余流量少于 100MB
		if(Settings.Variable.residueTraffic < 100*1024*1024){
			tvTraffic.setTextColor(res.getColor(R.color.orange));
		}

		//设置选中项
        boolean openRoute = sp.getBoolean("openRoute",true);
		boolean isOpenConfuse = sp.getBoolean("useObfuscate",false);
		boolean isNetchangeReconnect = sp.getBoolean("netchangereconnect",true);
		boolean isScreenoff = sp.getBoolean("screenoff",true);

         // Each pair is set from one flag, so exactly one button per group ends up checked. When a
         // button's state changes, the group runs onCheckedChanged, which stores the same value
         // again and can show the success toast while the VPN is active.
         rb_open_route.setChecked(openRoute);
		rb_close_route.setChecked(!openRoute);

		rb_open_confuse.setChecked(isOpenConfuse);
		rb_close_confuse.setChecked(!isOpenConfuse);

		rb_open_netchange.setChecked(isNetchangeReconnect);
		rb_close_netchange.setChecked(!isNetchangeReconnect);

		rb_open_screenoff.setChecked(isScreenoff);
		rb_close_screenoff.setChecked(!isScreenoff);

	}

    @Override
    public void onSegmented(RadioGroup group, int checkedId) {

    }

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes made in screens opened from here, such as
		// BindPhoneActivity or ResetPassword.
		onViewShowed();
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();

		switch (v.getId()) {
		case R.id.tv_personal_account:
			// Each tap switches the account text between end-ellipsized and full.
			tvAccount.setEllipsize(tvAccount.getEllipsize() == null ? TextUtils.TruncateAt.END : null);
			break;
		
		case R.id.btn_bind_phone:
			{
				Intent intent = new Intent(activity,BindPhoneActivity.class);
				startActivity(intent);
			}break;
		
		case R.id.btn_change_account:
			{
				Intent intent = new Intent(activity,UserLoginActivity.class);
				startActivity(intent);
			}break;
		
		case R.id.btn_change_password:
			{
				Intent intent = new Intent(activity,ResetPassword.class);
				startActivity(intent);
			}break;
		
		case R.id.btn_check_upgrade:
			{
				new CheckUpgradeTask(activity).execute(new String[]{}); // 传入空参
			}break;
		
		// The cast throws ClassCastException if parent is not a MainActivity; the VPN is stopped
		// through it before the activity finishes.
		case R.id.exit_application:
			((MainActivity)parent).stop();
			activity.finish();
			break;
		case R.id.rb_open_confuse:
			String title = res.getString(R.string.warm_prompt);
			String msg = res.getString(R.string.debugging);
			// Opens DialogActivity with the warm-prompt title and the debugging message.
			Intent intent = DialogActivity.build(context, msg, title, 1);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Stays null for ids without a case, so nothing is applied and no toast appears.
		SharedPreferences.Editor edit = null;

		switch (checkedId){
			case R.id.rb_open_route:
				edit = sp.edit();
				edit.putBoolean("openRoute",true);

				break;

			case R.id.rb_close_confuse:
				edit = sp.edit();
				edit.putBoolean("useObfuscate",false);
				break;

			case R.id.rb_open_netchange:
				edit = sp.edit();
				edit.putBoolean("netchangereconnect",true);
				break;

			case R.id.rb_open_screenoff:
				edit = sp.edit();
				edit.putBoolean("screenoff",true);
				break;
			case R.id.rb_close_route:
				edit = sp.edit();
				edit.putBoolean("openRoute",false);
				break;

			case R.id.rb_close_netchange:
				edit = sp.edit();
				edit.putBoolean("netchangereconnect",false);
				break;
			case R.id.rb_close_screenoff:
				edit = sp.edit();
				edit.putBoolean("screenoff",false);
				break;



		}

       if(edit != null){
		   // apply commits to memory at once and writes to disk in the background.
		   edit.apply();

		   // The confirmation toast appears only while the VPN is active; otherwise the change is
		   // stored silently.
		   if(VpnStatus.isActive()){
			   ToastUtil.show(getContext(),res.getString(R.string.set_succeed_hint));

		   }
	   }


	}
}
