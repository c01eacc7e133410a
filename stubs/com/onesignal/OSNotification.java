// Stand-in for OneSignal 3.x OSNotification (a received push message).
package com.onesignal;

public class OSNotification {
}
