/*
 * Screen that links a phone number to the signed-in account in two steps: first request an SMS
 * code, then submit the number with that code. Clicking the code button validates the number and
 * starts a Timer that ticks once a second; each tick reaches handler as message 1, which drives a
 * 60-second countdown. The same click submits the code request to the shared thread pool, and
 * either a failure or the end of the countdown sends message 3 to restore the button. Submit
 * validates again and runs BindPhoneTask, which records the bound number and finishes the screen
 * on success. The country button's text is the dialing prefix that every number must start with.
 */
package com.lorvezo.vpn.activity;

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

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.rmi.BindPhone;
import com.lorvezo.vpn.rmi.GetAuthCode;
import com.lorvezo.vpn.rmi.resp.BindPhoneResp;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 绑定手机
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    public Resources res;
    public Button btCountry, btVerifyCode, btnSubmit;
    public EditText etPhone, etVerifyCode;

    /**
     * Seconds left in the countdown. It is reset to 60 on each code request and decremented by
     * handler once per tick.
     */
    public long mSecond = 60;
    public Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone);
        res = getResources();

        btCountry = findViewById(R.id.input_country_code);
        btVerifyCode = findViewById(R.id.btn_get_verification);
        btnSubmit = findViewById(R.id.btn_binder_login);
        etPhone = findViewById(R.id.input_mobile_number);
        etVerifyCode = findViewById(R.id.et_verification_code);
        btCountry.setOnClickListener(this);
        btVerifyCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // With no saved country, the screen falls back to prefix 0086 and sets isoCode to CN, so
        // the checks in onClick have a region to parse against.
        String countryCode = Settings.Variable.telCode;
        if (StringUtil.isEmpty(countryCode)) {
            countryCode = "0086";
            Settings.Variable.isoCode = "CN";
        }
        btCountry.setText(countryCode);
    }

    /**
     * The saved region, typed number and button prefix are read once per click. The lambda below
     * captures these values, so changing the country later does not affect a request already under
     * way.
     */
    @Override
    public void onClick(View v) {
        String isoCode = Settings.Variable.isoCode;
        String phone = etPhone.getText().toString();
        String countryCode = btCountry.getText().toString();
        switch (v.getId()) {
        case R.id.input_country_code: // 选择国家/地区
            startActivityForResult(new Intent(this, CountryCodeActivity.class), 1);
            break;
        case R.id.btn_get_verification: // 请求验证码
            if (StringUtil.isEmpty(countryCode)) {
                ToastUtil.show(this, res.getString(R.string.telcode_invalid));
                return;
            }
            if (!PhoneUtil.isValid(phone, isoCode)) {
                ToastUtil.show(this, res.getString(R.string.phone_invalid));
                return;
            }
            // The number must be valid for the region, and its formatted form must begin with the
            // button's prefix. For example, with prefix 0086, a formatted number starting with 001
            // is refused here before any request is sent.
            String phoneNum = PhoneUtil.formatE164(phone, isoCode);
            if (phoneNum == null || !phoneNum.startsWith(countryCode)) {
                ToastUtil.show(this, res.getString(R.string.phone_invalid));
                return;
            }

            // The countdown starts before the request is sent: the button is disabled, mSecond is
            // reset, and a daemon Timer posts message 1 at once and then every 1000 ms.
            mSecond = 60;
            btVerifyCode.setEnabled(false);
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, 0, 1000);

            // Runs off the main thread. Each server result code maps to a message string, and any
            // non-zero result sends message 3 so the button becomes usable again without waiting
            // out the countdown.
            Settings.Variable.threadPool.submit(() -> {
                GetAuthCode remote = new GetAuthCode();
                remote.doSubmit(phoneNum, isoCode, 2);
                int msg;
                switch (remote.getResult()) {
                case 0:
                    msg = R.string.req_authcode_succeed;
                    break;
                case 1:
                    msg = R.string.auth_failed;
                    break;
                case 15:
                case 23:
                    msg = R.string.phone_invalid;
                    break;
                case 20:
                    msg = R.string.request_limited;
                    break;
                case 11:
                    msg = R.string.auth_code_send_failed;
                    break;
                default:
                    msg = R.string.submit_failed;
                    break;
                }
                if (remote.getResult() != 0) {
                    handler.sendEmptyMessage(3);
                }
                ToastUtil.show(this, res.getString(msg));
            });
            break;
        case R.id.btn_binder_login: // 提交
            // Submit repeats the number checks and also requires a non-empty code. A prefix
            // mismatch here is reported with the country-code message, not the phone message.
            if (!PhoneUtil.isValid(phone, isoCode)) {
                ToastUtil.show(this, res.getString(R.string.phone_invalid));
                return;
            }
            String verifyCode = etVerifyCode.getText().toString();
            if (StringUtil.isEmpty(verifyCode)) {
                ToastUtil.show(this, res.getString(R.string.auth_code_invalid));
                return;
            }
            String phoneNum1 = PhoneUtil.formatE164(phone, isoCode);
            if (phoneNum1 == null || !phoneNum1.startsWith(countryCode)) {
                ToastUtil.show(this, res.getString(R.string.telcode_invalid));
                return;
            }
            // Stays disabled until onPostExecute, so a second tap cannot start another bind while
            // one is pending.
            btnSubmit.setEnabled(false);
            new BindPhoneTask().execute(phoneNum1, verifyCode);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the country picker. The new prefix is read from
        // Settings.Variable.telCode rather than from the result intent, so the picker has to store
        // it there before returning OK.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            btCountry.setText(Settings.Variable.telCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Worked count: the first tick arrives at once and shows 59. The tick about 59 seconds
            // later shows 0, which is below 1, so it posts message 3.
            case 1:
                mSecond--;
                btVerifyCode.setText(mSecond + res.getString(R.string.wait_seconds));
                if (mSecond < 1) {
                    handler.sendEmptyMessage(3);
                }
                break;
            // Shared stop path for both the countdown's end and a failed request: it cancels the
            // timer if one was started and restores the button's label.
            case 3:
                if (mTimer != null) {
                    mTimer.cancel();
                }
                btVerifyCode.setEnabled(true);
                btVerifyCode.setText(R.string.get_authcode);
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cancelling here stops further ticks from reaching handler once the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    public class BindPhoneTask extends AsyncTask<String, String, Integer> {
        public ProgressDialog waitDlg;

        /**
         * Takes the formatted number and the code. It returns APICode.UnknownError when the
         * request fails or gives no response; otherwise it returns the server's result code.
         */
        @Override
        public Integer doInBackground(String... params) {
            BindPhone remote = new BindPhone();
            BindPhoneResp resp = remote.doSubmit(params[0], params[1]) ? remote.getResult() : null;
            if (resp == null) {
                return APICode.UnknownError;
            }
            if (resp.result == 0) {
                // On success the number echoed by the server wins, and an empty one falls back to
                // the number submitted. The result is kept both in memory and under the phoneNum
                // key of the config store.
                String phoneNum = StringUtil.isEmpty(resp.phoneNum) ? params[0] : resp.phoneNum;
                Settings.Variable.phoneNum = phoneNum;
                Settings.Variable.config.setString("phoneNum", phoneNum);
            }
            return resp.result;
        }

        @Override
        public void onPreExecute() {
            waitDlg = ProgressDialog.show(BindPhoneActivity.this, null, res.getString(R.string.submiting), true);
        }

        /**
         * The dialog is always dismissed and submit re-enabled first. Result 0 shows success and
         * closes the screen; any other code picks its message and leaves the screen open for
         * another try.
         */
        @Override
        public void onPostExecute(Integer result) {
            waitDlg.dismiss();
            btnSubmit.setEnabled(true);
            int msg;
            switch (result) {
            case 0:
                ToastUtil.show(BindPhoneActivity.this, res.getString(R.string.submit_succeed));
                finish();
                return;
            case 21:
                msg = R.string.auth_code_invalid;
                break;
            case 22:
                msg = R.string.bindphone_taken;
                break;
            case 23:
                msg = R.string.phone_invalid;
                break;
            case 15:
                msg = R.string.params_invalid;
                break;
            case 1:
            case 4:
                msg = R.string.auth_failed;
                break;
            default:
                msg = R.string.submit_failed;
                break;
            }
            ToastUtil.show(BindPhoneActivity.this, res.getString(msg));
        }
    }
}
