/*
 * Drives account sign-up by phone number with an SMS verification code, or by email and password,
 * with the mode toggled by tapping the mode label. onClick dispatches every button: the code
 * button validates the number, starts a one-second Timer whose ticks post message 1 to the
 * main-thread handler, and requests the code on a plain thread; submit validates the fields of the
 * visible mode and runs PhoneRegistTask or EmailRegistTask. The handler owns the countdown state
 * (mSecond, mTimer) and re-enables buttons. Dialogs opened from results come back through
 * onActivityResult, which leads on to the login screen or resends the activation email.
 */
package com.lorvezo.vpn.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.rmi.GetAuthCode;
import com.lorvezo.vpn.rmi.PhoneRegist;
import com.lorvezo.vpn.rmi.UserRegist;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class UserRegistActivity extends BaseActivity implements View.OnClickListener {

	public Resources res;
	public Context context;

	public LinearLayout llCountryCode;
	public TextView tvRegistInfo; // 当前注册方式描述
	public Button btnSubmit, loginButton; // 提交并登录按钮
	public Button btCountry, btVerifyCode;
	public EditText etPhone, etVerifyCode; // 手机号码，验证码
	public EditText etEmail, etPassword; // 邮箱，密码

	/**
	 * Seconds left on the verification-code countdown; it is reset to 60 on each request and
	 * decremented once per handler message 1, so the label reads 59, 58, and so on down to 0.
	 */
	public long mSecond = 60;
	/**
	 * Timer feeding the countdown; a new one is created on each code request and cancelled by
	 * handler message 3.
	 */
	public Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_regist);
		context = getBaseContext();
		res = getResources();

		// 将控件绑定变量
		llCountryCode = this.findViewById(R.id.input_mobile_countrycode);
		loginButton = this.findViewById(R.id.loginButton);
		btCountry = this.findViewById(R.id.input_country_code);
		btVerifyCode = this.findViewById(R.id.btn_get_verification);
		btnSubmit = this.findViewById(R.id.btn_binder_login);

		loginButton.setOnClickListener(this);
		btCountry.setOnClickListener(this);
		btVerifyCode.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);

		etEmail = this.findViewById(R.id.input_regist_email);
		etPhone = this.findViewById(R.id.input_mobile_number);
		etPassword = this.findViewById(R.id.input_regist_password);
		etVerifyCode = this.findViewById(R.id.et_verification_code);
		tvRegistInfo = this.findViewById(R.id.tv_regist_switch);
		tvRegistInfo.setOnClickListener(this);

		// Seeds the country button from the stored dialling code; when none is stored it falls
		// back to a default code and sets the matching ISO region, so later phone validation uses
		// the same region.
		String countryCode = Settings.Variable.telCode;
		if (StringUtil.isEmpty(countryCode)) {
			countryCode = "0086";
			Settings.Variable.isoCode = "CN";
		}
		btCountry.setText(countryCode);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_regist_switch: // 切换注册方式
			// The label text is the only record of the mode besides field visibility: if it shows
			// the phone-registration text, the form is in email mode and switches to phone fields;
			// otherwise it switches back to email fields.
			String regMail = res.getString(R.string.reg_by_phone);
			String txt = tvRegistInfo.getText().toString();
			if (txt.equals(regMail)) { // 当前为邮箱注册
				tvRegistInfo.setText(R.string.reg_by_email);
				llCountryCode.setVisibility(View.VISIBLE);
				etVerifyCode.setVisibility(View.VISIBLE);
				btVerifyCode.setVisibility(View.VISIBLE);
				etPassword.setVisibility(View.GONE);
				etEmail.setVisibility(View.GONE);
			} else { // 当前为手机号码注册
				tvRegistInfo.setText(R.string.reg_by_phone);
				llCountryCode.setVisibility(View.GONE);
				etVerifyCode.setVisibility(View.GONE);
				btVerifyCode.setVisibility(View.GONE);
				etPassword.setVisibility(View.VISIBLE);
				etEmail.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_get_verification: // 请求验证码
			String telCode = btCountry.getText().toString();
			if (StringUtil.isEmpty(telCode)) {
				String msg = res.getString(R.string.telcode_invalid);
				ToastUtil.show(UserRegistActivity.this.getBaseContext(), msg);
				return;
			}
			final String isoCode = Settings.Variable.isoCode;
			final String phone = etPhone.getText().toString();
			if (!PhoneUtil.isValid(phone, isoCode)) { // 验证手机号码格式
				String msg = res.getString(R.string.phone_invalid);
				ToastUtil.show(UserRegistActivity.this.getBaseContext(), msg);
				return;
			}
			// 生成国际号码
			String countryCode = btCountry.getText().toString();
			// Rejects the number unless its E.164 form begins with the dialling code shown on the
			// button, so a region in Settings that disagrees with the button text is caught before
			// any request.
			final String phoneNum = PhoneUtil.formatE164(phone, isoCode);
			if (phoneNum == null || !phoneNum.startsWith(countryCode)) {
				String msg = res.getString(R.string.phone_invalid);
				ToastUtil.show(UserRegistActivity.this.getBaseContext(), msg);
				return;
			}

			// The countdown starts before the request is sent, so the button stays disabled during
			// the network call; a failed result posts message 3 to stop it early.
			mSecond = 60;
			etVerifyCode.setFocusable(true);
			btVerifyCode.setEnabled(false);

			// Daemon timer whose first tick fires at once and then every 1000 ms; each tick only
			// posts to the handler, so the views are touched on the main thread.
			mTimer = new Timer(true);
			TimerTask mTask = new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(1);
				}
			};
			mTimer.schedule(mTask, 0, 1000);

			// 请求发送验证码
			new Thread(new Runnable() {
				@Override
				public void run() {
					// doSubmit blocks this worker thread; the result code read afterwards picks
					// the toast text.
					GetAuthCode remote = new GetAuthCode();
					remote.doSubmit(phoneNum, isoCode, 1);
					String msg = null;
					int result = remote.getResult();
					switch (result) {
					case 0:
						msg = res.getString(R.string.req_authcode_succeed); // 提示请求验证码成功
						break;
					case 1:
						msg = res.getString(R.string.auth_failed);
						break;
					case 4:
						msg = res.getString(R.string.account_notfound); // 账号不存在
						break;

					case 23: // 认为是应用程序调用有误
					case 15:
						msg = res.getString(R.string.phone_invalid); // 手机号码格式验证不过
						break;

					// An already-registered number opens a DialogActivity under request code 2
					// instead of a toast; msg is cleared so no toast follows, and an OK result
					// there leads to the login screen.
					case 22: // 手机号码已注册，弹框提示
						msg = res.getString(R.string.phone_already_regist);

						Intent intent = DialogActivity.build(UserRegistActivity.this, msg, 3);
						UserRegistActivity.this.startActivityForResult(intent, 2);
						msg = null;
						break;
					case 20:
						msg = res.getString(R.string.request_limited); // 请求超过限制
						break;
					case 11:
						msg = res.getString(R.string.auth_code_send_failed); // 验证码发送失败
						break;
					default:
						msg = res.getString(R.string.submit_failed);
						break;
					}
					// Any non-zero result, including the already-registered case, stops the
					// countdown through message 3 so the user can request again at once.
					if (remote.getResult() != 0) { // 请求失败
						handler.sendEmptyMessage(3); // 直接取消计时
					}

					if (msg != null) {
						ToastUtil.show(UserRegistActivity.this.context, msg);
					}
				}
			}).start();
			break;
		case R.id.btn_binder_login: // 提交
			// The country-code row's visibility doubles as the mode flag, set by the
			// tv_regist_switch case.
			if (llCountryCode.getVisibility() == View.VISIBLE) { // 当前为手机注册方式
				final String isoCode1 = Settings.Variable.isoCode;
				final String phone1 = etPhone.getText().toString();
				if (!PhoneUtil.isValid(phone1, isoCode1)) { // 验证手机号码格式
					String msg = res.getString(R.string.phone_invalid);
					ToastUtil.show(context, msg);
					return;
				}

				final String verifyCode = etVerifyCode.getText().toString();
				if (StringUtil.isEmpty(verifyCode)) { // 验证验证码是否填写
					String msg = res.getString(R.string.auth_code_invalid); // 验证码不正确 - 不能提交
					ToastUtil.show(context, msg);
					return;
				}

				// 生成国际号码
				String countryCode1 = btCountry.getText().toString();
				final String phoneNum1 = PhoneUtil.formatE164(phone1, isoCode1);
				// Same prefix check as the code request, repeated because the country may have
				// changed since the code was sent.
				if (phoneNum1 == null || !phoneNum1.startsWith(countryCode1)) {
					String msg = res.getString(R.string.telcode_invalid);
					ToastUtil.show(context, msg);
					return;
				}
				// Submit stays disabled until the task's onPostExecute posts message 2; phone
				// registration that succeeds finishes the activity instead.
				btnSubmit.setEnabled(false);
				// 手机号码方式注册
				new PhoneRegistTask().execute(phoneNum1, verifyCode);
			} else {

				String email = etEmail.getText().toString();
				if (!StringUtil.isEmail(email)) {
					String msg = res.getString(R.string.email_invalid);
					ToastUtil.show(context, msg);
					return;
				}

				String password = etPassword.getText().toString();
				if (!StringUtil.isPassword(password)) {
					String msg = res.getString(R.string.pwd_format_invalid);
					ToastUtil.show(context, msg);
					return;
				}
				btnSubmit.setEnabled(false);
				// 邮箱方式注册
				new EmailRegistTask().execute(email, password);
			}
			break;
		case R.id.input_country_code: // 选择国家/地区
			// Request code 1: on RESULT_OK the button text is refreshed from
			// Settings.Variable.telCode.
			Intent intent = new Intent(this, CountryCodeActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.loginButton: // 如果点击 立即登录
			// Pre-fills the login screen with whatever the user has typed in either mode.
			Intent loginIntent = new Intent(this, UserLoginActivity.class);
			loginIntent.putExtra("Account", etEmail.getText().toString());
			loginIntent.putExtra("Password", etPassword.getText().toString());
			loginIntent.putExtra("PhoneNumber", etPhone.getText().toString());
			loginIntent.putExtra("CountryCode", btCountry.getText().toString());
			startActivity(loginIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 from the country picker, 2 from single-choice result dialogs, and 3
		// from the three-button activation dialog, whose neutral result resends the activation
		// email.
		switch (requestCode) {
		case 1: // 从 CountryCodeActivity 点击之后 返回的数据
			if (resultCode == RESULT_OK) { // 用户选择国家/地区
				btCountry.setText(Settings.Variable.telCode);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) { // 用户选择即可登录
				Intent intent = new Intent(this, UserLoginActivity.class);
				intent.putExtra("Account", etEmail.getText().toString());
				intent.putExtra("Password", etPassword.getText().toString());
				intent.putExtra("PhoneNumber", etPhone.getText().toString());
				intent.putExtra("CountryCode", btCountry.getText().toString());
				startActivity(intent);
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) { // 用户选择登录
				Intent intent = new Intent(this, UserLoginActivity.class);
				intent.putExtra("Account", etEmail.getText().toString());
				intent.putExtra("Password", etPassword.getText().toString());
				startActivity(intent);
			} else if (resultCode == DialogInterface.BUTTON_NEUTRAL) { // 用户选择重发激活邮件
				// The handler is passed along so the resend result can be shown by its case 4.
				new EmailActiveTask(this, handler).execute(etEmail.getText().toString());
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Main-thread message hub: 1 is a countdown tick, 2 re-enables submit, 3 stops the countdown
	 * and restores the code button, and 4 reports the resend-activation result.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mSecond--;
				btVerifyCode.setText(mSecond + res.getString(R.string.wait_seconds));
				// On the sixtieth tick mSecond reaches 0, so the label shows 0 briefly before
				// message 3 resets it.
				if (mSecond < 1) {
					handler.sendEmptyMessage(3);
				}
				break;
			case 2:
				btnSubmit.setEnabled(true);
				break;
			case 3:
				// Cancelling stops further ticks; the field keeps the cancelled timer until the
				// next request replaces it.
				if (mTimer != null) {
					mTimer.cancel();
				}
				btVerifyCode.setEnabled(true);
				btVerifyCode.setText(R.string.get_authcode);
				break;
			case 4: // 重发激活邮件的结果
				String msg_txt = null;
				// arg1 of zero means the request itself failed; otherwise arg2 carries the result
				// code, where 0 reopens the activation dialog under request code 3.
				if (msg.arg1 == 0) { // 请求失败
					msg_txt = res.getString(R.string.submit_failed);
				} else {
					switch (msg.arg2) {
					case 0:
						String cancelText = res.getString(R.string.cancel);
						String resendText = res.getString(R.string.resend_active);
						String loginText = res.getString(R.string.login);
						String title = res.getString(R.string.submit_succeed); // 提交成功
						String message = String.format(res.getString(R.string.regist_succ_verify),
								etEmail.getText().toString());
						Intent dialog = DialogActivity.build(UserRegistActivity.this, message, title, cancelText,
								resendText, loginText);
						UserRegistActivity.this.startActivityForResult(dialog, 3); // 去激活 或 者登录
						msg_txt = null;
						break;
					case 4:
						msg_txt = res.getString(R.string.account_notfound);
						break;
					default:
						msg_txt = res.getString(R.string.submit_failed);
						break;
					}
				}
				if (msg_txt != null) {
					ToastUtil.show(UserRegistActivity.this, msg_txt);
				}
				break;
			}
		}
	};

	/**
	 * 电话注册功能
	 */
	public class PhoneRegistTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Keeps the server response after doInBackground, so onPostExecute can read its result
		 * code on the main thread.
		 */
		public PhoneRegist remote = new PhoneRegist();
		public ProgressDialog waitDlg;

		private PhoneRegistTask() {
		}

		@Override
		public Boolean doInBackground(String... params) {
			// Only when the call succeeds with result 0 is the login response saved and node
			// loading started, both before the UI is updated.
			boolean isOk = remote.doSubmit(params[0], params[1]);
			UserLoginResp result = remote.getResult();
			if (isOk && result != null && result.result == 0) {
				AuthenService.getInstance().save(result, true);
				NodeService.getInstance().asyncLoad(true);
			}
			return isOk;
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			waitDlg.dismiss();

			String msg = null;
			// Falls back to UnknownError when the call failed or returned no response, which lands
			// in the default submit-failed toast.
			int code = APICode.UnknownError;
			if (result && remote.getResult() != null) {
				code = remote.getResult().result;
			}
			switch (code) {
			case 0:
				// Success opens ResetPassword with Settings.Variable.password and finishes this
				// screen, returning before message 2 is posted.
				Intent intent = new Intent(UserRegistActivity.this, ResetPassword.class);
				intent.putExtra("password", Settings.Variable.password);
				startActivity(intent);
				finish();
				return;

			case 14:
				msg = res.getString(R.string.regist_failed);
				break;

			case 23:
				msg = res.getString(R.string.phone_invalid);
				break;

			case 15:
				msg = res.getString(R.string.params_invalid);
				break;

			case 21:
				msg = res.getString(R.string.auth_code_invalid);
				break;

			case 4:
				msg = res.getString(R.string.auth_failed);
				break;
			case 1:
				msg = res.getString(R.string.regist_succeed_auth_failed);
				// Result 1 opens a dialog under request code 2, whose OK result leads to the login
				// screen.
				Intent dialog = DialogActivity.build(UserRegistActivity.this, msg, 1);
				UserRegistActivity.this.startActivityForResult(dialog, 2); // 去激活 或 者登录
				msg = null;
				break;
			default:
				msg = res.getString(R.string.submit_failed);
				break;
			}

			if (msg != null) {
				ToastUtil.show(context, msg);
			}
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			String msg = res.getString(R.string.submiting);
			// Indeterminate progress dialog shown before the background work; onPostExecute and
			// onCancelled each dismiss it.
			waitDlg = ProgressDialog.show(UserRegistActivity.this, null, msg, true);
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			waitDlg.dismiss();
		}
	}

	/**
	 * 邮箱注册功能
	 */
	public class EmailRegistTask extends AsyncTask<String, String, Boolean> {
		public UserRegist remote = new UserRegist();
		public ProgressDialog waitDlg;

		private EmailRegistTask() {
		}

		@Override
		public Boolean doInBackground(String... params) {
			// The returned flag is only passed on; onPostExecute switches on the result code held
			// by remote.
			return remote.doSubmit(params[0], params[1]);
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			waitDlg.dismiss();
			String msg = null;
			switch (remote.getResult()) {
			case 0:
				msg = res.getString(R.string.regist_succ_notify); // 注册成功
				// Success opens a dialog under request code 2 instead of a toast; an OK result
				// there opens the login screen.
				Intent intent = DialogActivity.build(UserRegistActivity.this, msg, 1);
				UserRegistActivity.this.startActivityForResult(intent, 2); // 去激活 或 者登录
				msg = null;
				break;
			case 2:
				msg = res.getString(R.string.email_already_regist);
				etPhone.setText(null);
				Intent dialog = DialogActivity.build(UserRegistActivity.this, msg, 3);
				UserRegistActivity.this.startActivityForResult(dialog, 2); // 去激活 或 者登录
				msg = null;
				break;
			case 5:
				msg = res.getString(R.string.email_invalid);
				break;
			case 15:
				msg = res.getString(R.string.params_invalid);
				break;
			case 12:
				msg = res.getString(R.string.pwd_format_invalid);
				break;
			case 14:
				msg = res.getString(R.string.regist_failed);
				break;
			case 13:
				String cancelText = res.getString(R.string.cancel);
				String resendText = res.getString(R.string.resend_active);
				String loginText = res.getString(R.string.login);
				String title = res.getString(R.string.reg_succeed); // 提交成功
				String message = String.format(res.getString(R.string.regist_succ_verify), etEmail.getText()
						.toString());
				Intent verifyDialog = DialogActivity.build(UserRegistActivity.this, message, title, cancelText, resendText,
						loginText);
				// Result 13 opens the same three-button dialog as handler message 4 with arg2 0,
				// under request code 3, so the user can resend the activation mail or log in.
				UserRegistActivity.this.startActivityForResult(verifyDialog, 3); // 去激活 或 者登录
				msg = null;
				break;
			case 20:
				msg = res.getString(R.string.request_limited);
				break;

			default:
				msg = res.getString(R.string.submit_failed);
				break;
			}
			if (msg != null) {
				ToastUtil.show(context, msg);
			}
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			String msg = res.getString(R.string.submiting);
			waitDlg = ProgressDialog.show(UserRegistActivity.this, null, msg, true);
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			waitDlg.dismiss();
		}
	}
}
