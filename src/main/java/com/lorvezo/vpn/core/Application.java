/*
 * Sets up the process-wide application object. It stores itself in a static field and initializes
 * OneSignal with one PushNotify instance. That instance handles received and opened notifications
 * as well as subscription and permission changes, and the object then registers itself with
 * AppLifecycle.
 */
package com.lorvezo.vpn.core;

import androidx.multidex.MultiDexApplication;

import com.lorvezo.vpn.listener.PushNotify;
import com.lorvezo.vpn.service.AppLifecycle;
import com.onesignal.OneSignal;

public class Application extends MultiDexApplication {

    /**
     * Set at the start of onCreate and null before then.
     */
    public static Application app;

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;

        PushNotify pushNotify = PushNotify.getInstance();

        OneSignal.Builder builder = OneSignal.startInit(this);

        builder.setNotificationReceivedHandler(pushNotify);
        builder.setNotificationOpenedHandler(pushNotify);
        builder.disableGmsMissingPrompt(true);
        builder.init();

        OneSignal.addSubscriptionObserver(pushNotify);
        OneSignal.addPermissionObserver(pushNotify);

        AppLifecycle.getInstance().add(app);
    }
}
