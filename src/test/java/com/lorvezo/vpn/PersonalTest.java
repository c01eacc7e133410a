/*
 * Robolectric tests of the personal tab of MainActivity and the screens it leads to. They cover
 * the account line with time and traffic left, the connection settings, upgrade checks answered
 * through DialogActivity, the support and web screens, and push-token registration. open() binds
 * the VPN service, builds MainActivity and waits for the first billing answer, so the tab shows a
 * loaded balance. click() clicks a view of that activity and then calls waitFor. The API server's
 * accounts, upgrade data and push tokens are set or read directly to arrange and check each case,
 * and tests that change upgrade data put it back in finally.
 */
package com.lorvezo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.BindPhoneActivity;
import com.lorvezo.vpn.activity.DialogActivity;
import com.lorvezo.vpn.activity.ExceptionActivity;
import com.lorvezo.vpn.activity.MainActivity;
import com.lorvezo.vpn.activity.OnlineSupport;
import com.lorvezo.vpn.activity.ResetPassword;
import com.lorvezo.vpn.activity.UserLoginActivity;
import com.lorvezo.vpn.activity.WebBrowser;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.event.AppBillingNotifier;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.PushService;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest extends AppCase {

    /**
     * Set by open(); the exit test checks that this service stopped itself.
     */
    VpnService service;
    /**
     * Replaced on each open(), so the helpers act on the newest MainActivity.
     */
    MainActivity main;

    /** MainActivity as the host runs it, its VPN service bound, once the billing came; then the personal tab. */
    void personalTab() {
        open();
        click(R.id.rb_profile);
    }

    void open() {
        service = hostVpnService().get();
        // The array lets the listener hand the answer out of the lambda. The listener is added
        // before MainActivity is built, so the first billing answer cannot arrive unseen.
        GetBillingResp[] billing = new GetBillingResp[1];
        AppBillingNotifier.getInstance().addListener(resp -> billing[0] = resp);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> billing[0] != null);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // The condition already holds, so each click passes through waitFor once without waiting
        // on any result.
        waitFor(() -> true);
    }

    TextView text(int id) {
        return main.findViewById(id);
    }

    /**
     * Throws ClassCastException if id is not a RadioButton.
     */
    boolean checked(int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    @Test
    public void personalTabShowsThePhoneAndTheBillingLeft() throws Exception {
        initApp();
        String email = newAccount("secret123");
        // Set on the server record before login so the login answer carries the phone, which the
        // tab then shows in place of the e-mail.
        server.accounts.get(email).phone = "00447700900123"; // a phone bound to the account
        AuthenService auth = AuthenService.getInstance();
        auth.save(auth.doEmailLogin(email, "secret123").getResult(), true);
        // Credits 30 days of time and 5 GB (5 × 1024³ bytes) before the tab opens, so the first
        // billing answer already has them.
        server.creditAccount(email, 30 * 86400L, 5 * Math.pow(1024, 3));
        personalTab();
        // The stored number starts with 00, which the tab shows as a leading +.
        assertEquals("+447700900123", text(R.id.tv_personal_account).getText().toString());
        assertEquals("30 days", text(R.id.tv_personal_expiry).getText().toString());
        assertEquals("5 GB", text(R.id.tv_personal_traffic).getText().toString());
        // With time and traffic left, neither line takes its warning colour.
        int red = main.getResources().getColor(R.color.red), orange = main.getResources().getColor(R.color.orange);
        assertTrue(text(R.id.tv_personal_expiry).getCurrentTextColor() != red);
        assertTrue(text(R.id.tv_personal_traffic).getCurrentTextColor() != orange);
    }

    @Test
    public void anAccountWithNothingLeftShowsZeroInWarningColours() throws Exception {
        // A fresh account has no time and no traffic, so both zeros show in warning colours. With
        // no bound phone, the account line is the e-mail.
        String email = loggedIn();
        personalTab();
        assertEquals(email, text(R.id.tv_personal_account).getText().toString());
        assertEquals("0 days", text(R.id.tv_personal_expiry).getText().toString());
        assertEquals("0 B", text(R.id.tv_personal_traffic).getText().toString());
        assertEquals(main.getResources().getColor(R.color.red), text(R.id.tv_personal_expiry).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.orange), text(R.id.tv_personal_traffic).getCurrentTextColor());
    }

    @Test
    public void settingsAreKeptAndShownAgainObfuscationOnlyWarns() throws Exception {
        loggedIn();
        personalTab();
        // Defaults: the route, network-change and screen-off options are on and the confuse option
        // is off.
        assertTrue(checked(R.id.rb_open_route) && checked(R.id.rb_close_confuse) && checked(R.id.rb_open_netchange)
                && checked(R.id.rb_open_screenoff));
        click(R.id.rb_close_route);
        click(R.id.rb_close_netchange);
        click(R.id.rb_close_screenoff);
        // Turning confuse on brings up DialogActivity with the debugging message.
        click(R.id.rb_open_confuse);
        assertEquals(main.getString(R.string.debugging), started(DialogActivity.class).getStringExtra("message"));
        // personalTab() then builds a new MainActivity, which must read the saved choices rather
        // than the defaults.
        main.finish();
        personalTab();
        // The other three choices were kept, but confuse reads as off again.
        assertTrue(checked(R.id.rb_close_route) && checked(R.id.rb_close_confuse) && checked(R.id.rb_close_netchange)
                && checked(R.id.rb_close_screenoff));
        click(R.id.rb_open_route);
        // Leaving the tab and coming back must not reset the route choice.
        click(R.id.rb_connect);
        click(R.id.rb_profile);
        assertTrue(checked(R.id.rb_open_route) && !checked(R.id.rb_close_route));
    }

    @Test
    public void buttonsOpenTheirScreensAndExitStopsTheVpn() throws Exception {
        loggedIn();
        personalTab();
        click(R.id.btn_bind_phone);
        started(BindPhoneActivity.class);
        click(R.id.btn_change_account);
        started(UserLoginActivity.class);
        click(R.id.btn_change_password);
        ResetPassword reset = launched(ResetPassword.class);
        reset.btnSetPwdBack.performClick();
        assertTrue(reset.isFinishing());
        // Exit is only tried once the app knows its VPN service, so there is a service for it to
        // stop.
        waitFor(() -> Settings.Variable.vpnService != null);
        click(R.id.exit_application);
        // Exit stops the bound service with stopSelf and finishes MainActivity.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(main.isFinishing());
    }

    /** Runs the dialog the app started, answers it (button, or 0 to dismiss) and hands its result back to MainActivity. */
    void answer(Intent dialog, int button) {
        // DialogActivity is built from the intent the app started, as the system would show it.
        Activity shown = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // 0 matches none of DialogInterface's button constants (-1, -2, -3), so here it means
        // dismissing with cancel.
        if (button == 0) alert.cancel();
        else alert.getButton(button).performClick();
        waitFor(shown::isFinishing);
        // The dialog's result code and data reach MainActivity as if it had come back from
        // startActivityForResult.
        shadowOf(main).receiveResult(dialog, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    @Test
    public void upgradeIsOfferedOnlyForANewerVersionAndOpenedOnConsent() throws Exception {
        loggedIn();
        personalTab();
        // With the version from the data file, the app finds nothing newer and only says so.
        click(R.id.btn_check_upgrade);
        Intent none = started(DialogActivity.class);
        assertEquals(main.getString(R.string.upgrade_content3), none.getStringExtra("message"));
        // A higher version makes the server offer an upgrade. finally puts back 1.0 even if an
        // assertion fails.
        server.upgrade.put("version", "2.0");
        try {
            click(R.id.btn_check_upgrade);
            Intent offer = started(DialogActivity.class);
            assertEquals(main.getString(R.string.upgrade_content1), offer.getStringExtra("message"));
            // The same intent is answered twice, each time with a fresh DialogActivity: declining
            // starts nothing, and accepting opens the download URL.
            answer(offer, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(main).getNextStartedActivity());
            answer(offer, DialogInterface.BUTTON_POSITIVE);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(server.upgrade.get("url"), view.getDataString());
        } finally {
            server.upgrade.put("version", "1.0");
        }
    }

    @Test
    public void aForcedUpgradeOpensTheDownloadEvenWhenDismissed() throws Exception {
        loggedIn();
        personalTab();
        server.upgrade.put("version", "2.0");
        // force=1 marks the upgrade as required.
        server.upgrade.put("force", "1");
        try {
            click(R.id.btn_check_upgrade);
            Intent offer = started(DialogActivity.class);
            assertEquals(main.getString(R.string.upgrade_content2), offer.getStringExtra("message"));
            // A required upgrade has no decline button, and even a dismissed dialog leads to the
            // download.
            assertNull(offer.getStringExtra("negative"));
            answer(offer, 0);
            assertEquals(server.upgrade.get("url"), shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            // Both values are put back so later tests on the same server see no pending upgrade.
            server.upgrade.put("version", "1.0");
            server.upgrade.put("force", "0");
        }
    }

    @Test
    public void supportScreenOpensTheKnowledgeBaseMailAndLiveChat() throws Exception {
        String email = loggedIn();
        open();
        click(R.id.rb_package);
        // The support entry is the contact header of the node list, and clicking it as an item
        // opens OnlineSupport.
        main.netNodeFragment.nodeListView.performItemClick(main.netNodeFragment.contactHeader, 0, 0);
        OnlineSupport support = launched(OnlineSupport.class);
        assertEquals(Settings.Variable.supportSite + "/knowledgebase.php", shadowOf(support.webView).getLastLoadedUrl());
        support.findViewById(R.id.rb_onlineservice).performClick();
        assertEquals(View.VISIBLE, support.view_online_service.getVisibility());
        support.email.performClick();
        // The mail button starts a chooser; the ACTION_SEND intent it wraps carries the support
        // address.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@apricot.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        support.openLiveChat.performClick();
        WebBrowser chat = launched(WebBrowser.class);
        assertEquals(support.getString(R.string.support), chat.txtTitle.getText().toString());
        String url = shadowOf(chat.webView).getLastLoadedUrl();
        // The live-chat URL goes through the server's redirect path and carries the account
        // encoded with Uri.encode.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port + "/Win/1.0/Redirect?GoTo=Consult&")
                && url.contains("&account=" + Uri.encode(email) + "&"));

        AuthenService auth = AuthenService.getInstance();
        // A second account with the password "two&three #4" tests query encoding. The password
        // must decode back whole, so '&', ' ' and '#' were encoded rather than splitting the query
        // or starting a fragment.
        auth.save(auth.doEmailLogin(newAccount("two&three #4"), "two&three #4").getResult(), true);
        // Live chat is opened again from the same support screen, which now uses the newly saved
        // account.
        support.openLiveChat.performClick();
        chat = launched(WebBrowser.class);
        assertEquals("two&three #4", Uri.parse(shadowOf(chat.webView).getLastLoadedUrl()).getQueryParameter("password"));
    }

    @Test
    public void errorScreenSupportOpensTheBrowserThatGoesBackForwardAndRefreshes() {
        initApp();
        // The error screen's support button opens WebBrowser on the knowledge base.
        Robolectric.buildActivity(ExceptionActivity.class).setup().get().findViewById(R.id.btn_err_support).performClick();
        WebBrowser web = launched(WebBrowser.class);
        String page = Settings.Variable.supportSite + "/knowledgebase.php", link = page + "?article=1";
        ShadowWebView view = shadowOf(web.webView);
        assertEquals(page, view.getLastLoadedUrl());
        // Two history entries leave the browser on the link, with the page behind it.
        view.pushEntryToHistory(page);
        view.pushEntryToHistory(link);
        CookieSyncManager.createInstance(web); // a WebView makes it on Android; Robolectric's does not
        // Full progress makes the browser set its buttons from the history: back on, and forward
        // off at the newest entry.
        web.wcc.onProgressChanged(web.webView, 100);
        assertTrue(web.ib_go_back.isEnabled() && !web.ib_go_forword.isEnabled());
        assertEquals(web.getString(R.string.support), web.txtTitle.getText().toString());
        web.ib_go_back.performClick();
        assertEquals(page, web.webView.getUrl());
        web.ib_go_forword.performClick();
        assertEquals(link, web.webView.getUrl());
        assertEquals(View.VISIBLE, web.ib_web_refresh.getVisibility());
        // Refresh reloads exactly once and swaps the refresh button for the progress bar.
        web.ib_web_refresh.performClick();
        assertEquals(1, view.getReloadInvocations());
        assertEquals(View.GONE, web.ib_web_refresh.getVisibility());
        assertEquals(View.VISIBLE, web.pb_web_refresh.getVisibility());
    }

    @Test
    public void thePushTokenReachesTheApiServerThroughBindDevice() throws Exception {
        loggedIn();
        // Login stores the push service's user id as the app's device id, the key the server files
        // push tokens under.
        assertEquals(PushService.getUserId(), Settings.Variable.deviceId);
        OneSignal.startInit(RuntimeEnvironment.getApplication()).init(); // the push service tells the subscription, now while logged in
        // The server stores each token under its deviceId, so the wait ends once the app has
        // reported it through BindDevice.
        waitFor(() -> server.pushTokens.containsKey(Settings.Variable.deviceId));
        assertEquals(PushService.getPushToken(), server.pushTokens.get(Settings.Variable.deviceId));
    }
}
