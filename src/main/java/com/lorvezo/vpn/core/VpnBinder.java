/*
 * Exposes the VPN service over AIDL. State and connection time come from VpnStatus, node and stop
 * requests go to the service, and clients register callbacks in a RemoteCallbackList.
 * onStatusChanged records the new status and, like onTrafficUpdated, sends the event to every
 * registered callback under the object lock, logging any that throw.
 */
package com.lorvezo.vpn.core;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.utils.LogUtil;

public class VpnBinder extends com.lorvezo.vpn.aidl.VpnService.Stub {

    public VpnService service;
    public RemoteCallbackList<com.lorvezo.vpn.aidl.VpnCallback> callbacks;

    public VpnBinder(VpnService service) {
        this.callbacks = new RemoteCallbackList<>();
        this.service = service;
    }

    /**
     * Incremented only when register reports success and decremented only when unregister removes
     * an entry.
     */
    public int callbackCount = 0;

    @Override
    public int getState() {
        return VpnStatus.get();
    }

    @Override
    public NodeBase getNode() {
        return this.service.getNode();
    }

    @Override
    public long getConnectedTime() {
        return VpnStatus.getConnectedTime();
    }

    @Override
    public boolean start(NodeBase node) {
        // Always reports failure here; connections are started through the service intent in
        // VpnConnect.connect.
        return false;
    }

    @Override
    public void stop() {
        this.service.stopService(0);
    }

    @Override
    public void register(com.lorvezo.vpn.aidl.VpnCallback callback) {
        if (callback == null) {
            return;
        }

        if (this.callbacks.register(callback)) {
            this.callbackCount++;
        }
    }

    @Override
    public void unregister(com.lorvezo.vpn.aidl.VpnCallback callback) {
        if (callback == null) {
            return;
        }

        if (this.callbacks.unregister(callback)) {
            this.callbackCount--;
        }
    }

    public synchronized void onStatusChanged(int status, int errCode) {
        // Status is stored before broadcasting so a callback that queries getState sees the new
        // value.
        VpnStatus.set(status);

        int count = this.callbacks.beginBroadcast();

        for (int i = 0; i < count; i++) {
            com.lorvezo.vpn.aidl.VpnCallback callback = this.callbacks.getBroadcastItem(i);
            try {
                callback.statusChanged(status, errCode, this.service.getNode());
            } catch (RemoteException e) {
                LogUtil.e(e);
            }
        }
        // finishBroadcast must pair with beginBroadcast even when callbacks throw; the
        // synchronized methods keep two broadcasts from overlapping, which RemoteCallbackList does
        // not allow.
        this.callbacks.finishBroadcast();
    }

    public synchronized void onTrafficUpdated(long up, long down) {
        int count = this.callbacks.beginBroadcast();

        for (int i = 0; i < count; i++) {
            com.lorvezo.vpn.aidl.VpnCallback callback = this.callbacks.getBroadcastItem(i);
            try {
                callback.trafficUpdated(up, down);
            } catch (RemoteException e) {
                LogUtil.e(e);
            }
        }

        this.callbacks.finishBroadcast();
    }
}
