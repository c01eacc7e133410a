/*
 * Shows a checkout screen for the PackageItem passed in the "packageItem" extra and starts payment
 * through the channel the user picks. onCreate appends account, price, validity, name and
 * description to each label's existing text, then loadData builds one ChannelItemView per usable
 * entry of the shared Settings.Variable.channels list and creates the Google in-app task. doPay
 * takes a chosen channel and dispatches on its gateway, and for Stripe on its pay code, to a
 * payment task or to StripePayment. Results return through onActivityResult by request code and
 * are then offered to the in-app task. onDestroy releases that task and stops the PayPal service.
 */
package com.lorvezo.vpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.activity.payment.AlipayTradeTask;
import com.lorvezo.vpn.activity.payment.GoogleInAppTask;
import com.lorvezo.vpn.activity.payment.PaddleTradeTask;
import com.lorvezo.vpn.activity.payment.PaypalTradeTask;
import com.lorvezo.vpn.activity.payment.PayssionTradeTask;
import com.lorvezo.vpn.activity.payment.StripeAlipayTask;
import com.lorvezo.vpn.activity.payment.StripeGopayTask;
import com.lorvezo.vpn.activity.payment.StripeWxpayTask;
import com.lorvezo.vpn.define.PayGateway;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.StripeSource;
import com.lorvezo.vpn.rmi.PaypalVerify;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;
import com.lorvezo.vpn.utils.Tools;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.text.DecimalFormat;

public class ChoosePayChannel extends BaseActivity {

    public Context     context;
    public Resources res;

    public LinearLayout llChannel;
    public TextView tvAccount,tvAmount,tvValidity,tvName,tvDesc;

    public PackageItem packageItem;

