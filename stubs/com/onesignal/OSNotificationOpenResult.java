// Stand-in for OneSignal 3.x OSNotificationOpenResult (a push message the user opened).
package com.onesignal;

public class OSNotificationOpenResult {
}
