/*
 * Static wrappers that read the OneSignal subscription's user id and push token. Any exception is
 * logged and turned into null, which InitialService.init() treats as a missing value.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.utils.LogUtil;
import com.onesignal.OneSignal;

/**
 * Push Token获取
 */
public class PushService {

    public static final String TAG = "PushService";

    public static String getUserId() {
        try {
            return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return null;
        }
    }

    public static String getPushToken() {
        try {
            return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getPushToken();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return null;
        }
    }

}
