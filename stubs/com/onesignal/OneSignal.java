// Stand-in for the OneSignal 3.x push API (com.onesignal:OneSignal): init gives the app a subscription and tells the observers.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    static Context context;
    static OSSubscriptionState subscription, subscriptionNotified = new OSSubscriptionState(null, null);
    static OSPermissionState permission, permissionNotified = new OSPermissionState(false);
    static List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    static List<OSPermissionObserver> permissionObservers = new ArrayList<>();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * This handler and the opened one are dropped and never called; OneSignal calls them for
         * pushes.
         */
        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public void init() {
            OneSignal.context = context;
            SharedPreferences sp = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            String userId = sp.getString("GT_PLAYER_ID", null);
            String pushToken = sp.getString("GT_PUSH_TOKEN", null);
            // Ids are random values made and stored on the device; OneSignal gets them by
            // registering with its servers and the push service.
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                pushToken = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("GT_PLAYER_ID", userId).putString("GT_PUSH_TOKEN", pushToken).apply();
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Permission is read only here, so later changes in the system setting never reach
            // observers, unlike OneSignal.
            permission = new OSPermissionState(nm.areNotificationsEnabled());
            subscription = new OSSubscriptionState(userId, pushToken);
            fireChanges();
        }
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        if (!subscriptionObservers.contains(observer)) subscriptionObservers.add(observer);
        fireChanges();
    }

    public static void addPermissionObserver(OSPermissionObserver observer) {
        if (!permissionObservers.contains(observer)) permissionObservers.add(observer);
        fireChanges();
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscription);
    }

    // tells the observers what changed since they were last told, as OneSignal does
    static void fireChanges() {
        if (context == null) {
            return;
        }
        if (!permissionObservers.isEmpty() && permission != permissionNotified) {
            OSPermissionStateChanges changes = new OSPermissionStateChanges(permissionNotified, permission);
            permissionNotified = permission;
            for (OSPermissionObserver o : new ArrayList<>(permissionObservers)) o.onOSPermissionChanged(changes);
        }
        if (!subscriptionObservers.isEmpty() && subscription != subscriptionNotified) {
            OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(subscriptionNotified, subscription);
            subscriptionNotified = subscription;
            for (OSSubscriptionObserver o : new ArrayList<>(subscriptionObservers)) o.onOSSubscriptionChanged(changes);
        }
    }
}
