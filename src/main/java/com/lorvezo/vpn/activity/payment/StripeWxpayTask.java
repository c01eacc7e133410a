/*
 * Starts a payment for a package through the same remote Stripe source submit as the Alipay task,
 * but supports only a web hand-off. A successful non-native reply with a URL opens that decoded
 * URL in a browser view. The progress dialog is closed as soon as the background call ends, before
 * any branch runs.
 */
package com.lorvezo.vpn.activity.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.rmi.StripeSource;
import com.lorvezo.vpn.rmi.resp.StripeSourceResp;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.io.UnsupportedEncodingException;

public class StripeWxpayTask extends AsyncTask<String,String,Boolean> {

    public Activity activity;
    public ProgressDialog waitDlg;
    public PackageItem packageItem;
    public StripeSource remote;

    public Resources res;

    public StripeWxpayTask(Activity activity, PackageItem item) {
        this.remote = new StripeSource();
        this.res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(String... strings) {

        // Needs at least one execute argument, because strings[0] is sent as the second submit
        // argument. The Boolean result is ignored in favour of remote.getResult().
        return remote.doSubmit(packageItem.getId(),strings[0],packageItem.getKind(), 1,false);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        waitDlg.dismiss();
        final StripeSourceResp resp = remote.getResult();
        if(resp == null || resp.result !=0){
            ToastUtil.show(activity,res.getString(R.string.pay_error));
            return;
        }
        // A native reply, or one with an empty URL, is treated as failure, since this task has no
        // native SDK path.
        if(!resp.isNative && !StringUtil.isEmpty(resp.url)){
            // 调起web页面进行支付
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // The URL is base64 encoded and decoded as UTF-8. new String declares
                // UnsupportedEncodingException, hence the catch.
                byte[] base64 = Base64.decode(resp.url,Base64.DEFAULT);
                intent.setData(Uri.parse(new String(base64,"UTF-8")));
                activity.startActivity(intent);
            }catch (UnsupportedEncodingException e) {
                ToastUtil.show(activity,res.getString(R.string.pay_failed));
            }
        }else{
            ToastUtil.show(activity,res.getString(R.string.pay_failed));
        }

    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();

        waitDlg = ProgressDialog.show(activity,null,res.getString(R.string.loading),true);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        ToastUtil.show(activity,res.getString(R.string.pay_cancel));
        waitDlg.dismiss();
    }
}
