/*
 * Polls once a minute while connected to check two things: that the node's domain still resolves
 * to the addresses first seen, and that billing accepts the session. start registers this receiver
 * for a package-scoped alarm broadcast and schedules a repeating wakeup alarm. Each tick runs both
 * checks on the thread pool and counts consecutive failures for each. More than five in a row
 * stops the service with a code, and a non-zero billing result stops it at once with that result.
 * stop cancels the alarm and unregisters.
 */
package com.lorvezo.vpn.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.utils.DnsUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Validator;

import java.util.concurrent.atomic.AtomicBoolean;

public class VpnBilling extends BroadcastReceiver {

    /**
     * Consecutive failure counters, reset to 0 on any success and written only from the pool tasks
     * in onReceive.
     */
    public long reqFailCount = 0;
    public long dnsFailCount = 0;
    /**
     * Addresses from the first lookup that returned results; stop does not clear them, so they
     * stay the reference for later checks.
     */
    public String[] hosts;
    public String session;
    public VpnService vpnService;
    public AlarmManager am;
    public PendingIntent op;
    public AtomicBoolean isRunning;

    public VpnBilling(VpnService vpnService) {
        this.vpnService = vpnService;
        this.isRunning = new AtomicBoolean(false);

        this.am = (AlarmManager) vpnService.getSystemService(Context.ALARM_SERVICE);
        this.op = PendingIntent.getBroadcast(vpnService, 0,
                new Intent("com.lorvezo.vpn.BILLING").setPackage(vpnService.getPackageName()), 0);
    }

    /**
     * Returns false, which counts as a failure, when not logged in or when the request fails; a
     * non-zero result also stops the service with that code.
     */
    public final boolean checkBilling(String remoteIp) {
        if (!AuthenService.isLogined()) {
            return false;
        }

        BooleanResult<GetBillingResp> ret = BillingService.get(true, session, remoteIp);
        GetBillingResp resp = ret.getResult();

        if (!ret.isSucceed() || resp == null) {
            return false;
        }

        if (resp.result != 0) {
            this.vpnService.stopService(resp.result);
            return false;
        }

        return true;
    }

    public final boolean checkResolve(String domain) {
        if (StringUtil.isEmpty(domain)) {
            return false;
        }

        // A value that is not a domain needs no lookup and counts as passing.
        if (!Validator.isDomain(domain)) {
            return true;
        }

        String[] arr = DnsUtil.lookup(domain, 1);
        if (arr != null && this.hosts == null) {
            this.hosts = arr;
            return true;
        }

        if (arr == null) {
            return false;
        }

        // Passes if any address in the new lookup matches one from the first, e.g. hosts {A, B}
        // and a lookup of {B, C} succeed.
        for (String host : this.hosts) {
            for (String address : arr) {
                if (host.equals(address)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void start(String session) {
        if (this.isRunning.get()) {
            return;
        }

        this.session = session;
        this.isRunning.set(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.lorvezo.vpn.BILLING");
        ContextCompat.registerReceiver(this.vpnService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The first tick comes about one second after start, then every 60 000 ms.
        long firstTrigger = SystemClock.elapsedRealtime() + 1000;
        this.am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstTrigger, 1 * 60 * 1000, this.op);
    }

    public void stop() {
        if (!this.isRunning.get()) {
            return;
        }

        this.am.cancel(this.op);
        this.session = null;

        this.vpnService.unregisterReceiver(this);
        this.isRunning.set(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (!"com.lorvezo.vpn.BILLING".equals(intent.getAction())) {
            return;
        }

        Settings.Variable.threadPool.submit(() -> {
            try {
                if (!VpnStatus.isConnected()) {
                    return;
                }

                NodeBase node = this.vpnService.getNode();

                if (this.checkResolve(node.ipAddr)) {
                    this.dnsFailCount = 0;
                } else {
                    this.dnsFailCount++;
                }

                if (this.checkBilling(node.ipAddr)) {
                    this.reqFailCount = 0;
                } else {
                    this.reqFailCount++;
                }

                // Billing failures are checked first, so when both counters exceed five the
                // billing code wins; the sixth consecutive failure triggers the stop.
                if (this.reqFailCount > 5) {
                    vpnService.stopService(1023);
                } else if (this.dnsFailCount > 5) {
                    vpnService.stopService(1020);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        });
    }
}
