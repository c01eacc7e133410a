/*
 * Holds the process-wide connection status in atomics readable from any thread; 4 is the initial,
 * inactive value and 2 means connected.
 */
package com.lorvezo.vpn.core;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class VpnStatus {

    public static AtomicLong connectedTime = new AtomicLong(0L);
    public static AtomicInteger status = new AtomicInteger(4);

    public static boolean isActive() {
        return status.get() != 4;
    }

    public static boolean isConnected() {
        return status.get() == 2;
    }

    public static int get() {
        return status.get();
    }

    public static long getConnectedTime() {
        return connectedTime.get();
    }

    public static void set(int value) {
        status.set(value);

        // Setting 2 stamps connectedTime with the current epoch millis; other values leave it
        // unchanged.
        if (value == 2) {
            long time = new Date().getTime();
            connectedTime.set(time);
        }
    }
}
