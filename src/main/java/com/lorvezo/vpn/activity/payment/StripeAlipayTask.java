/*
 * Starts an Alipay payment for a package. A background call submits the package and a method
 * argument to the remote source, and the reply decides how the payment is handed off. A native
 * reply carries base64 order data, which is given to the Alipay SDK on the shared thread pool.
 * Otherwise a base64 URL is decoded and opened in a browser view. The progress dialog from
 * onPreExecute is closed on the error, hand-off and cancel paths.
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
import com.lorvezo.vpn.rmi.StripeSource;
import com.lorvezo.vpn.rmi.resp.StripeSourceResp;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.io.UnsupportedEncodingException;

public class StripeAlipayTask extends AsyncTask<String,String,Boolean> {

    public final String TAG = StripeAlipayTask.class.getName();

    public Activity activity;
    public ProgressDialog waitDlg;
    public PackageItem packageItem;
    public StripeSource remote;

    public Resources res;

    public StripeAlipayTask(Activity activity, PackageItem item) {
        this.remote = new StripeSource();
        this.res = activity.getResources();
        packageItem = item;
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(String... strings) {

        // execute must be given at least one string, because strings[0] is sent as the second
        // submit argument. The Boolean returned here is not read later: onPostExecute decides from
        // remote.getResult() instead.
        return remote.doSubmit(packageItem.getId(),strings[0],packageItem.getKind(), 1,false);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        final StripeSourceResp resp = remote.getResult();
        // A null reply or any nonzero result code counts as failure, so the dialog is closed here
        // before returning.
        if(resp == null || resp.result !=0){
            ToastUtil.show(activity,res.getString(R.string.pay_error));
            waitDlg.dismiss();
            return;
        }
        // The native branch wins when both fields are set. A native reply with empty data falls
        // through to the URL check.
        if(resp.isNative && StringUtil.notEmpty(resp.data)){
            // 调起系统的支付宝组件
            Settings.Variable.threadPool.submit(() ->{
                // PayTask.pay blocks until the Alipay flow returns, which is why it runs on a pool
                // thread and the dialog is closed first.
                waitDlg.dismiss();
                PayTask alipay = new PayTask(activity);
                String text;
                try {
                    byte[] base64 = Base64.decode(resp.data,Base64.DEFAULT);
                    text = alipay.pay(new String(base64,"UTF-8"), true);
                }catch (UnsupportedEncodingException e) {
                    ToastUtil.show(activity,res.getString(R.string.pay_failed));
                    LogUtil.e(TAG,e);
                    return;
                }
                PayResult result = new PayResult(text);
                String resultStatus = result.getResultStatus();
                // Only status 9000 refreshes billing through BillingService and closes the
                // activity. Status 8000 is reported as pending, and any other status as failure.
                if(TextUtils.equals(resultStatus,"9000")){
                    // 支付成功
                    ToastUtil.show(activity,res.getString(R.string.pay_succeed));
                    BillingService.asyncQuery();
                    activity.finish();
                }else if(TextUtils.equals(resultStatus,"8000")){
                    ToastUtil.show(activity,res.getString(R.string.pay_waiting));
                }else{
                    ToastUtil.show(activity,res.getString(R.string.pay_failed));
                }
            });
        }else if(StringUtil.notEmpty(resp.url)){
            // 调起web页面进行支付
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // The URL arrives base64 encoded and is decoded as UTF-8 before being parsed into
                // the Intent data.
                byte[] base64 = Base64.decode(resp.url,Base64.DEFAULT);
                intent.setData(Uri.parse(new String(base64,"UTF-8")));
                waitDlg.dismiss();
                activity.startActivity(intent);
            }catch (UnsupportedEncodingException e) {
                ToastUtil.show(activity,res.getString(R.string.pay_failed));
            }
        }

    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground. waitDlg is assigned only here, and the
        // later callbacks rely on it being set.
        waitDlg = ProgressDialog.show(activity,null,res.getString(R.string.loading),true);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        ToastUtil.show(activity,res.getString(R.string.pay_cancel));
        waitDlg.dismiss();
    }
}
