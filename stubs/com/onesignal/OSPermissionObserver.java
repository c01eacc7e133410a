// Stand-in for OneSignal 3.x OSPermissionObserver.
package com.onesignal;

public interface OSPermissionObserver {
    void onOSPermissionChanged(OSPermissionStateChanges stateChanges);
}
