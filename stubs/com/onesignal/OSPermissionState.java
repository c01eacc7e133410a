// Stand-in for OneSignal 3.x OSPermissionState.
package com.onesignal;

public class OSPermissionState {
    boolean enabled;

    OSPermissionState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
