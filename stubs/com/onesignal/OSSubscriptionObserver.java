// Stand-in for OneSignal 3.x OSSubscriptionObserver.
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
