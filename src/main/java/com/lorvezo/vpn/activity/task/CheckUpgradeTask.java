/*
 * Checks the server for a newer app version and shows the outcome through DialogActivity.
 * doInBackground submits the query and stores the reply in resp for onPostExecute. It returns true
 * only when the server version is higher than the running one. A progress dialog covers the check
 * from onPreExecute until the result arrives or the task is cancelled.
 */
package com.lorvezo.vpn.activity.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.DialogActivity;
import com.lorvezo.vpn.rmi.Upgrade;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.utils.Tools;

@SuppressLint("StaticFieldLeak")
public class CheckUpgradeTask extends AsyncTask<String,String,Boolean> {

    public Upgrade remote;
    public Activity activity;
    public ProgressDialog waitDlg;
    public UpgradeResp resp;
    public Resources res;

    public CheckUpgradeTask(Activity activity) {
        this.remote = new Upgrade();
        this.res = activity.getResources();
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        if(!remote.doSubmit()){
            return false;
        }
        this.resp = remote.getResult();
        if(this.resp == null){
            return false;
        }
        // Both versions are compared as doubles. For example, app version 2.0 and server version
        // 2.1 give true, while equal versions give false.
        final double clientVersion = Tools.toDouble(Settings.Variable.appVersion);
        return this.resp.getVersion()>clientVersion;
    }

    @Override
    public void onPostExecute(Boolean hasNewer) {
        super.onPostExecute(hasNewer);
        waitDlg.dismiss();
        final String title = res.getString(R.string.upgrade_title);
        // The resp check also covers a false return from a failed submit. That case shows the same
        // content3 message, with 1 passed as the last argument.
        if(!hasNewer || resp == null){
            activity.startActivity(DialogActivity.build(activity,
                    res.getString(R.string.upgrade_content3),1));
            return;
        }

        final String message = resp.isForce()?res.getString(R.string.upgrade_content2)
                :res.getString(R.string.upgrade_content1);
        // dialog buttons: 1 for a forced upgrade, 3 for an optional one
        final int buttons = resp.isForce()? 1:3;
        Intent intent= DialogActivity.build(activity,message,title,buttons);
        intent.putExtra("UpgradeResp",resp);
        // Request code 2 lets the activity's onActivityResult identify the upgrade dialog, which
        // receives the reply under the UpgradeResp extra.
        activity.startActivityForResult(intent,2);
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();

        waitDlg = ProgressDialog.show(activity,null,res.getString(R.string.now_checking),true);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        waitDlg.dismiss();
    }
}
