// Stand-in for Alipay's SDK PayTask: the Alipay app can't be had, so every payment ends unpaid (6001, cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Both arguments are ignored here.
 */
public class PayTask {
    public Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
