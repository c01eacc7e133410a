/*
 * Runs a Google Play purchase or subscription through BillingProcessor and reports the outcome to
 * the activity. execute records the mode, creates the processor once from the channel config, and
 * marks a request pending. onBillingInitialized then starts the flow once, called directly if the
 * processor is already ready, otherwise by the library later. A bought item is confirmed with the
 * server on the shared thread pool, consumed if it was a one-time purchase, and reported. The
 * activity must forward activity results to handleResult and call release when done.
 */
package com.lorvezo.vpn.activity.payment;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.rmi.GoogleTrade;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.ToastUtil;

/**
 * Google内购/订阅
 */
public class GoogleInAppTask implements BillingProcessor.IBillingHandler {

    public static final String TAG = "GoogleInAppTask";

    public Activity activity;
    public PackageItem packageItem;
    public PayChannel channel;
    public BillingProcessor bp;
    /**
     * true buys the package's purchase product. false subscribes to its subscribe product.
     */
    public boolean purchase;
    /**
     * Set only by execute, so an initialization without a request, as after restore, starts
     * nothing.
     */
    public boolean pending;

    public GoogleInAppTask(Activity activity, PackageItem item) {
        this.activity = activity;
        this.packageItem = item;
    }

    public boolean isServiceAvailable() {
        return BillingProcessor.isIabServiceAvailable(activity);
    }

    //连接Google Play, 恢复购买记录
    public void restore() {
        // The first channel whose gateway equals "gooiap", ignoring case, is used. With no channel
        // list or no match, nothing is set up.
        if (Settings.Variable.channels == null) {
            return;
        }
        for (PayChannel c : Settings.Variable.channels) {
            if ("gooiap".equalsIgnoreCase(c.getGateway())) {
                init(c);
                return;
            }
        }
    }

    public final void init(PayChannel c) {
        channel = c;
        // Only the first call made while the service is available builds the processor. Later
        // calls only replace channel.
        if (bp == null && isServiceAvailable()) {
            bp = new BillingProcessor(activity, c.getConfig(), this);
        }
    }

    public void execute(PayChannel c, boolean purchase) {
        this.purchase = purchase;
        init(c);
        // bp stays null when the billing service is unavailable, and that is reported as failure
        // at once.
        if (bp == null) {
            ToastUtil.show(activity, R.string.iap_service_not_available);
            report(false);
            return;
        }
        pending = true;
        // An already initialized processor would not call back again, so the callback is invoked
        // directly here.
        if (bp.isInitialized()) {
            onBillingInitialized();
        }
    }

    @Override
    public void onBillingInitialized() {
        if (!pending) {
            return;
        }
        pending = false;
        String sku = purchase ? packageItem.getPurchase() : packageItem.getSubscribe();
        // A one-time product already owned is sent to the server with its stored transaction
        // details instead of being bought again.
        if (purchase && bp.isPurchased(sku)) {
            //已购买但未到账的商品
            onProductPurchased(sku, bp.getPurchaseTransactionDetails(sku));
        } else if (purchase) {
            bp.purchase(activity, sku);
        } else {
            bp.subscribe(activity, sku);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Settings.Variable.threadPool.submit(() -> {
            GoogleTrade remote = new GoogleTrade();
            // Success needs both a successful submission and a server result of 0.
            boolean ok = remote.doSubmit(packageItem.getId(), channel.getId(), packageItem.getPrice(),
                    packageItem.getCurrency(), details) && remote.getResult() == 0;
            if (ok) {
                if (purchase) {
                    // Consuming the product lets it be bought again. Subscriptions are never
                    // consumed.
                    bp.consumePurchase(productId);
                }
                BillingService.asyncQuery();
            }
            ToastUtil.show(activity, ok ? R.string.pay_succeed : R.string.pay_failed);
            // report may finish the activity or call into it, so it is moved back to the UI
            // thread.
            activity.runOnUiThread(() -> report(ok));
        });
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        LogUtil.i(TAG, "onBillingError: " + errorCode);
        // Error code 1 shows the cancel message, and every other code shows the generic failure.
        ToastUtil.show(activity, errorCode == 1 ? R.string.pay_cancel : R.string.pay_failed);
        report(false);
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no processor exists, letting the activity handle the result itself.
        return bp != null && bp.handleActivityResult(requestCode, resultCode, data);
    }

    public void release() {
        if (bp != null) {
            bp.release();
        }
    }

    public final void report(boolean result) {
        // An activity implementing PaymentResult decides what to do. Any other activity is closed
        // only on success.
        if (activity instanceof PaymentResult) {
            ((PaymentResult) activity).onPaymentResult(result);
        } else if (result) {
            activity.finish();
        }
    }

    public interface PaymentResult {
        void onPaymentResult(boolean result);
    }
}
