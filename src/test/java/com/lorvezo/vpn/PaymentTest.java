/*
 * Robolectric tests of buying a plan: the packages tab of MainActivity, the ChoosePayChannel
 * screen for one package, the hand-off to each payment channel, and SubscribeActivity. Outcomes
 * are checked against the orders and log of the API server the tests run against (`server`). Most
 * tests go through channels(), which loads the packages with GetPackage, stores them in
 * Settings.Variable and opens the screen on one package id. pay() then clicks a channel by its
 * label, and toast(), forResult() and unpaidPage() wait for and check what the screen does next.
 * Settings.Variable.isReview decides which channels are listed, so tests set it before opening the
 * screen.
 */
package com.lorvezo.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.ChannelItemView;
import com.lorvezo.vpn.activity.ChoosePayChannel;
import com.lorvezo.vpn.activity.MainActivity;
import com.lorvezo.vpn.activity.PackageFragment;
import com.lorvezo.vpn.activity.PackageItemView;
import com.lorvezo.vpn.activity.StripePayment;
import com.lorvezo.vpn.activity.SubscribeActivity;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.rmi.GetPackage;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.payssion.android.sdk.PayssionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppCase {

    /**
     * Joins each row's title and price as "title price;", for example "1 month $4.99;" for the
     * one-month row. Every child must be a PackageItemView or the cast throws, and an empty list
     * gives an empty string.
     */
    static String texts(LinearLayout list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            PackageItemView v = (PackageItemView) list.getChildAt(i);
            sb.append(v.tvPurchaseTitle.getText()).append(' ').append(v.ivPurchaseMoney.getText()).append(';');
        }
        return sb.toString();
    }

    /** The channel screen of a package, opened as its row would, with the packages as GetPackage gives them. */
    static ChoosePayChannel channels(String packageId) {
        // doSubmit has finished once it returns, since its result is read on the next lines, and
        // it must report success. Both lists are stored where the app keeps them, so the screen
        // sees the same packages and channels as after a normal load.
        GetPackage get = new GetPackage();
        assertTrue(get.doSubmit());
        Settings.Variable.packages = get.getResult().items;
        Settings.Variable.channels = get.getResult().channels;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChoosePayChannel.class);
        // Puts the matching PackageItem under "packageItem", the key the package rows use, as the
        // packages-tab test reads back. An id with no match leaves the extra unset, and a repeated
        // id keeps the last match because putExtra overwrites.
        for (PackageItem p : Settings.Variable.packages) if (p.getId().equals(packageId)) open.putExtra("packageItem", p);
        // setup() takes the screen through create, start and resume, so its channel rows exist
        // when this returns.
        return Robolectric.buildActivity(ChoosePayChannel.class, open).setup().get();
    }

    /**
     * Lists the channel labels in row order, each ended by ';'. The channel-screen test compares
     * the whole string, so order matters.
     */
    static String names(ChoosePayChannel a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.llChannel.getChildCount(); i++) sb.append(((ChannelItemView) a.llChannel.getChildAt(i)).tvChannelName.getText()).append(';');
        return sb.toString();
    }

    /**
     * Clicks every row whose label equals name exactly. With no such row nothing happens here, and
     * the problem only shows as a later wait that never succeeds.
     */
    static void pay(ChoosePayChannel a, String name) {
        for (int i = 0; i < a.llChannel.getChildCount(); i++) {
            ChannelItemView v = (ChannelItemView) a.llChannel.getChildAt(i);
            if (v.tvChannelName.getText().toString().equals(name)) v.performClick();
        }
    }

    /**
     * Waits until the newest toast shows the text of string resource id. Only the latest toast is
     * compared, so waiting twice in a row for the same text would pass at once; tests expecting
     * several toasts wait for a different text each time.
     */
    static void toast(int id) {
        waitFor(() -> RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    static IntentForResult forResult(Activity a, int requestCode) {
        // A one-element array because the lambda may only capture effectively final locals but
        // must hand the found intent out.
        IntentForResult[] next = new IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        // A wrong request code fails here rather than later, when the result is routed back by
        // that code.
        assertEquals(requestCode, next[0].requestCode);
        // startActivityForResult is also recorded as a plain started activity. Popping it here
        // keeps later getNextStartedActivity and peekNextStartedActivity calls on newer starts,
        // which the Stripe test needs after opening the card screen.
        shadowOf(a).getNextStartedActivity();
        return next[0];
    }

    /** The intent opens the stand-in's pay page of the account's newest order, which is unpaid. */
    static void unpaidPage(Intent view, String account) {
        String order = server.lastOrder(account);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:" + server.port + "/pay?order=" + order, view.getDataString());
        assertFalse(server.orders.get(order).paid);
    }

    /** PayPal's answer as its PaymentActivity hands it back: a parcelled PaymentConfirmation. */
    static Intent paypalAnswer(String paymentId) {
        // Fields are written in the order PaymentConfirmation.CREATOR reads them back:
        // environment, the payment, the proof's class name, then the proof's five strings. Any
        // other order or count would be read into the wrong fields.
        Parcel p = Parcel.obtain();
        p.writeString("live");
        // The amount and currency match package 101, the plan the PayPal tests buy.
        p.writeParcelable(new PayPalPayment(new BigDecimal("4.99"), "USD", "1 month", PayPalPayment.PAYMENT_INTENT_SALE), 0);
        p.writeString(ProofOfPayment.class.getName());
        // paymentId becomes the proof's id, which the app passes on to the server. The unpaid test
        // finds it in the server log as "PayPal payment PAY-1".
        for (String s : new String[]{"approved", paymentId, "2026-01-01T00:00:00Z", "sale", "TX-" + paymentId}) p.writeString(s);
        // Rewinds the parcel so createFromParcel starts at the first field instead of at the end
        // of what was written.
        p.setDataPosition(0);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(p));
    }

    @Test
    public void packagesTabLoadsPlansByKindAndOpensTheChannelScreen() throws Exception {
        loggedIn();
        Settings.Variable.isReview = false;
        hostVpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageFragment tab;
        // The server answers each request while holding its own lock. Holding that lock here keeps
        // the plan request pending, so the test can see the loading state before any plans arrive.
        synchronized (server) {
            main.findViewById(R.id.rb_netnode).performClick();
            // Runs the main-looper work the tab click posted, so packageFragment exists and has
            // started loading.
            shadowOf(Looper.getMainLooper()).idle();
            tab = main.packageFragment;
            assertEquals(View.VISIBLE, tab.loadLayout.getVisibility());
            assertTrue(tab.animation.isRunning());
        }
        // Leaving the block releases the server. The wait ends once the plan rows have been added.
        waitFor(() -> tab.itemsLayout.getChildCount() > 0);
        assertEquals(View.GONE, tab.loadLayout.getVisibility());
        assertFalse(tab.animation.isRunning());
        // The first kind shown lists these four plans in this order. A change in plan data or sort
        // order changes the string.
        assertEquals("1 month $4.99;3 months $12.99;6 months $23.99;1 year $39.99;", texts(tab.itemsLayout));
        // Switching kind reuses the plans already loaded: the list is checked at once, with no
        // wait.
        main.findViewById(R.id.rb_last_title).performClick();
        assertEquals("10 GB $2.99;50 GB $9.99;", texts(tab.itemsLayout));
        // Clicks the price area of the second row, the 50 GB plan, whose id is 202.
        tab.itemsLayout.getChildAt(1).findViewById(R.id.linear_recharge_amount).performClick();
        Intent open = started(ChoosePayChannel.class);
        assertEquals("202", ((PackageItem) open.getSerializableExtra("packageItem")).getId());

        Settings.Variable.getPackageTime = new Date(System.currentTimeMillis() - 2 * 3600 * 1000); // plans read two hours ago are read again
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under the lock, a visible loading layout proves a new request is pending. Reused plans
        // would have filled the rows straight away.
        synchronized (server) {
            later.findViewById(R.id.rb_netnode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, later.packageFragment.loadLayout.getVisibility());
        }
    }

    @Test
    public void channelScreenShowsThePackageAndEveryChannelOrOnlyGooglePlayInReview() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        // 202 is the 50 GB plan. Each label below pairs a fixed caption with that plan's value
        // from the server data.
        ChoosePayChannel a = channels("202");
        assertEquals("Account: " + account, a.tvAccount.getText().toString());
        assertEquals("Amount: 9.99 US dollars", a.tvAmount.getText().toString());
        assertEquals("Validity: 3 months", a.tvValidity.getText().toString());
        assertEquals("Plan: 50 GB", a.tvName.getText().toString());
        assertEquals("Details: 50 GB of traffic, valid 3 months", a.tvDesc.getText().toString());
        // With isReview false, every channel GetPackage returned is listed, in this order.
        assertEquals("Alipay;PayPal;Paddle;Payssion;Credit card;Alipay (Stripe);WeChat Pay;Google Play;", names(a));
        // isReview is read when the screen is built, so a second screen is opened after changing
        // it.
        Settings.Variable.isReview = true;
        a = channels("112");
        // 112 is the one-year plan; its validity text is asserted exactly as the screen renders
        // it.
        assertEquals("Validity: 1 years", a.tvValidity.getText().toString());
        assertEquals("Google Play;", names(a));
    }

    @Test
    public void alipayOrderEndsUnpaidWhenAlipayAnswersCancelled() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        ChoosePayChannel a = channels("101");
        // Choosing Alipay records an order on the server first; the next lines would fail on a
        // null order otherwise.
        pay(a, "Alipay");
        toast(R.string.pay_failed);
        assertFalse(server.orders.get(server.lastOrder(account)).paid);
        // After the failure toast no other screen is started, and the channel screen stays open
        // for another try.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void paypalOpensPaymentActivityAndItsCancelOrUnpaidAnswerFails() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        ChoosePayChannel a = channels("101");
        pay(a, "PayPal");
        // PayPal uses request code 4, and the started intent targets the SDK's PaymentActivity.
        IntentForResult paypal = forResult(a, 4);
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        // The payment is built from the server's trade answer, which gives the price and currency
        // of package 101.
        PayPalPayment payment = paypal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        String order = server.lastOrder(account);
        assertEquals("4.99 USD", payment.toJSONObject().getString("amount") + " " + payment.toJSONObject().getString("currency_code"));
        // The activity also started PayPalService. Building it and registering its binder is how
        // Robolectric lets PaymentActivity's bindService reach that service.
        PayPalService service = Robolectric.buildService(PayPalService.class, shadowOf(a).getNextStartedService()).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PayPalService.class), service.onBind(paypal.intent));
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, paypal.intent).setup().get();
        // The PayPal screen accepts the intent the app built and stays open.
        assertFalse(screen.isFinishing());
        // Results are delivered straight to the channel screen; a cancel gives the cancel toast.
        shadowOf(a).receiveResult(paypal.intent, Activity.RESULT_CANCELED, null);
        toast(R.string.pay_cancel);
        // An OK answer makes the app verify PAY-1 with the server. The order is still unpaid, so
        // the server answers NOT_PAID and the app shows the failure toast.
        shadowOf(a).receiveResult(paypal.intent, Activity.RESULT_OK, paypalAnswer("PAY-1"));
        toast(R.string.pay_failed);
        assertTrue(server.log.contains("order " + order + " verified with PayPal payment PAY-1: unpaid"));
        assertFalse(server.orders.get(order).paid);
        assertFalse(a.isFinishing());
    }

    @Test
    public void paypalConfirmationOfAPaidOrderSucceedsAndAsksTheBillingAgain() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        ChoosePayChannel a = channels("101");
        pay(a, "PayPal");
        IntentForResult paypal = forResult(a, 4);
        // Marking the order paid before the answer arrives makes the verification succeed.
        // markOrderPaid also credits the account with the plan's time.
        assertTrue(server.markOrderPaid(server.lastOrder(account)));
        shadowOf(a).receiveResult(paypal.intent, Activity.RESULT_OK, paypalAnswer("PAY-2"));
        toast(R.string.pay_succeed);
        assertTrue(a.isFinishing());
        // After success the app fetches the billing again, and the credited time shows up as
        // residueDuration.
        waitFor(() -> Settings.Variable.residueDuration > 0);
    }

    @Test
    public void paddleOpensItsPayPage() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        // Paddle gives the app a page to open in a browser rather than a screen that returns a
        // result.
        ChoosePayChannel a = channels("201");
        pay(a, "Paddle");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        unpaidPage(shadowOf(a).getNextStartedActivity(), account);
    }

    @Test
    public void payssionsPayScreenGetsTheTradeAndItsFailureCancelOrPaymentIsReported() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        ChoosePayChannel a = channels("101");
        pay(a, "Payssion");
        // Payssion uses request code 5.
        IntentForResult page = forResult(a, 5);
        String order = server.lastOrder(account);
        // The trade's order id, amount and currency, plus the account as payer e-mail, are handed
        // to the Payssion screen. For the first order this reads "O1001 4.99 USD " followed by the
        // account.
        assertEquals(order + " 4.99 USD " + account, page.intent.getStringExtra("orderId") + " " + page.intent.getDoubleExtra("amount", 0)
                + " " + page.intent.getStringExtra("currency") + " " + page.intent.getStringExtra("payerEmail"));
        PayssionActivity payssion = Robolectric.buildActivity(PayssionActivity.class, page.intent).setup().get();
        // Pressing pay inside the Payssion screen finishes it with some result code. The test
        // passes that code on rather than assuming one, and the app reports it as a failure.
        payssion.pay.performClick();
        assertTrue(payssion.isFinishing());
        shadowOf(a).receiveResult(page.intent, shadowOf(payssion).getResultCode(), null);
        toast(R.string.pay_failed);
        // A fresh screen for the same intent is left with back, and the app reports that result
        // code as a cancel.
        PayssionActivity again = Robolectric.buildActivity(PayssionActivity.class, page.intent).setup().get();
        again.onBackPressed();
        shadowOf(a).receiveResult(page.intent, shadowOf(again).getResultCode(), null);
        toast(R.string.pay_cancel);
        assertFalse(server.orders.get(order).paid);
        assertFalse(a.isFinishing());
        // Once the order is paid, RESULT_OK ends the flow with the success toast and closes the
        // channel screen.
        assertTrue(server.markOrderPaid(order));
        shadowOf(a).receiveResult(page.intent, PayssionActivity.RESULT_OK, null);
        toast(R.string.pay_succeed);
        assertTrue(a.isFinishing());
    }

    @Test
    public void stripeOpensTheCardScreenOrTheAlipayAndWechatPages() throws Exception {
        String account = loggedIn();
        Settings.Variable.isReview = false;
        ChoosePayChannel a = channels("101");
        pay(a, "Credit card");
        // The card channel uses request code 7 and opens StripePayment, which shows the price of
        // package 101.
        IntentForResult card = forResult(a, 7);
        StripePayment screen = Robolectric.buildActivity(StripePayment.class, card.intent).setup().get();
        assertEquals("Pay $4.99", screen.payButton.getText().toString());
        // The card screen opens without any trade, so the account still has no order.
        assertNull(server.lastOrder(account));
        // Alipay and WeChat Pay through Stripe each make a trade and open its pay page in a
        // browser.
        pay(a, "Alipay (Stripe)");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        unpaidPage(shadowOf(a).getNextStartedActivity(), account);
        pay(a, "WeChat Pay");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        unpaidPage(shadowOf(a).getNextStartedActivity(), account);
        // Exactly two orders exist for the account: one per page channel and none for the card.
        assertEquals(2, server.orders.values().stream().filter(o -> o.account.equals(account)).count());
    }

    @Test
    public void googlePlayIsReportedNotAvailable() throws Exception {
        String account = loggedIn();
        // isReview is not set here. The list channels() opens has a Google Play row whether
        // isReview is true or false, so the click finds it either way.
        ChoosePayChannel a = channels("101");
        pay(a, "Google Play");
        // With the billing service reported unavailable, the app stops at the toast: no trade and
        // no new screen.
        toast(R.string.iap_service_not_available);
        assertNull(server.lastOrder(account));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void subscribeScreenShowsTheLowestMonthlyPriceAndSkipsToMain() throws Exception {
        loggedIn();
        // find returns the live attribute map of package 112, the one-year plan, so changing its
        // price changes what GetPackage sends.
        Map<String, String> year = server.find("package", "id", "112");
        year.put("price", "29.99");
        SubscribeActivity s;
        try {
            s = Robolectric.buildActivity(SubscribeActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SubscribeActivity.class).putExtra("isNewUser", true)).setup().get();
            waitFor(() -> s.llSubscribe.getVisibility() == View.VISIBLE);
        } finally {
            // The price is put back once the screen has loaded its plans, even if the wait fails,
            // so the one-year plan is 39.99 again for other tests.
            year.put("price", "39.99");
        }
        // Matches 29.99 / 12 = 2.499, shown as 2.50. That is lower than 4.99, 12.99 / 3 = 4.33 and
        // 23.99 / 6 = 4.00 per month.
        assertEquals("Premium plans from 2.50 per month. Cancel anytime.", s.tvSubscribeDesc.getText().toString());
        assertEquals(4, s.adapter.getCount());
        assertEquals("106", s.selectedItem.getId());
        // Subscribing goes through Google Play billing, which is reported unavailable, so the
        // screen stays open.
        s.btnSubscribeNow.performClick();
        toast(R.string.iap_service_not_available);
        assertFalse(s.isFinishing());
        // Skip on the new-user screen starts MainActivity as a fresh task, with no way back, and
        // closes the subscribe screen.
        s.btnSubscribeSkip.performClick();
        Intent main = started(MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(s.isFinishing());
        // Opened without isNewUser, the screen's back button just closes it.
        SubscribeActivity back = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        back.btnSubscribeBack.performClick();
        assertTrue(back.isFinishing());
    }
}
