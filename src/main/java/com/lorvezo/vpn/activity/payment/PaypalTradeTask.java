/*
 * Creates a PayPal order on the server, then opens the PayPal SDK payment screen for it.
 * doInBackground stores the channel given to execute, because onPostExecute needs its config as
 * the client id. The server response supplies the merchant details, amount, currency and order id.
 * The PayPal service and the payment screen get the same configuration. The outcome returns to the
 * activity's onActivityResult under request code 4.
 */
package com.lorvezo.vpn.activity.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.rmi.PaypalTrade;
import com.lorvezo.vpn.rmi.resp.PaypalTradeResp;
import com.lorvezo.vpn.utils.ToastUtil;
import com.lorvezo.vpn.utils.Tools;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

public class PaypalTradeTask extends AsyncTask<PayChannel, String, Boolean> {

    public Activity activity;
    public ProgressDialog waitDlg;
    public PackageItem packageItem;
    public PayChannel channel;
    public PaypalTrade remote;

    public Resources res;

    public PaypalTradeTask(Activity activity, PackageItem item) {
        this.remote = new PaypalTrade();
        this.res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    /**
     * Lets the activity read the order after the payment screen returns. Before any submission it
     * returns whatever getResult holds.
     */
    public PaypalTradeResp getTrade() {
        return remote.getResult();
    }

    @Override
    public Boolean doInBackground(PayChannel... channels) {
        // Set on the worker thread. AsyncTask makes this write visible to onPostExecute, which
        // reads channel.
        channel = channels[0];
        return remote.doSubmit(packageItem.getId(), channel.getId());
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        waitDlg.dismiss();
        PaypalTradeResp resp = remote.getResult();
        // Only result 0 goes on to PayPal. Otherwise the error message is shown and nothing is
        // started.
        if (resp == null || resp.result != 0) {
            ToastUtil.show(activity, res.getString(R.string.pay_error));
            return;
        }
        // 渠道配置为PayPal的clientId
        PayPalConfiguration config = new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId(channel.getConfig())
                .merchantName(resp.merchantName)
                .merchantPrivacyPolicyUri(Uri.parse(Tools.toString(resp.privacyPolicyUrl)))
                .merchantUserAgreementUri(Uri.parse(Tools.toString(resp.userAgreementUrl)));
        // The service is started with the same configuration that the payment activity receives.
        Intent service = new Intent(activity, PayPalService.class);
        service.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        activity.startService(service);

        // BigDecimal.valueOf takes the double's shortest decimal form, so an amount of 9.99
        // becomes exactly 9.99 rather than its binary expansion.
        PayPalPayment payment = new PayPalPayment(BigDecimal.valueOf(resp.amount), resp.currency,
                packageItem.getName(), PayPalPayment.PAYMENT_INTENT_SALE).invoiceNumber(resp.orderId);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        activity.startActivityForResult(intent, 4);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        waitDlg = ProgressDialog.show(activity, null, res.getString(R.string.loading), true);
    }
}
