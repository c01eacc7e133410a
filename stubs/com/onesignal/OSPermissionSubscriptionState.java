// Stand-in for OneSignal 3.x OSPermissionSubscriptionState.
package com.onesignal;

public class OSPermissionSubscriptionState {
    /**
     * Holds no permission state, unlike OneSignal.
     */
    OSSubscriptionState subscription;

    OSPermissionSubscriptionState(OSSubscriptionState subscription) {
        this.subscription = subscription;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscription;
    }
}
