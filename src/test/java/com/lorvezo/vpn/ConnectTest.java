/*
 * Drives a connection from the logged-in app to core.VpnService under Robolectric: the app picks a
 * node and asks the host to start the service, the test passes that parcelled intent to a service
 * it hosts, and the outcome shows in the status callbacks, the foreground notification, the
 * tunnel's config and the server's log. Two shadows replace device parts: Tunnel keeps the
 * VpnConfig the builder holds at establish and returns one end of a pipe, and Tun2socks records
 * the socket path and the fd sent over it. hostTheService registers a callback before each test,
 * so stoppedWith and notifiedOnConnect follow statuses 4 and 2. The last test checks V2RayParser's
 * rewrite of a config on its own.
 */
package com.lorvezo.vpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.android.internal.net.VpnConfig;
import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.DialogActivity;
import com.lorvezo.vpn.activity.MainActivity;
import com.lorvezo.vpn.activity.UserLoginActivity;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.core.VpnConnect;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.parser.V2RayParser;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.utils.HttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both shadows apply to every test in this class, so every VpnService.Builder and LocalSocket the
 * app creates goes through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectTest.Tunnel.class, ConnectTest.Tun2socks.class})
public class ConnectTest extends AppCase {

    /** The device's tun interface (a pipe stands in); addresses are parsed as the device's libcore does. */
    @Implements(android.net.VpnService.Builder.class)
    public static class Tunnel {
        /**
         * Written on the service's thread and read on the test thread, hence volatile; it keeps
         * the last established config, and hostTheService does not clear it.
         */
        static volatile VpnConfig config;
        /**
         * The real Builder behind this shadow; calls on it run the framework's own code, so only
         * the methods written here are replaced.
         */
        @RealObject
        android.net.VpnService.Builder builder;

