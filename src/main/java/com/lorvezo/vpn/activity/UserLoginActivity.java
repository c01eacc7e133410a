/*
 * Signs a user in with an email or a phone number plus a password, then clears the task and opens
 * MainActivity. onCreate fills the fields from the Account, Password, CountryCode and PhoneNumber
 * extras and selects phone or email mode from which of them is filled. onClick checks the input on
 * the UI thread, disables submit and runs SubmitLoginTask, which calls AuthenService in the
 * background. For a successful login it saves the result and starts node loading. onPostExecute
 * turns the result code into a toast or dialog and posts 1 (re-enable submit) or 2 (go to
 * MainActivity) to the handler. The country picker, forgot-password and resend-activation screens
 * return through onActivityResult with requests 1, 2 and 3.
 */
package com.lorvezo.vpn.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener {

    public EditText etEmail;
    public EditText etPhone;
    public EditText etPassword;
    public String strAccount, strPassword;
    public String strTelecomCode;
    public String strPhoneNumber;

    public RadioGroup rgUserLogin;
    public RadioButton rbPhoneLogin;
    public RadioButton rbEmailLogin;

    public Resources res;
    public TextView tvForgetPassword;

    public LinearLayout mobileLayout;
    public Button btCountry;

    public Button btnSubmit;

    public AuthenService service;

    /**
     * Runs on the UI thread, so background tasks change views and navigate only by posting a
     * message here.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    btnSubmit.setEnabled(true);
                    break;
                case 2:
                    Intent intent = new Intent(UserLoginActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    String msgStr = null;
                    // For message 4, arg1 0 means the request itself failed. Otherwise arg2 is a
                    // result code: 4 means the account was not found, 0 means success, and any
                    // other value is a failure.
                    if (msg.arg1 == 0) {// fail
                        msgStr = res.getString(R.string.submit_failed);
                    } else {
                        switch (msg.arg2) {
                            case 4:
                                msgStr = res.getString(R.string.account_notfound);
                                break;
                            case 0:
                                msgStr = res.getString(R.string.submit_succeed);
                                String email = etEmail.getText().toString();
                                // On success the activation notice names the address now in the
                                // email field and opens as a dialog titled with the success text.
                                String tips = String.format(res.getString(R.string.regist_succ_verify), email);
                                Intent dialog = DialogActivity.build(UserLoginActivity.this, tips, msgStr, 1);
                                startActivity(dialog);
                                // Cleared because the dialog already shows the text, so no toast
                                // follows.
                                msgStr = null;
                                break;
                            default:
                                msgStr = res.getString(R.string.submit_failed);
                                break;

                        }
                    }
                    if (msgStr != null) ToastUtil.show(UserLoginActivity.this, msgStr);
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        service = AuthenService.getInstance();
        setContentView(R.layout.user_login);

        res = getResources();
        strAccount = getIntent().getStringExtra("Account");
        strPassword = getIntent().getStringExtra("Password");
        strTelecomCode = getIntent().getStringExtra("CountryCode");
        strPhoneNumber = getIntent().getStringExtra("PhoneNumber");

        mobileLayout = findViewById(R.id.input_mobile_countrycode);

        tvForgetPassword = findViewById(R.id.tv_forget_password);
        btCountry = findViewById(R.id.input_country_code);
        btnSubmit = findViewById(R.id.login_immediately);

        tvForgetPassword.setOnClickListener(this);
        btCountry.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        etEmail = findViewById(R.id.input_login_email);
        etPhone = findViewById(R.id.input_mobile_number);
        etPassword = findViewById(R.id.input_login_password);

        rgUserLogin = findViewById(R.id.rg_user_login);
        rbPhoneLogin = findViewById(R.id.rb_phone_login);
        rbEmailLogin = findViewById(R.id.rb_email_login);

        // The country code falls back to the intent extra, then Settings.Variable.telCode, then
        // "0086".
        if (StringUtil.isEmpty(strTelecomCode)) {
            String telcode = Settings.Variable.telCode;
            if (StringUtil.isEmpty(telcode)) telcode = "0086";
            strTelecomCode = telcode;
        }

        etEmail.setText(strAccount);
        etPassword.setText(strPassword);
        etPhone.setText(strPhoneNumber);
        btCountry.setText(strTelecomCode);
        // INVISIBLE keeps the hidden input's space, so switching modes does not shift the layout.
        rgUserLogin.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == rbEmailLogin.getId()) {
                mobileLayout.setVisibility(View.INVISIBLE);
                etEmail.setVisibility(View.VISIBLE);
            } else {
                mobileLayout.setVisibility(View.VISIBLE);
                etEmail.setVisibility(View.INVISIBLE);
            }
        });

        // When both a phone number and an account are passed, phone mode wins.
        if (StringUtil.notEmpty(strPhoneNumber)) {
            mobileLayout.setVisibility(View.VISIBLE);
            etEmail.setVisibility(View.INVISIBLE);
            rgUserLogin.check(rbPhoneLogin.getId());
        } else if (StringUtil.notEmpty(strAccount)) {
            mobileLayout.setVisibility(View.INVISIBLE);
            etEmail.setVisibility(View.VISIBLE);
            rgUserLogin.check(rbEmailLogin.getId());
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only replaces the stored intent. onCreate does not run again, so the fields keep their
        // current values.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_password:
                Intent forgetIntent = new Intent(this, ForgetPassword.class);
                forgetIntent.putExtra("Account", etEmail.getText().toString());
                forgetIntent.putExtra("PhoneNumber", etPhone.getText().toString());
                forgetIntent.putExtra("CountryCode", btCountry.getText().toString());
                startActivityForResult(forgetIntent, 2);
                break;
            case R.id.input_country_code:
                Intent countryIntent = new Intent(this, CountryCodeActivity.class);
                startActivityForResult(countryIntent, 1);
                break;
            case R.id.login_immediately:
                // Login is refused while the VPN is connected.
                if (VpnStatus.isActive()) { // 开启vpn时,不提交
                    String str = res.getString(R.string.mast_disconnect);
                    ToastUtil.show(getBaseContext(), str);
                    return;
                }

                boolean isPhoneLogin = rbPhoneLogin.isChecked();
                String account = etEmail.getText().toString();
                // Validation and E.164 formatting use Settings.Variable.isoCode, not the code
                // shown on the country button.
                String isoCode = Settings.Variable.isoCode;
                if (isPhoneLogin) account = etPhone.getText().toString();
                String password = etPassword.getText().toString();
                if (isPhoneLogin && !PhoneUtil.isValid(account, isoCode)) { // 验证手机号码
                    String str = res.getString(R.string.phone_invalid);
                    ToastUtil.show(getBaseContext(), str);
                    return;
                }
                String countryCode = btCountry.getText().toString();
                if (isPhoneLogin) {
                    // A null result from formatting, or a number that does not begin with the
                    // button's code text, is rejected as a bad country code.
                    account = PhoneUtil.formatE164(account, isoCode);
                    if (account == null || !account.startsWith(countryCode)) {
                        String str = res.getString(R.string.telcode_invalid);
                        ToastUtil.show(getBaseContext(), str);
                        return;
                    }
                }
                if (!isPhoneLogin && !StringUtil.isEmail(account)) { // 验证邮箱
                    String str = res.getString(R.string.email_invalid);
                    ToastUtil.show(getBaseContext(), str);
                    return;
                }

                if (StringUtil.isEmpty(password)) {
                    String str = res.getString(R.string.password_invalid);
                    ToastUtil.show(getBaseContext(), str);
                    return;
                }
                // Stays disabled until SubmitLoginTask posts message 1 or 2.
                btnSubmit.setEnabled(false);
                // The argument order (mode, account, password) matches the indices read in
                // doInBackground.
                new SubmitLoginTask().execute(isPhoneLogin ? "phone" : "email", account, password);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The chosen code is read from Settings.Variable.telCode, not from data, on the
            // assumption that the picker stored it there.
            btCountry.setText(Settings.Variable.telCode);
        } else if (requestCode == 2 && data != null) {
            strAccount = data.getStringExtra("Account");
            strTelecomCode = data.getStringExtra("CountryCode");
            strPhoneNumber = data.getStringExtra("PhoneNumber");
            if (StringUtil.notEmpty(strAccount)) etEmail.setText(strAccount);
            if (StringUtil.notEmpty(strPhoneNumber)) etPhone.setText(strPhoneNumber);
            if (StringUtil.notEmpty(strTelecomCode)) btCountry.setText(strTelecomCode);
            if (StringUtil.notEmpty(strPhoneNumber)) {
                mobileLayout.setVisibility(View.VISIBLE);
                etEmail.setVisibility(View.INVISIBLE);
                rgUserLogin.check(rbPhoneLogin.getId());
            } else if (StringUtil.notEmpty(strAccount)) {
                mobileLayout.setVisibility(View.INVISIBLE);
                etEmail.setVisibility(View.VISIBLE);
                rgUserLogin.check(rbEmailLogin.getId());
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // The user accepted the resend prompt, so activation is requested for the address
            // currently in the email field.
            new EmailActiveTask(this, handler).execute(etEmail.getText().toString());
        }
        // Runs for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SubmitLoginTask extends AsyncTask<String, String, UserLoginResp> {
        public ProgressDialog waitDlg; // 提交登录时显示一个提示框

        private SubmitLoginTask() {}

        @Override
        public void onPostExecute(UserLoginResp result) {
            super.onPostExecute(result);
            if (isDestroyed()) return; // its dialog went with the screen
            waitDlg.dismiss();
            String msg = null;
            // Defaults to 1 so that every outcome except success re-enables submit. A null
            // response shows no toast.
            int what = 1;
            if (result != null) {
                switch (result.result) {
                    // An unactivated email opens a resend dialog instead of a toast. Its answer
                    // comes back as request 3.
                    case 3:
                        String title = res.getString(R.string.email_unactive);
                        String cancel = res.getString(R.string.cancel);
                        String ok = res.getString(R.string.resend_active);
                        String message = String.format(res.getString(R.string.ask_resend_active), etEmail.getText().toString());
                        Intent intent = DialogActivity.build(UserLoginActivity.this, message, title, cancel, null, ok);
                        startActivityForResult(intent, 3);
                        break;
                    case 4:
                        msg = res.getString(R.string.account_notfound);
                        break;
                    case 0:
                        what = 2;
                        msg = res.getString(R.string.login_succeed);
                        break;
                    case 7:
                        msg = res.getString(R.string.account_locked);
                        break;
                    default:
                        msg = res.getString(R.string.login_failed);
                        break;
                }
            }
            if (msg != null) ToastUtil.show(getBaseContext(), msg);
            handler.sendEmptyMessage(what);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            String loginStr = res.getString(R.string.submiting);
            // Indeterminate, and it is dismissed in onPostExecute or onCancelled.
            waitDlg = ProgressDialog.show(UserLoginActivity.this, null, loginStr, true);
        }

        @Override
        public UserLoginResp doInBackground(String... params) {
            BooleanResult<UserLoginResp> result;
            // Any mode other than "phone" is sent as an email login.
            if ("phone".equalsIgnoreCase(params[0])) {
                result = service.doPhoneLogin(params[1], params[2]);
            } else {
                result = service.doEmailLogin(params[1], params[2]);
            }
            UserLoginResp resp = result.getResult();
            // Only result 0 saves the session and starts node loading. The save happens before the
            // response reaches onPostExecute.
            if (resp != null && resp.result == 0) {
                service.save(result.getResult(), true);
                NodeService.getInstance().asyncLoad(true);
            }
            return resp;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            waitDlg.dismiss();
        }
    }

}
