/*
 * Creates a Paddle order for a package and opens the returned checkout url. The dialog shown in
 * onPreExecute is dismissed in onPostExecute, which reads the response kept by the PaddleTrade
 * instance used in doInBackground.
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
import com.lorvezo.vpn.rmi.PaddleTrade;
import com.lorvezo.vpn.rmi.resp.PaddleTradeResp;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

public class PaddleTradeTask extends AsyncTask<String, String, Boolean> {

    public Activity activity;
    public ProgressDialog waitDlg;
    public PackageItem packageItem;
    public PaddleTrade remote;

    public Resources res;

    public PaddleTradeTask(Activity activity, PackageItem item) {
        this.remote = new PaddleTrade();
        this.res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        // Sends the package id, the caller's first string and the package kind, followed by the
        // fixed values 1 and false.
        return remote.doSubmit(packageItem.getId(), strings[0], packageItem.getKind(), 1, false);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        waitDlg.dismiss();
        PaddleTradeResp resp = remote.getResult();
        // No response or a nonzero result shows the error message. A success without a url shows
        // the failure message instead.
        if (resp == null || resp.result != 0) {
            ToastUtil.show(activity, res.getString(R.string.pay_error));
        } else if (StringUtil.isEmpty(resp.url)) {
            ToastUtil.show(activity, res.getString(R.string.pay_failed));
        } else {
            // 调起web页面进行支付
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resp.url)));
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        waitDlg = ProgressDialog.show(activity, null, res.getString(R.string.loading), true);
    }
}
