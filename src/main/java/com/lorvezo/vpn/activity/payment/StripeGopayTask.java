/*
 * Drives a Google Pay purchase of a package, with Stripe as the tokenizing gateway.
 * request(PayChannel, int) first runs the readiness check, which also creates the shared
 * paymentsClient. It then builds a PaymentDataRequest from the channel's Stripe config and the
 * package's price and currency. Finally it hands loadPaymentData to AutoResolveHelper, so the
 * result reaches the activity's onActivityResult under the given request code. The readiness check
 * and the payment request allow the same card and tokenized-card methods.
 */
package com.lorvezo.vpn.activity.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.rmi.StripeSource;
import com.lorvezo.vpn.rmi.config.StripeConfig;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.ToastUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Arrays;

public class StripeGopayTask {

    public final String TAG = StripeGopayTask.class.getName();

    // A client for interacting with the Google Pay API.
    public PaymentsClient paymentsClient;

    public Activity activity;
    public PackageItem packageItem;
    /**
     * Selects the Google Pay environment for the wallet options built in isReadyToPay. A change
     * takes effect only if it is made before that call.
     */
    public int env = WalletConstants.ENVIRONMENT_PRODUCTION;

    public Resources res;

    public StripeGopayTask(Activity activity,PackageItem item){
        new StripeSource();
        res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    /**
     * Checks whether the user can pay with a card or tokenized card via Google Pay
     * and reports the outcome to the callback.
     */
    public final void isReadyToPay(IsReadyToPayCallback callback) {
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder().setEnvironment(env).build();
        // paymentsClient is assigned here, so request(PayChannel, int) calls loadPaymentData only
        // inside this method's callback, after the client exists.
        paymentsClient = Wallet.getPaymentsClient(activity,walletOptions);
        final IsReadyToPayRequest readyToPayRequest = IsReadyToPayRequest.newBuilder()
                .addAllowedPaymentMethods(Arrays.asList(
                        WalletConstants.PAYMENT_METHOD_CARD,
                        WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD))
                .build();
        Task<Boolean> task = paymentsClient.isReadyToPay(readyToPayRequest);

        // getResult(ApiException.class) rethrows the failure of a failed task. Any exception here
        // is reported to the callback as not ready instead of being propagated.
        task.addOnCompleteListener(task1 -> {
            try {
                boolean result = task1.getResult(ApiException.class);
                callback.onResult(result);
            }catch (Exception e){
                callback.onResult(false);
            }
        });
    }

    /**
     * Builds the payment data request for the given channel and starts the Google Pay sheet;
     * the outcome is delivered to the activity under the given request code.
     */
    public void request(PayChannel channel,int requestCode) {
        isReadyToPay(result -> {
            PaymentDataRequest request = request(channel);
            // A null request means the channel config could not be turned into Stripe parameters.
            // The user then sees a failure toast and no payment sheet opens.
            if(request == null){
                ToastUtil.show(activity,res.getString(R.string.pay_failed));
                return;
            }
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request),activity,requestCode);
        });
    }

    public void chargeRemote(final int resultCode, final Intent data){
    }

    /**
     * Builds gateway tokenization parameters so that Google Pay returns a Stripe token. It adds
     * the channel's publishable key, a fixed Stripe API version string and the gateway name
     * stripe.
     */
    public final PaymentMethodTokenizationParameters create(StripeConfig stripe){
        PaymentMethodTokenizationParameters.Builder parameters = PaymentMethodTokenizationParameters.newBuilder();
        parameters.setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY);
        parameters.addParameter("stripe:publishableKey",stripe.pubkey);
        parameters.addParameter("stripe:version","2018-11-08");
        parameters.addParameter("gateway","stripe");
        return parameters.build();
    }

    public final PaymentDataRequest request(PayChannel channel) {

        PaymentMethodTokenizationParameters parameters;
        try {
            // Any exception while parsing the channel config or building the parameters is logged
            // and turned into a null return, which the caller checks.
            parameters = this.create(new StripeConfig(channel.getConfig()));
        }catch (Exception e){
            LogUtil.e(TAG,e);
            return null;
        }
        CardRequirements.Builder requirements = CardRequirements.newBuilder();

        requirements.addAllowedCardNetworks(Arrays.asList(
                WalletConstants.CARD_NETWORK_VISA,
                WalletConstants.CARD_NETWORK_AMEX,
                WalletConstants.CARD_NETWORK_DISCOVER,
                WalletConstants.CARD_NETWORK_MASTERCARD));
        // Google Pay takes the total as a string. %.2f rounds to two decimals, so a price of 4.5
        // becomes 4.50 and 9.999 becomes 10.00.
        String price = String.format("%.2f",(packageItem.getPrice()));
        TransactionInfo.Builder transactionInfo = TransactionInfo.newBuilder();
        // TOTAL_PRICE_STATUS_FINAL marks the amount as the final charge, paired with the package's
        // own currency code.
        transactionInfo.setTotalPrice(price).setCurrencyCode(packageItem.getCurrency())
                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL);
        PaymentDataRequest.Builder request = PaymentDataRequest.newBuilder();
        request.setTransactionInfo(transactionInfo.build());
        request.setCardRequirements(requirements.build());
        request.addAllowedPaymentMethods(Arrays.asList(
                WalletConstants.PAYMENT_METHOD_CARD,
                WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD));
        request.setPaymentMethodTokenizationParameters(parameters);
        return request.build();
    }

    /**
     * Receives the readiness outcome. A false result covers both a not-ready device and any
     * failure of the check itself.
     */
    public interface IsReadyToPayCallback{
        void onResult(boolean result);
    }
}
