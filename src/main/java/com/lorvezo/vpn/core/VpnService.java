/*
 * Runs the app's VPN as an Android VpnService. startService asks VpnConnect for a node config on
 * the shared thread pool, checks it and starts the V2Ray loop. setup builds and establishes the
 * tun interface, and sendFileDescriptor hands its descriptor over a local socket. The helpers
 * built in onCreate all hold this service and are torn down together by stopV2Ray, which every
 * stop path ends in. Status changes go out through vpnBinder as numbers, with a code explaining
 * any failure.
 */
package com.lorvezo.vpn.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.NetworkUtil;
import com.lorvezo.vpn.utils.StringUtil;

import go.Seq;

import java.io.File;
import java.io.FileDescriptor;

import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;

import org.json.JSONObject;

/**
 * Vpn服务
 */
public class VpnService extends android.net.VpnService {
    public NodeBase getNode() {
        return node;
    }

    public NodeBase node = null;
    /**
     * Session id from makeV2Ray; setup starts billing under it once the tunnel is up.
     */
    public String session;
    /**
     * Local proxy ports handed to parseV2Ray; socksPort must be free, or startService fails with
     * 1011.
     */
    public int httpPort = 0;
    public int socksPort = 10808;
    public Notification notification;
    public VpnAction vpnAction;
    public VpnCallback vpnCallback;
    public V2RayPoint v2rayPoint;
    public VpnTraffic vpnTraffic;
    public VpnBinder vpnBinder;
    public VpnBilling vpnBilling;
    public NetMonitor netMonitor;
    public ParcelFileDescriptor vpnInterface;
    /**
     * Latest makeV2Ray and parseV2Ray results, kept after each start attempt.
     */
    public IntegerResult<MakeV2RayResp> v2rayResp;
    public IntegerResult<JSONObject> v2rayJson;

    @Override
    public IBinder onBind(Intent intent) {
        // the system binds with SERVICE_INTERFACE to tell onRevoke
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return vpnBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.vpnAction = new VpnAction(this);
        this.vpnBinder = new VpnBinder(this);
        this.vpnBilling = new VpnBilling(this);
        this.netMonitor = new NetMonitor(this);
        this.vpnCallback = new VpnCallback(this);

        // vpnCallback must exist first because the V2Ray point is created around it; vpnTraffic
        // then needs the point and vpnBinder, and notification needs vpnTraffic.
        this.v2rayPoint = Libv2ray.newV2RayPoint(this.vpnCallback);
        this.vpnTraffic = new VpnTraffic(this.v2rayPoint, this.vpnBinder);
        this.notification = new Notification(this, this.vpnTraffic);

        // Lifts StrictMode limits for this thread so blocking disk or network calls made on it
        // raise no policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // This package path is the same directory in which sendFileDescriptor places sock_path.
        this.v2rayPoint.setPackageName(AppUtil.getPackagePath(this.getApplication()));
        Seq.setContext(this.getApplicationContext());
    }

    @Override
    public void onRevoke() {
        // Runs when VPN permission is withdrawn and tears everything down with code 0, stopping
        // the service.
        this.stopV2Ray(0, true);
    }

    @Override
    public void onLowMemory() {
        // Low memory ends the connection entirely before the callback is passed on.
        this.stopV2Ray(0, true);
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.notification.destroy();
    }

