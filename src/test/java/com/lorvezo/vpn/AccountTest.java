/*
 * Robolectric tests of the account screens, run against the test server and helpers inherited from
 * AppCase. Each test calls initApp or a logged-in setup, builds a screen, fills its fields and
 * clicks. It then waits for the resulting toast, started activity or finished screen, and checks
 * both the server's records and what the app stored in Settings.Variable and its config. Helpers
 * build fresh email addresses and phone numbers so tests do not collide with accounts made
 * earlier. phoneAccount registers a number without going through the screens.
 */
package com.lorvezo.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.BindPhoneActivity;
import com.lorvezo.vpn.activity.CountryCodeActivity;
import com.lorvezo.vpn.activity.DialogActivity;
import com.lorvezo.vpn.activity.ForgetPassword;
import com.lorvezo.vpn.activity.MainActivity;
import com.lorvezo.vpn.activity.ResetPassword;
import com.lorvezo.vpn.activity.UserLoginActivity;
import com.lorvezo.vpn.activity.UserRegistActivity;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.rmi.GetAuthCode;
import com.lorvezo.vpn.rmi.PhoneRegist;
import com.lorvezo.vpn.rmi.UserRegist;
import com.lorvezo.vpn.service.AuthenService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppCase {

    /**
     * Resolves a string resource, with format arguments, through the application, so expected
     * texts match what the screens show.
     */
    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Waits until the latest toast equals the resource text, which lets background work on other
     * threads finish posting it.
     */
    static void toast(int id) {
        waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * nanoTime makes each address distinct, so every call yields an address the server has not yet
     * seen.
     */
    static String email() {
        return "new" + System.nanoTime() + "@apricot.example";
    }

    /**
     * The first submit must open DialogActivity with regist_succ_notify and leave an activation
     * link on the server. The test then waits for the button to come back before reusing an
     * address newAccount already registered, which must give email_already_regist.
     */
    @Test
    public void emailRegistrationShowsTheVerifyDialogAndATakenAddressItsOwn() throws Exception {
        initApp();
        UserRegistActivity reg = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        String email = email();
        reg.etEmail.setText(email);
        reg.etPassword.setText("secret123");
        reg.btnSubmit.performClick();
        assertEquals(text(R.string.regist_succ_notify), started(DialogActivity.class).getStringExtra("message"));
        assertNotNull(server.activationLink(email));
        waitFor(reg.btnSubmit::isEnabled);
        reg.etEmail.setText(newAccount("secret123"));
        reg.btnSubmit.performClick();
        assertEquals(text(R.string.email_already_regist), started(DialogActivity.class).getStringExtra("message"));
    }

    /**
     * Takes the next serial value, zero-padded to four digits; for example, serial 7 gives
     * 2015550007.
     */
    static String phone() {
        return String.format("201555%04d", serial.incrementAndGet());
    }

    /**
     * Clicking tvRegistInfo switches the form to phone mode, shown by llCountryCode becoming
     * visible. Numbers carry the 001 prefix as the server keys them. The server-issued password
     * goes to ResetPassword as an extra, with the old-password row hidden, and the new one must
     * reach both the server and the config store.
     */
    @Test
    public void phoneRegistrationSavesTheAccountAndSetsItsPassword() {
        initApp();
        UserRegistActivity reg = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        reg.tvRegistInfo.performClick();
        assertEquals(View.VISIBLE, reg.llCountryCode.getVisibility());
        String phone = phone(), num = "001" + phone;
        reg.etPhone.setText(phone);
        reg.btVerifyCode.performClick();
        toast(R.string.req_authcode_succeed);
        reg.etVerifyCode.setText(server.lastCode(num));
        reg.btnSubmit.performClick();
        Intent set = started(ResetPassword.class);
        assertEquals(server.lastPassword(num), set.getStringExtra("password"));
        assertEquals(num, Settings.Variable.phoneNum);
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, set).setup().get();
        assertEquals(View.GONE, reset.llOldPassword.getVisibility());
        reset.etNewPwd.setText("newpass1");
        reset.etCfmPwd.setText("newpass1");
        reset.btSubmit.performClick();
        started(MainActivity.class);
        assertEquals("newpass1", server.phones.get(num).password);
        assertEquals("newpass1", Settings.Variable.config.getString("password"));
    }

    /** A phone account registered through the rmi classes; returns its number. */
    static String phoneAccount() {
        // Registers directly through GetAuthCode and PhoneRegist, using the code the server last
        // sent to this number.
        String num = "001" + phone();
        new GetAuthCode().doSubmit(num, "US", 1);
        new PhoneRegist().doSubmit(num, server.lastCode(num));
        return num;
    }

    /**
     * Covers each login reply in turn. An unknown account gives account_notfound, and a wrong
     * password gives login_failed. An unactivated address asks to resend, and answering OK sends a
     * new activation link. A correct email login stores the account and expiryTime, and a phone
     * login stores phoneNum.
     */
    @Test
    public void logInByEmailOrPhoneWithItsMessagesAndTheActivationResend() throws Exception {
        initApp();
        String idle = email();
        new UserRegist().doSubmit(idle, "secret123");
        String link = server.activationLink(idle), email = newAccount("secret123");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class,
                new Intent().putExtra("Account", "nobody@apricot.example").putExtra("Password", "secret123")).setup().get();
        login.btnSubmit.performClick();
        toast(R.string.account_notfound);
        waitFor(login.btnSubmit::isEnabled);
        login.etEmail.setText(email);
        login.etPassword.setText("wrong123");
        login.btnSubmit.performClick();
        toast(R.string.login_failed);
        waitFor(login.btnSubmit::isEnabled);
        login.etEmail.setText(idle);
        login.etPassword.setText("secret123");
        login.btnSubmit.performClick();
        Intent ask = started(DialogActivity.class);
        assertEquals(text(R.string.ask_resend_active, idle), ask.getStringExtra("message"));
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(text(R.string.regist_succ_verify, idle), started(DialogActivity.class).getStringExtra("message"));
        assertNotEquals(link, server.activationLink(idle));
        login.etEmail.setText(email);
        login.btnSubmit.performClick();
        started(MainActivity.class);
        assertEquals(email, Settings.Variable.config.getString("account"));
        assertNotNull(Settings.Variable.config.getDate("expiryTime"));

        String num = phoneAccount();
        login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.rbPhoneLogin.performClick();
        // substring(3) drops the 001 prefix, since the screen adds the country code itself.
        login.etPhone.setText(num.substring(3));
        login.etPassword.setText(server.lastPassword(num));
        login.btnSubmit.performClick();
        started(MainActivity.class);
        assertEquals(num, Settings.Variable.phoneNum);

        // a day-old login is refreshed; with no answer from the server it is kept
        Settings.Variable.config.setDate("loginTime", new Date(System.currentTimeMillis() - Duration.ofDays(2).toMillis()));
        // loginTime is set two days back and /PhoneLogin is made to throw, so refresh(false) fails
        // while the stored login and phoneNum must stay as they were.
        serverAnswers("/PhoneLogin", xml -> { throw new UncheckedIOException(new IOException("network down")); });
        assertFalse(AuthenService.refresh(false));
        assertTrue(AuthenService.isLogined());
        assertEquals(num, Settings.Variable.config.getString("phoneNum"));
    }

    /**
     * overrideExecutor(Runnable::run) runs the task's work inline on click, and the screen is
     * destroyed before the main looper runs its result. The login must still be recorded, but no
     * next activity may start.
     */
    @Test
    public void aLogInWhoseScreenIsGoneOpensNothing() throws Exception {
        initApp();
        String email = newAccount("secret123");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<UserLoginActivity> screen = Robolectric.buildActivity(UserLoginActivity.class).setup();
        screen.get().etEmail.setText(email);
        screen.get().etPassword.setText("secret123");
        screen.get().btnSubmit.performClick();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AuthenService.isLogined());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * An unactivated address gets account_unactive. An active one gets pwd_sent_email, and the
     * screen returns the account with RESULT_OK; the emailed password must then log in with result
     * 0. By phone, the server must replace the old password with the one it sent.
     */
    @Test
    public void forgottenPasswordIsSentByEmailOrByPhone() throws Exception {
        initApp();
        String idle = email(), email = newAccount("secret123"), num = phoneAccount(), old = server.lastPassword(num);
        new UserRegist().doSubmit(idle, "secret123");
        ForgetPassword forget = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        forget.etEmail.setText(idle);
        forget.btnSubmit.performClick();
        toast(R.string.account_unactive);
        waitFor(forget.btnSubmit::isEnabled);
        forget.etEmail.setText(email);
        forget.btnSubmit.performClick();
        toast(R.string.pwd_sent_email);
        waitFor(forget::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
        assertEquals(email, shadowOf(forget).getResultIntent().getStringExtra("Account"));
        assertEquals(0, AuthenService.getInstance().doEmailLogin(email, server.lastPassword(email)).getResult().result);

        forget = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        forget.etPhone.setText(num.substring(3));
        forget.btnSubmit.performClick();
        toast(R.string.pwd_sent_phone);
        assertNotEquals(old, server.lastPassword(num));
        assertEquals(server.lastPassword(num), server.phones.get(num).password);
    }

    /** MainActivity of a logged-in account, on its personal tab. */
    static MainActivity personal() throws Exception {
        // Logs in and hosts the VPN service before MainActivity is built; the looper is idled so
        // the profile tab finishes loading.
        loggedIn();
        hostVpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A wrong code, made by prefixing 0, must give auth_code_invalid and keep the screen open. The
     * right code binds the number in memory, in config and on the server, under the current
     * account. onResume then shows it as +1 followed by the digits.
     */
    @Test
    public void personalCenterBindsAPhoneWithAnSmsCode() throws Exception {
        MainActivity main = personal();
        main.findViewById(R.id.btn_bind_phone).performClick();
        BindPhoneActivity bind = launched(BindPhoneActivity.class);
        String phone = phone(), num = "001" + phone;
        bind.etPhone.setText(phone);
        bind.btVerifyCode.performClick();
        toast(R.string.req_authcode_succeed);
        bind.etVerifyCode.setText("0" + server.lastCode(num));
        bind.btnSubmit.performClick();
        toast(R.string.auth_code_invalid);
        bind.etVerifyCode.setText(server.lastCode(num));
        bind.btnSubmit.performClick();
        waitFor(bind::isFinishing);
        assertEquals(num, Settings.Variable.phoneNum);
        assertEquals(num, Settings.Variable.config.getString("phoneNum"));
        assertEquals(Settings.Variable.account, server.phones.get(num).name);
        main.personalFragment.onResume();
        assertEquals("+1" + phone, main.personalFragment.tvAccount.getText().toString());
    }

    /**
     * A wrong old password gives set_failed. The right one gives set_succeed and closes the screen
     * without starting another, and the new password must reach both the server and
     * Settings.Variable.password.
     */
    @Test
    public void personalCenterChangesThePasswordOnlyWithTheOldOne() throws Exception {
        MainActivity main = personal();
        main.findViewById(R.id.btn_change_password).performClick();
        ResetPassword reset = launched(ResetPassword.class);
        assertEquals(View.VISIBLE, reset.llOldPassword.getVisibility());
        reset.etOldPwd.setText("wrong123");
        reset.etNewPwd.setText("newpass1");
        reset.etCfmPwd.setText("newpass1");
        reset.btSubmit.performClick();
        toast(R.string.set_failed);
        waitFor(reset.btSubmit::isEnabled);
        reset.etOldPwd.setText("secret123");
        reset.btSubmit.performClick();
        toast(R.string.set_succeed);
        assertTrue(reset.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("newpass1", server.accounts.get(Settings.Variable.account).password);
        assertEquals("newpass1", Settings.Variable.password);
    }

    /**
     * 'S' - 'A' is 18, the index of the S entry in the alphabet bar, and tapping it must select
     * Singapore. Typing jap and waiting 500 ms must leave one entry. Choosing it saves JP and
     * returns OK, after which the registration screen shows prefix 0081.
     */
    @Test
    public void countryCodeIndexJumpsSearchFiltersAndTheChoiceReturns() {
        initApp();
        UserRegistActivity reg = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        reg.btCountry.performClick();
        CountryCodeActivity cc = launched(CountryCodeActivity.class);
        waitFor(() -> cc.adapter.getCount() > 20);
        cc.countrycode_listview.alphabetLayout.getChildAt('S' - 'A').performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Singapore", ((CountryCode) cc.mListView.getSelectedItem()).name);
        cc.et_searcher_countrycode.setText("jap");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, cc.adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        cc.mListView.performItemClick(cc.mListView.getChildAt(0), 0, 0);
        assertTrue(cc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cc).getResultCode());
        assertEquals("JP", Settings.Variable.config.getString("isoCode"));
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("0081", reg.btCountry.getText().toString());
    }

    /**
     * Each malformed email or password must be refused with its toast. The button stays enabled,
     * no dialog opens, and the server gets no activation link, so nothing was sent.
     */
    @Test
    public void malformedRegistrationIsRefusedWithoutSending() {
        initApp();
        UserRegistActivity reg = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        String email = email();
        reg.etEmail.setText("user@apricot");
        reg.etPassword.setText("secret123");
        reg.btnSubmit.performClick();
        toast(R.string.email_invalid);
        reg.etEmail.setText(email);
        reg.etPassword.setText("has space");
        reg.btnSubmit.performClick();
        toast(R.string.pwd_format_invalid);
        assertTrue(reg.btnSubmit.isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.activationLink(email));
    }
}
