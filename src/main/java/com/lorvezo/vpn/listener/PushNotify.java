/*
 * Receives OneSignal push SDK callbacks for permission changes, subscription changes and
 * notifications being received or opened. Permission changes and notifications are only logged. A
 * subscription change carries the device's user id and push token: each non-empty value is copied
 * into Settings.Variable and saved through ConfigService. When the user is logged in and a token
 * arrived, binding that token on the server is posted to a shared Handler rather than done inside
 * the callback.
 */
package com.lorvezo.vpn.listener;

import android.os.Handler;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.Application;
import com.lorvezo.vpn.rmi.BindDevice;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

public class PushNotify implements OSPermissionObserver,
        OSSubscriptionObserver,
        OneSignal.NotificationReceivedHandler,
        OneSignal.NotificationOpenedHandler {

    public static final String TAG = "PushNotify";
    public static PushNotify instance;
    /**
     * Built during class initialization with the no-argument constructor, so it binds to the
     * Looper of whichever thread first loads PushNotify; that thread must have a Looper, or
     * initialization fails.
     */
    public static Handler handler = new Handler();

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static PushNotify getInstance() {
        if (instance == null) {
            instance = new PushNotify();
        }
        return instance;
    }

    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        // Detects notifications being turned off (enabled -> disabled)
        if (stateChanges.getFrom().getEnabled() && !stateChanges.getTo().getEnabled()) {
            LogUtil.i(TAG, "onOSPermissionChanged: Notifications Disabled!");
        }

        // Every change is logged here, including the disabled case above, which also gets its own
        // line.
        LogUtil.i(TAG, "onOSPermissionChanged: " + stateChanges);
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // The static application context is read here and passed to ConfigService for storing the
        // values.
        Application app = Application.app;
        try {
            String userId = stateChanges.getTo().getUserId();
            String pushToken = stateChanges.getTo().getPushToken();

            ConfigService configService = ConfigService.getInstance(app);
            // Values are only overwritten when non-empty, so a change that clears the id or token
            // keeps the earlier ones both in memory and in config.
            if (StringUtil.notEmpty(userId)) {
                Settings.Variable.deviceId = userId;
                configService.setString("deviceId", userId);
            }
            if (StringUtil.notEmpty(pushToken)) {
                Settings.Variable.pushToken = pushToken;
                configService.setString("pushToken", pushToken);
            }

            // Binding needs both a logged-in user and a token in this very change; a previously
            // stored token is not sent again here.
            if (AuthenService.isLogined() && StringUtil.notEmpty(pushToken)) {
                // Snapshot of the token just stored, so the posted task sends this value even if
                // Settings.Variable.pushToken changes before the Handler runs it.
                String _pushToken = Settings.Variable.pushToken;
                // Posting defers the BindDevice submit to the Handler's thread instead of running
                // it inside the OneSignal callback.
                handler.post(() -> {
                    new BindDevice().doSubmit(_pushToken);
                });
            }
        } catch (Exception e) {
            // Failures while reading the state or saving values are logged and swallowed; an
            // exception thrown later inside the posted task is not caught here.
            LogUtil.e(TAG, e);
        }
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        // Received notifications are only logged; no app state is changed.
        LogUtil.i(TAG, "notificationReceived: " + notification);
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Opened notifications are only logged as well, with no further handling.
        LogUtil.i(TAG, "notificationOpened: " + result);
    }
}
