/*
 * Creates an Alipay order for a package and starts the payment. A progress dialog covers the
 * request from onPreExecute until onPostExecute. onPostExecute reads the response kept by the same
 * AlipayTrade instance that doInBackground used, not the returned Boolean. When the response
 * carries order data, the Alipay SDK is run on the shared thread pool. When it carries only a url,
 * a browser is opened. Anything else ends in an error or failure message.
 */
package com.lorvezo.vpn.activity.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.PayResult;
import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.rmi.AlipayTrade;
import com.lorvezo.vpn.rmi.resp.AlipayTradeResp;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.nio.charset.StandardCharsets;

public class AlipayTradeTask extends AsyncTask<String, String, Boolean> {

    public Activity activity;
    public ProgressDialog waitDlg;
    public PackageItem packageItem;
    public AlipayTrade remote;

    public Resources res;

    public AlipayTradeTask(Activity activity, PackageItem item) {
        this.remote = new AlipayTrade();
        this.res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        // strings[0] must be passed to execute, together with the package id it forms the order
        // request.
        return remote.doSubmit(packageItem.getId(), strings[0]);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        waitDlg.dismiss();
        AlipayTradeResp resp = remote.getResult();
        // Only result 0 counts as success. A missing response and any nonzero code both show the
        // error message.
        if (resp == null || resp.result != 0) {
            ToastUtil.show(activity, res.getString(R.string.pay_error));
            return;
        }
        // Order data takes precedence when both data and url are non-empty.
        if (StringUtil.notEmpty(resp.data)) {
            // 调起系统的支付宝组件
            String order = new String(Base64.decode(resp.data, Base64.DEFAULT), StandardCharsets.UTF_8);
            // PayTask.pay waits for the Alipay flow to finish, so it runs on the pool rather than
            // the UI thread.
            Settings.Variable.threadPool.submit(() -> {
                PayResult result = new PayResult(new PayTask(activity).pay(order, true));
                String resultStatus = result.getResultStatus();
                // Only status "9000" refreshes billing and closes the activity. "8000" only shows
                // the waiting message. Every other status, null included, shows failure.
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtil.show(activity, res.getString(R.string.pay_succeed));
                    BillingService.asyncQuery();
                    activity.finish();
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    ToastUtil.show(activity, res.getString(R.string.pay_waiting));
                } else {
                    ToastUtil.show(activity, res.getString(R.string.pay_failed));
                }
            });
        } else if (StringUtil.notEmpty(resp.url)) {
            // 调起web页面进行支付
            String url = new String(Base64.decode(resp.url, Base64.DEFAULT), StandardCharsets.UTF_8);
            // Unlike data, the decoded url is handed to the system to open in whichever app
            // handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            ToastUtil.show(activity, res.getString(R.string.pay_failed));
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is created before doInBackground runs, which guarantees that the dismiss in
        // onPostExecute finds it set.
        waitDlg = ProgressDialog.show(activity, null, res.getString(R.string.loading), true);
    }
}
