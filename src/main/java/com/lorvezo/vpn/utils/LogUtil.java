/*
 * Thin wrappers over android.util.Log that write every message under one fixed tag, ignoring tag
 * arguments.
 */
package com.lorvezo.vpn.utils;

import android.annotation.SuppressLint;
import android.util.Log;

public class LogUtil {
    public static void i(String tag, String log) {
        i(log);
    }

    @SuppressLint("SimpleDateFormat")
    public static void i(String log) {
        // A null message is dropped silently.
        if (log == null) {
            return;
        }
        Log.i("呵呵", log);
    }

    public static void e(String tag, Exception e) {
        // Only the exception message is logged, with no stack trace, so a message-less exception
        // logs nothing.
        e(e.getMessage());
    }

    public static void e(Exception e) {
        e(e.getMessage());
    }

    @SuppressLint("SimpleDateFormat")
    public static void e(String log) {
        if (log == null) {
            return;
        }
        Log.e("呵呵", log);
    }
}
