/*
 * Static helpers for a connection's lifecycle. They start the VPN service with a node, ask the
 * server to build a V2Ray setup for it, turn the reply into a V2Ray JSON config using current
 * settings, format the remote endpoint, and send a release request on the thread pool. Failures
 * come back as IntegerResult codes rather than exceptions.
 */
package com.lorvezo.vpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.parser.V2RayParser;
import com.lorvezo.vpn.rmi.FreeConnect;
import com.lorvezo.vpn.rmi.MakeV2Ray;
import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.utils.IPAddrUtil;

import org.json.JSONObject;

import java.util.Locale;

public class VpnConnect {
    public static void disconnect() {
        Settings.Variable.threadPool.submit(() -> {
            new FreeConnect().doSubmit();
        });
    }

    public static void connect(Context context, NodeBase node) {
        context = context.getApplicationContext();

        Intent intent = new Intent(context, VpnService.class);
        intent.putExtra("node", node);

        // Above N_MR1 a background start must be a foreground-service start, and the service must
        // then call startForeground, which Notification.show does.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static IntegerResult<MakeV2RayResp> makeV2Ray(NodeBase node, String bridgeIp) {
        MakeV2Ray v2Ray = new MakeV2Ray();

        // Separate codes mark a failed request (17) and a missing response (32); otherwise the
        // server's own result is passed on with the response.
        if (!v2Ray.doSubmit(node.ipAddr, bridgeIp)) {
            return new IntegerResult<>(17);
        }

        if (v2Ray.getResult() == null) {
            return new IntegerResult<>(32);
        }

        MakeV2RayResp resp = v2Ray.getResult();

        if (resp.result == 0) {
            // Only a zero result saves the returned session.
            AuthenService.saveSession(resp.session);
        }

        return new IntegerResult<>(resp.result, resp);
    }


    public static IntegerResult<JSONObject> parseV2Ray(MakeV2RayResp resp, int httpPort, int socksPort) {
        // The session is stored before parsing, so it is set even if parsing fails.
        Settings.Variable.session = resp.session;

        V2RayParser v2RayParser = new V2RayParser();

        boolean onMux = Settings.Variable.onMux;
        boolean sniffing = Settings.Variable.sniffing;
        boolean onAdsFilter =   Settings.Variable.onAdsFilter;
        boolean isGlobalProxy = Settings.Variable.isGlobalProxy;

        boolean isSuccess = v2RayParser.parse(resp.data.toString(), httpPort, socksPort,
                isGlobalProxy,
                onAdsFilter, true, sniffing, onMux);

        if (!isSuccess) {
            return new IntegerResult<>(1015);
        }

        JSONObject v2RayConfig = v2RayParser.getResult();

        if (v2RayConfig == null) {
            return new IntegerResult<>(1013);
        }

        return new IntegerResult<>(resp.result, v2RayConfig);
    }

    public static String getRemote(MakeV2RayResp resp) {
        String ip = resp.remoteIp;
        int port = resp.remotePort;

        if (IPAddrUtil.isIpv6Address(ip)) {
            return String.format(Locale.US, "[%s]:%d", ip, port);
        }

        return String.format(Locale.US, "%s:%d", ip, port);
    }
}