    public void setup(String parameters) {
        Intent prepare = VpnService.prepare(this);
        // VpnService.prepare returns non-null while user consent is still missing.
        if (prepare != null) {
            //未获得VPN授权时停止服务
            this.stopService(1022);
            return;
        }

        VpnService.Builder builder = new VpnService.Builder();
        String[] segments = parameters.split(" ");
        // Any malformed entry aborts with 1019: a missing field throws
        // ArrayIndexOutOfBoundsException, a bad number or an MTU above 32767 throws
        // NumberFormatException, and a double space yields an empty segment whose charAt(0)
        // throws.
        try {
            for (String segment : segments) {
                String[] parts = segment.split(",");
                switch (parts[0].charAt(0)) {
                    case 'm':
                        builder.setMtu(Short.parseShort(parts[1]));
                        break;
                    case 'a':
                        builder.addAddress(parts[1], Integer.parseInt(parts[2]));
                        break;
                    case 'r':
                        builder.addRoute(parts[1], Integer.parseInt(parts[2]));
                        break;
                    case 'd':
                        builder.addDnsServer(parts[1]);
                        break;
                    case 's':
                        builder.addSearchDomain(parts[1]);
                        break;
                }
            }
        } catch (Exception e) {
            this.stopService(1019);
            return;
        }
        builder.setSession(this.node.name);
        // Both public resolvers are always added after any parsed d entries.
        builder.addDnsServer("1.1.1.1");
        builder.addDnsServer("8.8.8.8");

        //如果用户设置了代理应用: 绕过模式下排除列表内的应用, 否则仅允许列表以内的应用连接
        String[] proxyApps = Settings.Variable.proxyApps;
        // Per-app rules need API 21, and a Builder takes either allowed or disallowed apps, never
        // both, so one mode is chosen for the whole list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Settings.Variable.enableAppProxy && StringUtil.notEmpty(proxyApps)) {
                for (String app : proxyApps) {
                    try {
                        if (Settings.Variable.isBypassAppMode) {
                            builder.addDisallowedApplication(app);
                        } else {
                            builder.addAllowedApplication(app);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.e(e);
                    }
                }
            }
        }

        // Closes any interface left from an earlier setup before establishing a new one; errors,
        // including the one thrown while vpnInterface is still null, are ignored.
        try {
            vpnInterface.close();
        } catch (Exception e) {

        }

        // netMonitor is registered here and unregistered again in stopV2Ray.
        this.netMonitor.register();
        this.vpnInterface = builder.establish();
        this.sendFileDescriptor();