        @Implementation
        protected android.net.VpnService.Builder addAddress(String address, int prefix) throws Exception {
            // Resolves the string to an InetAddress and calls the InetAddress overload, so the
            // address reaches the builder's config through the framework's own code.
            return builder.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected android.net.VpnService.Builder addRoute(String address, int prefix) throws Exception {
            // Same conversion as addAddress, applied to routes.
            return builder.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected android.net.VpnService.Builder addDnsServer(String address) throws Exception {
            // Same conversion, applied to DNS servers; the first test expects both of them, in
            // order, in the config.
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // mConfig is the builder's private VpnConfig; saving it lets tests read session, mtu
            // and DNS servers after the service has built the tunnel.
            config = ReflectionHelpers.getField(builder, "mConfig");
            // Only the read end of a new pipe is returned; its fd is the one the service keeps as
            // vpnInterface and sends to Tun2socks.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    /** The engine's tun2socks on the device, listening on sock_path for the tunnel's fd. */
    @Implements(LocalSocket.class)
    public static class Tun2socks {
        /**
         * Both fields are set on the service's thread and polled from waitFor on the test thread.
         */
        static volatile String path;
        static volatile FileDescriptor fd;

        @Implementation
        protected void connect(LocalSocketAddress address) {
            // Records only the socket name; nothing connects, so no listener has to exist.
            path = address.getName();
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
            // Keeps the first fd sent; the first test expects it to be the tunnel's own fd and to
            // become invalid after the stop.
            fd = fds[0];
        }

        @Implementation
        protected OutputStream getOutputStream() {
            // Everything written is discarded, so sending the fd succeeds with no peer.
            return OutputStream.nullOutputStream();
        }
    }

    ServiceController<VpnService> host;
    // -1 means no stop seen yet; a status-4 callback stores its code here.
    volatile int stoppedWith;
    // True only if a foreground notification already existed when status 2 arrived.
    volatile boolean notifiedOnConnect;

    /** The user has allowed the VPN; status changes reach the test too. */
    @Before
    public void hostTheService() {
        // A null prepare result means VPN permission is already granted, so the app skips the
        // system consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Cleared so that a wait on fd sees this test's send, not one left over from an earlier
        // test.
        Tun2socks.fd = null;
        stoppedWith = -1;
        host = hostVpnService();
        // Registered on the service's binder before the app binds, so it is among the callbacks
        // the first test counts.
        host.get().vpnBinder.register(new com.lorvezo.vpn.aidl.VpnCallback.Stub() {
            public void statusChanged(int status, int code, NodeBase node) {
                // Checked at the moment of status 2, so it shows the service went to the
                // foreground before reporting connected.
                if (status == 2) notifiedOnConnect = shadowOf(host.get()).getLastForegroundNotification() != null;
                // Status 4 carries the stop code in code; the tests wait on this value.
                if (status == 4) stoppedWith = code;
            }

            public void trafficUpdated(long up, long down) {
            }
        });
    }

    // Logs in, loads the nodes and waits for a best one, then opens MainActivity and waits until
    // Settings.Variable.vpnService is set, because connecting needs that binding.
    MainActivity mainWithNodes() throws Exception {
        loggedIn();
        NodeService.getInstance().refresh();
        waitFor(() -> NodeService.getInstance().peek() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Settings.Variable.vpnService != null);
        return main;
    }

    String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Credits the account and connects from the one-key button. */
    void connect(MainActivity main) {
        // Paid time must be on the account before the click; without it the service stops with
        // code 6, as anAccountWithoutPaidTimeIsRefusedAndShownArrears shows.
        server.creditAccount(Settings.Variable.account, 3600, 0);
        main.findViewById(R.id.btn_onekey_connect).performClick();
        // The click only asks the host to start the service; the test then delivers that intent to
        // the hosted service itself.
        host.withIntent(vpnStartRequested()).startCommand(0, 1);
        // Being connected is not enough: the button text must also have changed to stop, which
        // happens on the main looper.
        waitFor(() -> VpnStatus.isConnected() && text(main, R.id.btn_onekey_connect).equals(main.getString(R.string.stop)));
    }

    boolean freed() {
        // The server writes this line when it releases the account's connection; stop checks wait
        // for it as well as for the stop code.
        return server.log.contains("connection of " + Settings.Variable.account + " freed");
    }

    // Follows one connection from the button through the tunnel, the socket to tun2socks and the
    // notification, to a confirmed stop.
    @Test
    public void oneKeyButtonConnectsToTheBestNodeAndStops() throws Exception {
        MainActivity main = mainWithNodes();
        String best = NodeService.getInstance().peek().name;
        connect(main);
        VpnService service = host.get();
        assertTrue(notifiedOnConnect);
        assertEquals(main.getString(R.string.connected_node), text(main, R.id.tv_cur_node_state));
        assertEquals(best, text(main, R.id.tv_cur_node_name));
        // The tunnel's session name is the best node's name.
        assertEquals(best, Tunnel.config.session);
        assertEquals(1500, Tunnel.config.mtu);
        assertEquals("[1.1.1.1, 8.8.8.8]", Tunnel.config.dnsServers.toString());
        waitFor(() -> Tun2socks.fd != null);
        // assertSame: the fd sent to tun2socks is the tunnel's own FileDescriptor object.
        assertSame(service.vpnInterface.getFileDescriptor(), Tun2socks.fd);
        assertTrue(Tun2socks.path.endsWith("/sock_path"));
        Locale locale = Locale.getDefault();
        // getRemote must give plain host:443 even under a locale whose number formatting may not
        // use ASCII digits; finally restores the default so later tests are unaffected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals(service.v2rayResp.result.remoteIp + ":443", VpnConnect.getRemote(service.v2rayResp.result));
        } finally {
            Locale.setDefault(locale);
        }
        // The first foreground notification can lack the big text, so the test waits until a later
        // one carries it before checking its fields.
        waitFor(() -> shadowOf(service).getLastForegroundNotification().extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT) != null);
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString().startsWith("Sent:"));
        assertEquals(best, shadowOf(notification).getContentTitle().toString());
        assertEquals(main.getString(R.string.stop), notification.actions[0].title.toString());
        // Waiting until three callbacks are registered lets every binding settle before the stop
        // begins.
        waitFor(() -> service.vpnBinder.callbacks.getRegisteredCallbackCount() == 3);

        // A second click while connected does not stop at once; it starts DialogActivity for a
        // result to ask for confirmation.
        main.findViewById(R.id.btn_onekey_connect).performClick();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not run activities that were started for a result, so the test builds
        // this one from the intent that was sent.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cancel_connection_query), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, which sets the dialog's result.
        shadowOf(Looper.getMainLooper()).idle();
        // Hands DialogActivity's result back to MainActivity, as the host would after the dialog
        // finishes.
        shadowOf(main).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // The confirmed stop reports code 0 and releases the connection at the server.
        waitFor(() -> stoppedWith == 0 && freed());
        assertFalse(VpnStatus.isActive());
        assertFalse(service.v2rayPoint.getIsRunning());
        // The service closed the tunnel fd that had been sent to tun2socks.
        assertFalse(Tun2socks.fd.valid());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        waitFor(() -> text(main, R.id.btn_onekey_connect).equals(main.getString(R.string.connect)));
    }

