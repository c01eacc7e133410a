/*
 * Creates a Payssion order for a package and channel, then opens PayssionActivity with the order's
 * details. The flow matches the other trade tasks. The progress dialog shows in onPreExecute and
 * the order is submitted in doInBackground. onPostExecute then reads the response back from the
 * PayssionTrade instance.
 */
package com.lorvezo.vpn.activity.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.rmi.PayssionTrade;
import com.lorvezo.vpn.rmi.resp.PayssionTradeResp;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;
import com.payssion.android.sdk.PayssionActivity;

public class PayssionTradeTask extends AsyncTask<PayChannel, String, Boolean> {

    public Activity activity;
    public ProgressDialog waitDlg;
    public PackageItem packageItem;
    public PayssionTrade remote;

    public Resources res;

    public PayssionTradeTask(Activity activity, PackageItem item) {
        this.remote = new PayssionTrade();
        this.res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(PayChannel... channels) {
        // The channel is the first argument given to execute. Only its id is sent, with the
        // package id.
        return remote.doSubmit(packageItem.getId(), channels[0].getId());
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        waitDlg.dismiss();
        PayssionTradeResp resp = remote.getResult();
        // A failed request and a success without an order id are told apart: the first shows the
        // error message, the second the failure message.
        if (resp == null || resp.result != 0) {
            ToastUtil.show(activity, res.getString(R.string.pay_error));
        } else if (StringUtil.isEmpty(resp.orderId)) {
            ToastUtil.show(activity, res.getString(R.string.pay_failed));
        } else {
            // 调起Payssion的支付页面, 结果以请求码5返回
            Intent pay = new Intent(activity, PayssionActivity.class);
            // These extra names are the keys the payment screen receives, so renaming any of them
            // changes what it gets.
            pay.putExtra("orderId", resp.orderId);
            pay.putExtra("apiKey", resp.apiKey);
            pay.putExtra("amount", resp.amount);
            pay.putExtra("currency", resp.currency);
            pay.putExtra("payerEmail", resp.email);
            pay.putExtra("notifyUrl", resp.notifyUrl);
            pay.putExtra("exparam", resp.exparam);
            activity.startActivityForResult(pay, 5);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        waitDlg = ProgressDialog.show(activity, null, res.getString(R.string.loading), true);
    }
}
