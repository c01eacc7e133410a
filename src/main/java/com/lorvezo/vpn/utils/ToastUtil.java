/*
 * Shows short toasts from any thread by posting them to the main looper, so the call returns
 * before the toast appears.
 */
package com.lorvezo.vpn.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void show(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
