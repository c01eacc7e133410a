/*
 * Keeps the VPN service's underlying network in step with the system's internet network. register
 * asks ConnectivityManager for a non-restricted internet network, and the shared callback passes
 * each available or changed network to setUnderlyingNetworks, clearing it when the network is
 * lost. unregister removes that same callback. Both methods do nothing below Android P, and the
 * networkRegistered flag makes repeated calls harmless.
 */
package com.lorvezo.vpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetMonitor {

    public VpnService service;
    public ConnectivityManager connectivity;
    /**
     * True only between a register that requested a network and the next unregister.
     */
    public AtomicBoolean networkRegistered;

    public NetMonitor(VpnService service) {
        this.service = service;
        this.connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkRegistered = new AtomicBoolean(false);
    }

    /**
     * One instance is reused for both requestNetwork and unregisterNetworkCallback, so
     * unregistering finds the same object that was requested.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            service.setUnderlyingNetworks(new Network[]{network});
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            service.setUnderlyingNetworks(new Network[]{network});
        }

        @Override
        public void onLost(Network network) {
            // Passing null lets the system fall back to its default network for the VPN.
            service.setUnderlyingNetworks(null);
        }
    };

    public void register() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return;
        }

        if (this.networkRegistered.get()) {
            return;
        }

        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        this.connectivity.requestNetwork(request, networkCallback);

        this.networkRegistered.set(true);
    }

    public void unregister() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return;
        }

        if (!this.networkRegistered.get()) {
            return;
        }

        this.connectivity.unregisterNetworkCallback(networkCallback);

        this.networkRegistered.set(false);
    }
}
