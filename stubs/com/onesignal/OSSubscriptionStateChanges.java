// Stand-in for OneSignal 3.x OSSubscriptionStateChanges.
package com.onesignal;

/**
 * Holds the subscription state from before and after one change, handed to OSSubscriptionObserver.
 */
public class OSSubscriptionStateChanges {
    OSSubscriptionState from, to;

    OSSubscriptionStateChanges(OSSubscriptionState from, OSSubscriptionState to) {
        this.from = from;
        this.to = to;
    }

    public OSSubscriptionState getFrom() {
        return from;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
