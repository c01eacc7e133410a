/*
 * Calls SendActive.doSubmit with the first argument off the main thread while a loading dialog
 * shows, then sends the handler message 4 with arg1 = 1 on success or 0 on failure, and arg2 = the
 * server's result code.
 */
package com.lorvezo.vpn.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.rmi.SendActive;

public class EmailActiveTask extends AsyncTask<String,String,Boolean> {

    public SendActive remote = new SendActive();

    public Context context;
    public Handler handler;
    public ProgressDialog waitDlg;

    public EmailActiveTask(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Exactly the first argument is used; execute must pass at least one.
        return remote.doSubmit(params[0]);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        String msg = context.getResources().getString(R.string.loading);
        waitDlg = ProgressDialog.show(context, null, msg, true);
    }

    @Override
    public void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        Message msg = new Message();
        msg.what = 4;
        msg.arg1 = success ? 1 : 0;
        msg.arg2 = remote.getResult();
        handler.sendMessage(msg);
        // The dialog closes after the message is queued.
        waitDlg.dismiss();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // A cancelled task closes the dialog without sending any message.
        waitDlg.dismiss();
    }
}