    public PaypalTradeTask paypalTask;
    public GoogleInAppTask gooiapTask;
    public PayssionTradeTask payssionTradeTask;
    public StripeGopayTask  goopayTask;

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_pay_channel);

        res = getResources();
        // Kept in a field because the PayPal verification job in onActivityResult shows its toasts
        // through it from a pool thread.
        context = getBaseContext();

        // The extra must be present, since every step below dereferences packageItem.
        packageItem = (PackageItem) getIntent().getSerializableExtra("packageItem");
        llChannel =  findViewById(R.id.linear_paychannel);

        tvAccount = findViewById(R.id.tv_recharge_account);
        tvAmount = findViewById(R.id.tv_payment_amount);
        tvValidity = findViewById(R.id.tv_plan_validity);
        tvName = findViewById(R.id.tv_package_name);
        tvDesc = findViewById(R.id.tv_package_desc);

        //账户
        String phone = Settings.Variable.phoneNum;
        if (phone != null) {
            // Numbers stored with a "00" international prefix are shown with "+", e.g. "0044123"
            // becomes "+44123".
            if (phone.startsWith("00"))
                phone = "+" + phone.substring(2);
        }
        // Falls back to the account name when StringUtil.isEmpty reports the phone number as
        // empty.
        String account = StringUtil.isEmpty(phone) ? Settings.Variable.account : phone;
        // Appending keeps the layout's own label text as a caption in front of the value; the
        // other labels below work the same way.
        tvAccount.setText(tvAccount.getText() + account);

        //金额
        DecimalFormat df = new DecimalFormat("####.##");
        String price = df.format(packageItem.getPrice()) + " " + packageItem.getCurrency();
        // The currency code is looked up as a string resource name; getIdentifier returns 0 when
        // none exists, so the raw code stays.
        int resId = res.getIdentifier(packageItem.getCurrency(), "string", getPackageName());
        if (resId > 0) {
            price = df.format(packageItem.getPrice()) + " " + res.getString(resId);
        }
        tvAmount.setText(tvAmount.getText() + price);

        //订阅时长
        String valid = getValidity(packageItem);
        tvValidity.setText(tvValidity.getText() + valid);

        //套餐名称
        tvName.setText(tvName.getText() + packageItem.getName());

        //套餐描述
        tvDesc.setText(tvDesc.getText() + packageItem.getDesc());

        //显示支付渠道
        loadData();
    }

    //显示支付时长
    public final String getValidity(PackageItem packageItem) {

        //{1:流量,2:计划}
        switch (packageItem.getKind()) {
            case 1:
                return getTrafficValidity(packageItem);
            case 2:
                return getPeriodicValidity(packageItem);
            // Any kind other than 1 or 2 is shown as unlimited.
            default:
                return res.getString(R.string.unlimited);
        }
    }


    /**
     * Unit codes 1 to 5 mean minute, hour, day, month and year; e.g. value 30 with unit 3 gives
     * "30 " plus the days text.
     */
    public final String getTrafficValidity(PackageItem packageItem) {

        String v =  res.getString(R.string.unlimited);

        // A missing value or unit shows unlimited without a number.
        if (packageItem.getValidValue() < 1L || packageItem.getValidUnit() < 1) {
            return v;
        }

        switch (packageItem.getValidUnit()) {
            case 1:
                v = res.getString(R.string.minute);
                break;
            case 2:
                v = res.getString(R.string.hours);
                break;
            case 3:
                v = res.getString(R.string.days);
                break;
            case 4:
                v = res.getString(R.string.months);
                break;
            case 5:
                v = res.getString(R.string.year);
                break;
        }

        return packageItem.getValidValue() + " " + v;
    }

    /**
     * Same scheme as getTrafficValidity, but reads quantity and units, whose codes run 5 to 9 for
     * minute to year; quantity 1 with units 9 gives "1 " plus the year text.
     */
    public final String getPeriodicValidity(PackageItem packageItem) {

        String v =  res.getString(R.string.unlimited);

        if (packageItem.getQuantity() < 1L || packageItem.getUnits() < 1) {
            return v;
        }

        switch (packageItem.getUnits()) {
            case 5:
                v = res.getString(R.string.minute);
                break;
            case 6:
                v = res.getString(R.string.hours);
                break;
            case 7:
                v = res.getString(R.string.days);
                break;
            case 8:
                v = res.getString(R.string.months);
                break;
            case 9:
                v = res.getString(R.string.year);
                break;
        }

        return packageItem.getQuantity() + " " + v;
    }


    public final void loadData() {
        // Returning here also skips creating gooiapTask, which doPay and onActivityResult use.
        if (Settings.Variable.channels == null) {
            return;
        }

        // Clears earlier rows so a repeated call does not add duplicates.
        llChannel.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        for (int i = 0; i < Settings.Variable.channels.size(); i++) {
            PayChannel item = Settings.Variable.channels.get(i);

            String gateway = Tools.toString(item.getGateway());

            //审核模式下只显示Google内购
            if (Settings.Variable.isReview) {
                // Channels skipped in review mode stay in the shared list; only hidden here.
                if (!"gooiap".equalsIgnoreCase(gateway)) {
                    continue;
                }
            }
            // Unsupported Stripe pay codes are removed from the shared list itself; i-- keeps the
            // loop from skipping the entry that shifts into slot i.
            if ("stripe".equals(item.getGateway()) && !StripeSource.isSupported(item.getPayCode())) {
                Settings.Variable.channels.remove(i--);
                continue;
            }

            if (PayGateway.isSupported(item.getGateway())) {
                // First and last come from list positions and the list's current size, not from
                // how many rows were actually added.
                boolean first = (i == 0);
                boolean last = (i == Settings.Variable.channels.size() - 1);

                ChannelItemView view = new ChannelItemView(this, item, first, last);
                view.setLayoutParams(params);
                llChannel.addView(view);
            } else {
                //不支持的的渠道去掉
                Settings.Variable.channels.remove(i--);
            }
        }

        llChannel.postInvalidate();

        // A new task is created on each load, replacing the previous one.
        gooiapTask = new GoogleInAppTask(this, packageItem);
        gooiapTask.restore();
    }

    public void doPay(PayChannel channel) {

        // The gateway must be non-null, because a switch on a String throws NullPointerException
        // for null.
        switch (channel.getGateway()) {

            case "alipay":
                //支付宝支付(APP)
                new AlipayTradeTask(this, packageItem).execute(channel.getId());
                break;

            // This gateway is listed but only reports that the region is not supported.
            case "qqpay":
                ToastUtil.show(this, res.getString(R.string.region_not_supported));
                break;
            case "paypal":
                //PayPal支付
                paypalTask = new PaypalTradeTask(this, packageItem);
                paypalTask.execute(channel);
                break;

            case "paddle":
                //Paddle支付
                new PaddleTradeTask(this, packageItem).execute(channel.getId());
                break;

            case "gooiap":
                //Google内购支付
                if (!gooiapTask.isServiceAvailable()) {
                    ToastUtil.show(this, res.getString(R.string.iap_service_not_available));
                    break;
                }
                gooiapTask.execute(channel, true);
                break;

            case "payssion":
                //Payssion支付
                payssionTradeTask = new PayssionTradeTask(this, packageItem);
                payssionTradeTask.execute(channel);
                break;

            case "stripe":
                if ("stripe".equalsIgnoreCase(channel.getPayCode())) {
                    Intent intent = new Intent(this, StripePayment.class);
                    intent.putExtra("packageItem", packageItem);
                    intent.putExtra("channelItem", channel);
                    // Request code 7 is handled in onActivityResult, which finishes this screen
                    // when the result is 0.
                    startActivityForResult(intent, 7);
                } else if ("goopay".equalsIgnoreCase(channel.getPayCode())) {
                    //GO-PAY
                    goopayTask = new StripeGopayTask(this, packageItem);
                    // Kept in a field so request code 8 in onActivityResult can hand the result
                    // back through chargeRemote.
                    goopayTask.request(channel, 8);
                } else if ("alipay".equalsIgnoreCase(channel.getPayCode())) {
                    //Stripe Alipay
                    new StripeAlipayTask(this, packageItem).execute(channel.getId());
                } else if("wechat".equalsIgnoreCase(channel.getPayCode())){
                    //Stripe Wxpay
                    new StripeWxpayTask(this, packageItem).execute(channel.getId());
                } else {
                    // Any other Stripe pay code is treated as unsupported.
                    ToastUtil.show(this, res.getString(R.string.region_not_supported));
                }
                break;

            default:
                ToastUtil.show(this, res.getString(R.string.region_not_supported));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int result, Intent data) {

        // Each request code maps to one payment path started from here or by a task; unknown codes
        // go only to the in-app handler below.
        switch (requestCode) {
            case 4:

                if (result == Activity.RESULT_OK) {

                    String msg = res.getString(R.string.pay_waiting);
                    // The progress dialog stays up until verification finishes and is dismissed on
                    // every outcome.
                    final ProgressDialog dialog = ProgressDialog.show(this, null, msg, true);
                    PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");

                    String paymentId = null;
                    if (confirm != null)
                        paymentId = confirm.getProofOfPayment().getPaymentId();

                    // A missing confirmation or payment id counts as failure and returns before
                    // the in-app handler runs.
                    if (confirm == null || StringUtil.isEmpty(paymentId)) {
                        dialog.dismiss();
                        ToastUtil.show(this, res.getString(R.string.pay_failed));
                        return;
                    }

                    // Pairs the order created by the PayPal task in doPay with the payment id
                    // PayPal returned.
                    final String orderId = paypalTask.getTrade().orderId;
                    final String verifyId = paymentId;
                    // The server check runs on the shared pool so the network call stays off the
                    // main thread.
                    Settings.Variable.threadPool.submit(() -> {
                        PaypalVerify remote = new PaypalVerify();
                        boolean success = remote.doSubmit(orderId, verifyId);
                        dialog.dismiss();
                        // Success needs both a completed submit and a result code of 0 from the
                        // server.
                        if (success && remote.getResult() == 0) {
                            ToastUtil.show(context, res.getString(R.string.pay_succeed));
                            BillingService.asyncQuery();
                            finish();
                        } else {
                            ToastUtil.show(context, res.getString(R.string.pay_failed));
                        }

                    });

                } else if (result == Activity.RESULT_CANCELED) {
                    ToastUtil.show(this, res.getString(R.string.pay_cancel));
                } else if (result == 2) {
                    ToastUtil.show(this, res.getString(R.string.pay_failed));
                }

                break;

            case 5:

                switch (result) {
                    // Custom result codes: 770 success, 771 cancel, 772 failure; other values are
                    // ignored.
                    case 770:
                        //成功
                        BillingService.asyncQuery();
                        // Success refreshes billing state and closes this screen.
                        finish();
                        ToastUtil.show(this, res.getString(R.string.pay_succeed));
                        break;
                    case 771:
                        ToastUtil.show(this, res.getString(R.string.pay_cancel));
                        break;
                    case 772:
                        ToastUtil.show(this, res.getString(R.string.pay_failed));
                        break;
                }
                break;

            case 7:
                // 0 is the value of RESULT_CANCELED, so this screen closes when StripePayment
                // returns that code.
                if (result == 0)
                    finish();
                break;

            case 8:
                //GO-PAY
                goopayTask.chargeRemote(result, data);
                break;

            case 9:
                if (result == 0)
                    finish();
                break;
        }

        //Google内购支付
        if (!gooiapTask.handleResult(requestCode, result, data))
            super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onDestroy() {

        // Null when loadData returned early.
        if (gooiapTask != null)
            gooiapTask.release();

        // A non-null paypalTask means a PayPal payment started here, so PayPal's service is
        // stopped along with the screen.
        if (paypalTask != null)
            stopService(new Intent(this, PayPalService.class));

        super.onDestroy();
    }

}
