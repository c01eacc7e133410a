// Stand-in for OneSignal 3.x OSSubscriptionState.
package com.onesignal;

/**
 * Holds only the user id and push token, while OneSignal's class also reports whether the device
 * is subscribed.
 */
public class OSSubscriptionState {
    String userId, pushToken;

    OSSubscriptionState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