    /** The session belongs to the install: after "Switch account" and a log in as another account, that account connects. */
    @Test
    public void anotherAccountLoggedInThroughSwitchAccountConnects() throws Exception {
        MainActivity main = mainWithNodes();
        String second = newAccount("secret456");
        // The profile tab holds the switch-account button, which starts UserLoginActivity.
        main.findViewById(R.id.rb_profile).performClick();
        main.findViewById(R.id.btn_change_account).performClick();
        UserLoginActivity login = launched(UserLoginActivity.class);
        login.etEmail.setText(second);
        login.etPassword.setText("secret456");
        login.btnSubmit.performClick();
        MainActivity next = launched(MainActivity.class);
        // The second account replaces the first as the current account.
        assertEquals(second, Settings.Variable.account);
        connect(next);
        // The server's log names the second account for a connection to one of the test nodes.
        assertTrue(server.log.stream().anyMatch(line -> line.startsWith("connection of " + second + " to 127.0.1.")));
        stopFromTheNotification();
    }

    /** The billing alarm, as the host fires it each minute: a paid account stays connected, one out of time is stopped. */
    @Test
    public void billingCheckKeepsAPaidConnectionAndStopsOneOutOfTime() throws Exception {
        MainActivity main = mainWithNodes();
        connect(main);
        VpnService service = host.get();
        // Billing schedules on the service's own AlarmManager, so its shadow can fire the next
        // alarm at once.
        ShadowAlarmManager alarms = shadowOf(service.vpnBilling.am);
        // Starting from 3 lets the test see a successful check reset the failure count to 0.
        service.vpnBilling.reqFailCount = 3;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> service.vpnBilling.reqFailCount == 0);
        assertTrue(VpnStatus.isConnected());

        // With until at 0 the account has no paid time left, so the next check must stop the
        // service with code 6 and show the arrears toast.
        server.accounts.get(Settings.Variable.account).until = 0;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> stoppedWith == 6 && freed() && main.getString(R.string.account_arrearage).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(service.v2rayPoint.getIsRunning());
    }

