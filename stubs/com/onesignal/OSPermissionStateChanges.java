// Stand-in for OneSignal 3.x OSPermissionStateChanges.
package com.onesignal;

/**
 * Holds the permission state from before and after one change, handed to OSPermissionObserver.
 */
public class OSPermissionStateChanges {
    OSPermissionState from, to;

    OSPermissionStateChanges(OSPermissionState from, OSPermissionState to) {
        this.from = from;
        this.to = to;
    }

    public OSPermissionState getFrom() {
        return from;
    }

    public OSPermissionState getTo() {
        return to;
    }
}
