/*
 * Polls V2Ray's socks uplink and downlink counters on a daemon Timer, first after 1 s and then
 * every 5 s, and pushes them to vpnBinder. startMonitor does nothing while already running;
 * stopMonitor clears the flag and cancels the timer.
 */
package com.lorvezo.vpn.core;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.V2RayPoint;

public class VpnTraffic {
    public V2RayPoint v2rayPoint;
    public VpnBinder vpnBinder;
    public Timer timer = null;
    public boolean lastZeroSpeed;
    public AtomicBoolean isRunning;

    public VpnTraffic(V2RayPoint v2rayPoint, VpnBinder vpnBinder) {
        this.vpnBinder = vpnBinder;
        this.v2rayPoint = v2rayPoint;
        this.isRunning = new AtomicBoolean(false);
    }

    public void startMonitor() {
        if (isRunning.get()) {
            return;
        }
        this.stopMonitor();

        isRunning.set(true);
        this.timer = new Timer(true);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runTask();
            }
        }, 1000L, 5000L);
    }

    public void stopMonitor() {
        isRunning.set(false);
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void runTask() {
        try {
            long up = v2rayPoint.queryStats("socks", "uplink");
            long down = v2rayPoint.queryStats("socks", "downlink");
            // Repeated zero readings are reported only once: readings (5,3), (0,0), (0,0), (2,0)
            // send updates for all but the third.
            boolean isZeroSpeed = up == 0 && down == 0;
            if (!isZeroSpeed || !lastZeroSpeed) {
                vpnBinder.onTrafficUpdated(up, down);
            }
            lastZeroSpeed = isZeroSpeed;
        } catch (Exception ignored) {
        }
    }
}