    /** The server's config with a routing list long enough that the XML parser hands the root's text over in pieces. */
    static String withALongRoutingList(String xml) {
        // The greedy pattern captures the text node just before </root>, which holds the Base64
        // config body.
        String data = xml.replaceFirst("(?s).*>([^<]+)</root>", "$1");
        // Every list that ends with "geosite:cn" gets 1000 more domains, so the root's text grows
        // long enough to be split.
        String json = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)
                .replace("\"geosite:cn\"]", "\"geosite:cn\"" + ",\"example.cn\"".repeat(1000) + "]");
        // Only the body is swapped; the rest of the XML stays as the server sent it.
        return xml.replace(data, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aLongConfigConnectsAndTheNotificationOrTheSystemsRevokeStopsIt() throws Exception {
        MainActivity main = mainWithNodes();
        // The edit stays in place for the whole test, since resetApp only clears HttpClient's
        // statics before the next one, so both connects use the long config.
        serverAnswers("/MakeV2ray", ConnectTest::withALongRoutingList);
        connect(main);
        stopFromTheNotification();
        assertFalse(host.get().v2rayPoint.getIsRunning());

        connect(main);
        // Reset after the connect, so the wait below sees the stop caused by the revoke.
        stoppedWith = -1;
        // Binding with SERVICE_INTERFACE returns the framework VpnService binder, and
        // LAST_CALL_TRANSACTION on it is the system's revoke; it must stop the service with code
        // 0.
        host.get().onBind(new Intent(android.net.VpnService.SERVICE_INTERFACE))
                .transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, IBinder.FLAG_ONEWAY);
        waitFor(() -> stoppedWith == 0);
        assertFalse(host.get().v2rayPoint.getIsRunning());
    }

    /** Taps the stop action of the connection's notification and waits until the service stopped and the connection was freed. */
    void stopFromTheNotification() throws Exception {
        VpnService service = host.get();
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        // Sends the stop action's PendingIntent, just as tapping the action would.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        waitFor(() -> stoppedWith == 0 && freed());
    }

