/*
 * Stops the VPN service when the device shuts down or when the notification's stop action sends
 * the package-scoped close broadcast. register and unregister add and remove this receiver once
 * each, guarded by a flag. onReceive hands the stop to the shared thread pool.
 */
package com.lorvezo.vpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.utils.Tools;

import java.util.concurrent.atomic.AtomicBoolean;

public class VpnAction extends BroadcastReceiver {

    public VpnService vpnService;
    public AtomicBoolean closeReceiverRegistered;

    public VpnAction(VpnService service) {

        this.vpnService = service;
        this.closeReceiverRegistered = new AtomicBoolean();
    }

    public void register() {
        if (this.closeReceiverRegistered.get()) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.lorvezo.vpn.CLOSE");
        // Registered as not exported; ACTION_SHUTDOWN comes from the system, and the close intent
        // is sent with this package set.
        ContextCompat.registerReceiver(this.vpnService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        this.closeReceiverRegistered.set(true);
    }

    public void unregister() {
        if (!this.closeReceiverRegistered.get()) {
            return;
        }

        this.vpnService.unregisterReceiver(this);

        this.closeReceiverRegistered.set(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action is read before submitting, so stopService(0) runs on the pool rather than on
        // the receiver's main thread.
        Settings.Variable.threadPool.submit(() -> {
            switch (Tools.toString(action)) {
                case Intent.ACTION_SHUTDOWN:
                case "com.lorvezo.vpn.CLOSE":
                    vpnService.stopService(0);
                    break;
            }
        });
    }
}
