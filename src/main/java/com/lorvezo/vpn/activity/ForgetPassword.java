/*
 * Collects an email address, a phone number or both, checks them, and sends a password-reset
 * request off the UI thread through SubmitTask. The country-code button opens CountryCodeActivity,
 * and on success the button shows the shared Variable.telCode. SubmitTask shows a progress dialog
 * and calls GetPassword. It then turns the numeric result into a toast and posts message 1 or 2 to
 * handler. Message 1 lets the user submit again. Message 2 returns the entered values to the
 * caller with RESULT_OK and closes the screen.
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
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.rmi.GetPassword;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

public class ForgetPassword extends BaseActivity implements android.view.View.OnClickListener {

    public EditText	etPhone;
    public EditText	etEmail;
    public Button 	btCountry;
    public Button	btnSubmit;

    public Resources res;
    public String strTelecomCode;
    public String strPhoneNumber;

    /**
     * Created while the activity is constructed, so its cases run on that thread and can touch the
     * views. Each reset attempt ends with exactly one message from SubmitTask.onPostExecute.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    btnSubmit.setEnabled(true);
                    break;
                case 2:
                    // The launching intent is reused as the result, so any Account, PhoneNumber or
                    // CountryCode extras it carried are replaced by what the fields now hold.
                    Intent intent = ForgetPassword.this.getIntent();
                    intent.putExtra("Account", etEmail.getText().toString());
                    intent.putExtra("PhoneNumber", etPhone.getText().toString());
                    intent.putExtra("CountryCode", btCountry.getText().toString());
                    ForgetPassword.this.setResult(RESULT_OK, intent);
                    ForgetPassword.this.finish();
                    break;
                default:
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password);

        res = getResources();
        // Either extra may be absent. A missing country code is filled in below, and a missing
        // phone number leaves the phone field blank.
        strTelecomCode = getIntent().getStringExtra("CountryCode");
        strPhoneNumber = getIntent().getStringExtra("PhoneNumber");

        btCountry = findViewById(R.id.input_country_code);
        etPhone = findViewById(R.id.input_mobile_number);
        etEmail = findViewById(R.id.input_forget_byemail);
        btnSubmit = findViewById(R.id.btn_forgot_password);

        btCountry.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        // The country code falls back first to the global Variable.telCode, then to "0086" when
        // that is empty too.
        if (StringUtil.isEmpty(strTelecomCode)) {
            String code = Variable.telCode;
            strTelecomCode = StringUtil.isEmpty(code) ? "0086" : code;
        }

        etPhone.setText(strPhoneNumber);
        btCountry.setText(strTelecomCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forgot_password:
                // A reset is refused while the VPN is active; the user only gets a toast and
                // nothing is sent.
                if (VpnStatus.isActive()) {
                    String info = res.getString(R.string.mast_disconnect);
                    ToastUtil.show(getBaseContext(), info);
                } else {
                    String email = etEmail.getText().toString();
                    String phone = etPhone.getText().toString();
                    // At least one of phone or email is required. Either one alone passes this
                    // check, and each is validated further only if present.
                    if (StringUtil.isEmpty(phone) && StringUtil.isEmpty(email)) {
                        String info = res.getString(R.string.email_phone_invalid);
                        ToastUtil.show(getBaseContext(), info);
                        return ;
                    }

                    String iso = Variable.isoCode;
                    // The phone is validated for the region in Variable.isoCode, not for the code
                    // shown on the country button.
                    if (StringUtil.notEmpty(phone) && !PhoneUtil.isValid(phone, iso)) {
                        String info = res.getString(R.string.phone_invalid);
                        ToastUtil.show(getBaseContext(), info);
                        return ;
                    }

                    String tel_code = btCountry.getText().toString();
                    // Stays empty when only an email is given, so the task then receives an empty
                    // phone argument.
                    String phone_number = "";
                    if (StringUtil.notEmpty(phone)) {
                        // The number is normalized to E.164 for the iso region. A null result, or
                        // a result that does not begin with the country button's text, is reported
                        // as an invalid phone.
                        phone_number = PhoneUtil.formatE164(phone, iso);
                        if (phone_number == null || !phone_number.startsWith(tel_code)) {
                            String info = res.getString(R.string.phone_invalid);
                            ToastUtil.show(getBaseContext(), info);
                            return ;
                        }
                    }

                    if (StringUtil.notEmpty(email) && !StringUtil.isEmail(email)) {
                        String info = res.getString(R.string.email_invalid);
                        ToastUtil.show(getBaseContext(), info);
                        return ;
                    }

                    // Disabled so a second tap cannot start a parallel request. Handler message 1
                    // enables it again, and message 2 closes the activity.
                    btnSubmit.setEnabled(false);
                    // Argument order matters: doInBackground reads the email at index 0 and the
                    // formatted phone at index 1.
                    new SubmitTask().execute(email, phone_number);
                }
                break;
            case R.id.input_country_code:
                Intent intent = new Intent(this, CountryCodeActivity.class);
                // Request code 1 is not checked in onActivityResult; any RESULT_OK updates the
                // button.
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The chosen code is read from Variable.telCode, not from the returned intent, so the
            // picker must store it there before returning.
            btCountry.setText(Variable.telCode);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs one reset request: the dialog opens in onPreExecute, the request runs in
     * doInBackground, and the result is shown in onPostExecute. The dialog is closed again in
     * onPostExecute or onCancelled.
     */
    public class SubmitTask extends AsyncTask<String, String, Integer> {

        public ProgressDialog waitDlg;
        public boolean findByPhone = false;

        private SubmitTask() {}

        @Override
        public Integer doInBackground(String... methodParams) {
            // An empty email means the reset goes by phone alone. This flag only picks the success
            // text; with both fields filled, the email wording is used.
            findByPhone = StringUtil.isEmpty(methodParams[0]);
            GetPassword getPwd = new GetPassword();
            getPwd.doSubmit(methodParams[0], methodParams[1]);
            return getPwd.getResult();
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // waitDlg is always set here, because onPreExecute runs before the background work
            // starts.
            waitDlg.dismiss();

            // 1 is the default so that every non-success result enables the button again. Only
            // result 0 switches to 2, which closes the screen.
            int what = 1;
            String msg = null;
            // result codes returned by the password reset request
            switch (result) {
                case 0:
                    what = 2;
                    if (findByPhone) {
                        msg = res.getString(R.string.pwd_sent_phone);
                    } else {
                        msg = res.getString(R.string.pwd_sent_email);
                    }
                    break;
                // Codes 3 and 15 share the inactive-account text. Any code not listed here gets
                // the generic failure text.
                case 4:
                    msg = res.getString(R.string.account_notfound);
                    break;
                case 3:
                case 15:
                    msg = res.getString(R.string.account_unactive);
                    break;
                case 7:
                    msg = res.getString(R.string.account_locked);
                    break;
                case 20:
                    msg = res.getString(R.string.request_limited);
                    break;
                default:
                    msg = res.getString(R.string.submit_failed);
                    break;
            }

            ToastUtil.show(getBaseContext(), msg);

            handler.sendEmptyMessage(what);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            String msg = res.getString(R.string.submiting);
            // Indeterminate spinner shown before the request runs. It stays up until a result or
            // cancellation dismisses it.
            waitDlg = ProgressDialog.show(ForgetPassword.this, null, msg, true);
        }

        @Override
        public void onCancelled()  {
            super.onCancelled();

            // onPostExecute is not called after a cancel, so the dialog must be closed here.
            waitDlg.dismiss();
        }
    }
}