    @Test
    public void anAccountWithoutPaidTimeIsRefusedAndShownArrears() throws Exception {
        MainActivity main = mainWithNodes();
        main.findViewById(R.id.btn_onekey_connect).performClick();
        // Without credit the service still starts, but it stops with code 6, the engine never runs
        // and the server logs no connection.
        host.withIntent(vpnStartRequested()).startCommand(0, 1);
        waitFor(() -> stoppedWith == 6 && main.getString(R.string.account_arrearage).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(host.get().v2rayPoint.getIsRunning());
        assertFalse(server.log.toString().contains("connection of " + Settings.Variable.account + " to "));
    }

    // Starts a connection through VpnConnect without MainActivity and returns the stop code; each
    // caller expects a refusal, so the engine must not be running afterwards.
    int connectTokyo() {
        stoppedWith = -1;
        NodeBase node = new NodeBase();
        node.name = "Tokyo";
        node.ipAddr = "127.0.1.21";
        VpnConnect.connect(RuntimeEnvironment.getApplication(), node);
        host.withIntent(vpnStartRequested()).startCommand(0, 1);
        waitFor(() -> stoppedWith >= 0);
        assertFalse(host.get().v2rayPoint.getIsRunning());
        return stoppedWith;
    }

    @Test
    public void theServiceChecksSessionServerTimeLocalPortAndConfigBeforeTheEngine() throws Exception {
        loggedIn();
        server.creditAccount(Settings.Variable.account, 3600, 0);
        try {
            // Each edit changes one thing in the /MakeV2ray answer and yields its own code:
            // removing the session attribute gives 36, setting serverTime's first four digits to
            // 2000 gives 1001, and replacing the config body gives 1015.
            serverAnswers("/MakeV2ray", xml -> xml.replaceFirst(" session=\"[^\"]*\"", ""));
            assertEquals(36, connectTokyo());
            serverAnswers("/MakeV2ray", xml -> xml.replaceFirst("serverTime=\"\\d{4}", "serverTime=\"2000"));
            assertEquals(1001, connectTokyo());
            serverAnswers("/MakeV2ray", xml -> xml.replaceFirst(">[^<]+</root>", ">e2luYm91bmRz</root>"));
            assertEquals(1015, connectTokyo());
        } finally {
            // Drops the editing client, so the final attempt gets the server's answer unchanged.
            HttpClient.httpClient = null;
        }
        // Holding the service's socks port makes the local listen fail, which gives 1011.
        try (ServerSocket taken = new ServerSocket(host.get().socksPort)) {
            assertEquals(1011, connectTokyo());
        }
    }

    @Test
    public void parserRewritesTheServersConfigForTheApp() throws Exception {
        String config = "{inbound:{protocol:'socks',port:1,sniffing:{}},inboundDetour:[{protocol:'http',port:2}],"
                + "outbound:{protocol:'vmess',mux:{}},routing:{domainStrategy:'IPOnDemand',rules:["
                + "{domain:['geosite:category-ads-all']},{domain:['geosite:cn','geosite:jp','a.cn']},{ip:['geoip:private','geoip:cn']}]}}";
        V2RayParser parser = new V2RayParser();
        Settings.Variable.domainStrategy = 1;
        // With these arguments, the http inbound, sniffing, mux, the ads rule and geosite:jp are
        // dropped, IPOnDemand becomes AsIs under domainStrategy 1, and stats and an uplink policy
        // are added.
        assertTrue(parser.parse(config, 0, 10808, false, false, true, false, false));
        JSONObject result = parser.getResult();
        assertEquals("[{\"protocol\":\"socks\",\"port\":10808}]", result.getJSONArray("inbounds").toString());
        assertEquals("[{\"protocol\":\"vmess\"}]", result.getJSONArray("outbounds").toString());
        assertEquals("{\"domainStrategy\":\"AsIs\",\"rules\":[{\"domain\":[\"geosite:cn\",\"a.cn\"]},"
                + "{\"ip\":[\"geoip:private\",\"geoip:cn\"]}]}", result.getJSONObject("routing").toString());
        assertTrue(result.has("stats"));
        assertTrue(result.getJSONObject("policy").getJSONObject("system").getBoolean("statsInboundUplink"));

        // The second argument set keeps the http inbound on 8118, sniffing, mux and the ads rule,
        // drops the cn geosite and geoip entries, and adds no stats.
        assertTrue(parser.parse(config, 8118, 10808, true, true, false, true, true));
        result = parser.getResult();
        assertEquals("[{\"protocol\":\"socks\",\"port\":10808,\"sniffing\":{}},{\"protocol\":\"http\",\"port\":8118}]",
                result.getJSONArray("inbounds").toString());
        assertEquals("[{\"protocol\":\"vmess\",\"mux\":{}}]", result.getJSONArray("outbounds").toString());
        assertEquals("[{\"domain\":[\"geosite:category-ads-all\"]},{\"domain\":[\"a.cn\"]},{\"ip\":[\"geoip:private\"]}]",
                result.getJSONObject("routing").getJSONArray("rules").toString());
        assertFalse(result.has("stats"));

        String served = "{inbounds:[{tag:'socks',port:10808,protocol:'socks'}],outbounds:[{tag:'proxy',protocol:'vmess',"
                + "settings:{vnext:[{address:'127.0.1.21',port:443}]}},{tag:'direct',protocol:'freedom'}]}";
        // A config already in inbounds/outbounds form keeps its tags and both outbounds; only the
        // socks port changes to 10810.
        assertTrue(parser.parse(served, 0, 10810, false, true, true, true, true));
        result = parser.getResult();
        assertEquals("[{\"tag\":\"socks\",\"port\":10810,\"protocol\":\"socks\"}]", result.getJSONArray("inbounds").toString());
        assertEquals("127.0.1.21", result.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                .getJSONArray("vnext").getJSONObject(0).getString("address"));
        assertEquals(2, result.getJSONArray("outbounds").length());

        // Unparsable JSON returns false and leaves no result.
        assertFalse(parser.parse("{inbounds", 0, 10808, false, true, true, true, true));
        assertNull(parser.getResult());
    }
}