        // The tunnel counts as connected only if the V2Ray loop is still running; otherwise the
        // service stops with UnknownError (999).
        if (this.v2rayPoint.getIsRunning()) {
            //记录VPN连接记录
            this.vpnBilling.start(this.session);

            //开启流量监控和通知
            this.vpnTraffic.startMonitor();
            this.notification.create(this.node.name);
            this.setStatus(2);
        } else {
            this.stopService(APICode.UnknownError);
        }
    }

    /**
     * Runs on the thread pool so setup returns at once. Each try first sleeps 50 << tries ms,
     * giving 50, 100, 200, 400, 800, 1600 and 3200 ms. After seven failed attempts, about 6.35 s
     * of waiting, it gives up with stopService(1003).
     */
    public void sendFileDescriptor() {
        FileDescriptor fd = vpnInterface.getFileDescriptor();
        String path = AppUtil.getPackagePath(getApplicationContext());
        String fname = new File(path, "sock_path").getAbsolutePath();
        final LocalSocketAddress.Namespace namespace = LocalSocketAddress.Namespace.FILESYSTEM;

        Settings.Variable.threadPool.submit(() -> {
            int tries = 0;
            while (true) {
                try {
                    Thread.sleep(50L << tries);
                    Log.d(getPackageName(), "sendFd tries: " + tries);
                    try (LocalSocket localSocket = new LocalSocket()) {
                        localSocket.connect(new LocalSocketAddress(fname, namespace));
                        localSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
                        // Descriptors are sent only along with ordinary data, so one byte is
                        // written to carry it.
                        localSocket.getOutputStream().write(42);
                    }
                    return;
                } catch (Exception e) {
                    Log.d(getPackageName(), e.toString());
                    if (tries > 5) break;
                    tries += 1;
                }
            }

            this.stopService(1003);
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NodeBase node = intent.getParcelableExtra("node");
        String bridgeIp = intent.getStringExtra("bridgeIp");
        // Without a node nothing is started; an idle service shuts down with code 15, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (null == node) {
            if (!VpnStatus.isActive()) {
                this.shutdown(15);
            }
            return START_NOT_STICKY;
        }

        this.startService(node, bridgeIp);
        //如果被系统强制杀死,则重新传递Intent重启服务
        return START_REDELIVER_INTENT;
    }

    /**
     * Reports status 3 with the code, asks VpnConnect to disconnect while still active, then runs
     * stopV2Ray, which reports 4 with the same code and stops the service.
     */
    public void stopService(int code) {
        this.setStatus(3, code);

        if (VpnStatus.isActive()) {
            VpnConnect.disconnect();
        }

        this.stopV2Ray(code, true);
    }

    /**
     * Runs on the shared pool so the network request and runLoop stay off the caller's thread. A
     * running session is stopped without stopSelf and polled once a second up to five times. If
     * the loop is still running after that, the new start is dropped with 1005. Each later check
     * fails through stopService with its own code.
     */
    public final void startService(NodeBase node, String bridgeIp) {
        Settings.Variable.threadPool.submit(() -> {


            if (VpnStatus.isActive()) {
                this.stopV2Ray(0, false);

                for (int i = 0; i < 5; i++) {
                    if (!v2rayPoint.getIsRunning()) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
            }

            if (v2rayPoint.getIsRunning()) {
                shutdown(1005);
                return;
            }

            // Stored here because setup later reads node.name for the session label.
            this.node = node;
            //监听通知条事件
            this.vpnAction.register();

            this.setStatus(1);

            //打开VPN连接
            v2rayResp = VpnConnect.makeV2Ray(node, bridgeIp);
            if (v2rayResp.code != 0) {
                this.stopService(v2rayResp.code);
                return;
            }

            MakeV2RayResp resp = v2rayResp.result;
            if (null == resp) {
                this.stopService(1013);
                return;
            }

            session = resp.session;
            if (StringUtil.isEmpty(session)) {
                this.stopService(36);
                return;
            }

            // DateUtil.SecDiff's result must lie within -60..60 inclusive; e.g. 60 passes and -75
            // fails with 1001.
            long diff = DateUtil.SecDiff(resp.serverTime);
            if (diff < -60 || diff > 60) {
                this.stopService(1001);
                return;
            }

            //检查本地socks端口是否被占用
            if (!NetworkUtil.isAvailablePort(socksPort)) {
                this.stopService(1011);
                return;
            }

            //解析并校验V2Ray配置信息
            v2rayJson = VpnConnect.parseV2Ray(resp, httpPort, socksPort);
            if (v2rayJson.code != 0) {
                this.stopService(v2rayJson.code);
                return;
            }
            try {
                // The generated JSON is checked before being loaded, and any rejection becomes
                // 1016.
                Libv2ray.testConfig(v2rayJson.result.toString());
            } catch (Exception e) {
                this.stopService(1016);
                return;
            }
            v2rayPoint.setConfigureFileContent(v2rayJson.result.toString());

            //是否启用本地DNS
            v2rayPoint.setEnableLocalDNS(Settings.Variable.enableLocalDNS);
            //是否启用IPV6转发
            v2rayPoint.setForwardIpv6(Settings.Variable.isOnForwardIpv6);

            // The remote address from the response is set as the domain name before runLoop; if
            // runLoop throws, the service stops with 1003.
            String remote = VpnConnect.getRemote(v2rayResp.result);
            v2rayPoint.setDomainName(remote);
            try {
                v2rayPoint.runLoop();
            } catch (Exception e) {
                LogUtil.e(e);
                this.stopService(1003);
            }
        });
    }

    /**
     * Status numbers go out through vpnBinder; 2 is the value VpnStatus.isConnected looks for, and
     * 4 the value VpnStatus.isActive treats as idle. Normal changes carry code 0.
     */
    public void setStatus(int status) {
        this.setStatus(status, 0);
    }

    public void setStatus(int status, int code) {
        this.vpnBinder.onStatusChanged(status, code);
    }

    /**
     * Same teardown as stopService, but without reporting 3 or disconnecting through VpnConnect.
     */
    public void shutdown(int code) {
        this.stopV2Ray(code, true);
    }

    /**
     * stopSelf false is used by startService to replace a session while keeping the service alive.
     * Each helper is stopped first, and node is cleared and status 4 reported last.
     */
    public final void stopV2Ray(int code, boolean stopSelf) {
        this.vpnAction.unregister();
        this.netMonitor.unregister();
        this.vpnBilling.stop();
        this.notification.destroy();
        this.vpnTraffic.stopMonitor();
        if (this.v2rayPoint.getIsRunning()) {
            try {
                this.v2rayPoint.stopLoop();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        // Close errors are logged rather than thrown, so stopSelf and the final status report
        // still run.
        try {
            this.vpnInterface.close();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        if (stopSelf) {
            this.stopSelf();
        }

        this.node = null;
        this.setStatus(4, code);
    }
}
