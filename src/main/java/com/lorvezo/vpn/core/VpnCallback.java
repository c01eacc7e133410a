/*
 * Adapts the service to the libv2ray callback interface. Each call is forwarded to the VPN service
 * and turned into a numeric status, 0 for success. Exceptions from the service are logged and
 * reported as -1.
 */
package com.lorvezo.vpn.core;

import com.lorvezo.vpn.utils.LogUtil;

import libv2ray.V2RayVPNServiceSupportsSet;

public class VpnCallback implements V2RayVPNServiceSupportsSet {

    public VpnService service;

    public VpnCallback(VpnService service) {
        this.service = service;
    }

    @Override
    public long onEmitStatus(long l, String s) {
        return 0;
    }

    @Override
    public long protect(long fd) {
        // Returns 0 when the socket was excluded from the tunnel and 1 when protect fails; the fd
        // is narrowed to int.
        return this.service.protect((int) fd) ? 0 : 1;
    }

    @Override
    public long prepare() {
        return 0;
    }

    @Override
    public long sendFd() {
        try {
            this.service.sendFileDescriptor();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
        return 0;
    }

    @Override
    public long setup(String parameters) {
        try {
            this.service.setup(parameters);
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
        return 0;
    }

    @Override
    public long shutdown() {
        try {
            this.service.shutdown(0);
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
        return 0;
    }
}
