/*
 * Screen for changing the login password, or for setting one when the starting intent carries a
 * "password" extra. With that extra, the old-password row is pre-filled and hidden and a skip
 * button appears. Success or skip then leads to SubscribeActivity when the in-app billing service
 * is available, else to MainActivity, in a fresh task. Submit validates the three fields, disables
 * itself and runs SetPasswordTask, which calls the SetPassword remote, logs in again and stores
 * the new password. Results reach the UI through handler messages 1 and 2.
 */
package com.lorvezo.vpn.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.rmi.SetPassword;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

/**
 * 重置登录密码
 */
public class ResetPassword extends BaseActivity implements View.OnClickListener {

	/**
	 * The application context, used for toasts.
	 */
	public Context context;
	public Resources res;
	public ConfigService config;
	public AuthenService service;
	
	/**
	 * Non-empty switches the screen into set-password mode and, in handler case 2, decides whether
	 * to move on to the next screen.
	 */
	public String strOldPwd;
	public LinearLayout llOldPassword;
	public RelativeLayout llSetPassword;
	public TextView tvSetPwd;
	public ImageButton btnSetPwdBack;
	public Button btSubmit;
	public EditText etOldPwd;
	public EditText etNewPwd;
	public EditText etCfmPwd;

    public Button skipSetPwd;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.config = Settings.Variable.config;
		this.service = AuthenService.getInstance();
		
		this.setContentView(R.layout.reset_password);
		this.context = getApplicationContext();
		this.res = getResources();
		this.strOldPwd = getIntent().getStringExtra("password");

		skipSetPwd = findViewById(R.id.skipSetPwd);

		this.tvSetPwd = findViewById(R.id.set_pwd_title);
		this.btnSetPwdBack = findViewById(R.id.set_pwd_back);
		this.llOldPassword = findViewById(R.id.original_password);// 输入原密码
		this.llSetPassword = findViewById(R.id.setpwd_tips_layout);// 提示设置登录密码
		this.etOldPwd = findViewById(R.id.input_original_password);
		this.etNewPwd = findViewById(R.id.input_new_password);
		this.etCfmPwd = findViewById(R.id.input_confirm_password);
		this.btSubmit = findViewById(R.id.submit_setpwd_button);
		this.btSubmit.setOnClickListener(this);
		this.skipSetPwd.setOnClickListener(this);
		this.btnSetPwdBack.setOnClickListener(v -> onBackPressed());

		// The old password is filled from the extra even though its row is hidden, so validation
		// in onClick still sees a value.
		if(StringUtil.notEmpty(strOldPwd)){
			this.etOldPwd.setText(strOldPwd);
			this.llOldPassword.setVisibility(View.GONE);
			this.btnSetPwdBack.setVisibility(View.GONE);
			this.skipSetPwd.setVisibility(View.VISIBLE);
			this.llSetPassword.setVisibility(View.VISIBLE);
			this.tvSetPwd.setText(res.getString(R.string.set_password));
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Keeps getIntent current for a reused instance; strOldPwd is read only in onCreate, so a
		// new extra does not change the mode.
		this.setIntent(intent);
		super.onNewIntent(intent);
	}
	
	/**
	 * Created on the main thread during construction, so its messages run there. Message 1
	 * re-enables submit after a failure; message 2 reports success and leaves the screen.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				btSubmit.setEnabled(true);
				break;
			case 2:
				ToastUtil.show(context, res.getString(R.string.set_succeed));
				if(StringUtil.notEmpty(strOldPwd)){
					Intent intent = null;
					if (BillingProcessor.isIabServiceAvailable(ResetPassword.this)) {
						intent = new Intent(ResetPassword.this, SubscribeActivity.class);
					} else {
						intent = new Intent(ResetPassword.this, MainActivity.class);
					}
					// NEW_TASK with CLEAR_TASK removes every activity in the current task, so back
					// does not return to this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				// Finishes in both modes; in change mode this simply returns to the previous
				// screen.
				finish();
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		//点击事件
		switch (view.getId()){
			case R.id.submit_setpwd_button:
				// Password changes are refused while the VPN is connected.
				if(VpnStatus.isActive()){
					ToastUtil.show(context, res.getString(R.string.mast_disconnect));
					return;
				}
				String oldPwd = this.etOldPwd.getText().toString();
				String newPwd = this.etNewPwd.getText().toString();
				String cfmPwd = this.etCfmPwd.getText().toString();

				// Rejected when StringUtil.isEmpty flags the fields or the new password is under 6
				// characters, e.g. "abc12"; both cases show the same message.
				if(StringUtil.isEmpty(oldPwd,newPwd,cfmPwd)||newPwd.length() < 6){
					ToastUtil.show(context, res.getString(R.string.pwd_cannot_null));
					return ;
				}

				// Also rejects any space in the new password, so "abc 123" fails even when both
				// fields match.
				if(!newPwd.equals(cfmPwd)||newPwd.contains(" ")){
					ToastUtil.show(context, res.getString(R.string.pwd_not_equals));
					return ;
				}
				// Stays disabled while the task runs; message 1 re-enables it on failure, and
				// success finishes the activity.
				this.btSubmit.setEnabled(false);
				new SetPasswordTask().execute(new String[]{oldPwd,newPwd});
				break;
			case R.id.skipSetPwd:
				Intent intent = null;
				if (BillingProcessor.isIabServiceAvailable(ResetPassword.this)) {
					intent = new Intent(ResetPassword.this, SubscribeActivity.class);
				} else {
					intent = new Intent(ResetPassword.this, MainActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				break;
		}
	}
	
	/**
	 * Success means doSubmit returned true and getResult() is 0; doInBackground and onPostExecute
	 * each apply this same test.
	 */
	public class SetPasswordTask extends AsyncTask<String, String, Boolean>{

		public ProgressDialog waitDlg;
		public SetPassword remote;
		
		private SetPasswordTask(){
			this.remote = new SetPassword();
		}
		
		@Override
		public Boolean doInBackground(String... params) {
			// params[0] is the old password and params[1] the new one, in the order passed from
			// onClick.
			boolean result = remote.doSubmit(params[0], params[1]);
			if(result&&this.remote.getResult()==0){
				String username = Settings.Variable.account;
				// On success, logs in with the stored account and the new password, then updates
				// both the in-memory and the config-stored password.
				service.doEmailLogin(username, params[1]);
				Settings.Variable.password = params[1] ;
				config.setString("password", params[1]);
			}
			return result;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// waitDlg is created in onPreExecute, so it is set by the time this runs.
			this.waitDlg.dismiss();
			if (result&&this.remote.getResult()==0) {
				handler.sendEmptyMessage(2);
			}else{
				ToastUtil.show(context, res.getString(R.string.set_failed));
				handler.sendEmptyMessage(1);
			}
			
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			String message = res.getString(R.string.submiting);
			this.waitDlg = ProgressDialog.show(ResetPassword.this, null, message, true);
		}
		
		@Override
		public void onCancelled() {
			super.onCancelled();
			this.waitDlg.dismiss();
		}
	}

}
