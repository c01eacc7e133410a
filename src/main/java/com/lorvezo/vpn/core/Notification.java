/*
 * Runs the VPN service's foreground notification and adapts it to screen state. create registers
 * this receiver for screen broadcasts and builds the notification with open and stop actions. It
 * then shows the notification and attaches a bound-service callback whose traffic updates rewrite
 * the big text. Screen broadcasts go through update, which changes priority via setVisible and
 * starts or stops traffic monitoring. destroy reverses create, and isCreated makes both idempotent
 * and keeps show from posting before a builder exists.
 */
package com.lorvezo.vpn.core;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.MainActivity;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.service.BoundService;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class Notification extends BroadcastReceiver {

    /**
     * Tracks the priority last applied; it starts true, so the first setVisible(false) changes it.
     */
    public boolean isVisible = true;

    public VpnService vpnService;
    public BoundService boundService;
    public KeyguardManager keyGuard;
    public NotificationManager manager;
    public NotificationCompat.Builder builder;
    public NotificationCompat.BigTextStyle style;
    /**
     * Read for channel importance, the extra user-present filter and screen-driven visibility; it
     * is not assigned in this class, so it stays false unless set from outside.
     */
    public boolean visible;
    public AtomicBoolean isCreated;
    public String channelId;
    public com.lorvezo.vpn.aidl.VpnCallback.Stub vpnCallback = new com.lorvezo.vpn.aidl.VpnCallback.Stub() {

        @Override
        public void statusChanged(int status, int errCode, NodeBase node) {

        }

        @Override
        public void trafficUpdated(long up, long down) {

            // Both counters are divided by 3 before formatting, e.g. up = 3072 passes 1024 to
            // toSpeedString.
            String upSpeed = StringUtil.toSpeedString(up / 3);
            String downSpeed = StringUtil.toSpeedString(down / 3);
            style.bigText(String.format("Sent: \t\t\t\t\t%3s\nReceived: \t%4s", upSpeed, downSpeed));
            show();
        }
    };

    public VpnTraffic vpnTraffic;


    public Notification(VpnService service, VpnTraffic traffic) {

        this.vpnService = service;
        this.vpnTraffic = traffic;
        this.isCreated = new AtomicBoolean(false);
        this.channelId = service.getPackageName();
        this.boundService = new BoundService(service);
        this.keyGuard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        this.manager = (NotificationManager) this.vpnService.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public final void createChannel(String channelName) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        // The channel id is the package name, so repeated calls address one channel; its
        // importance follows the visible field.
        int importance = this.visible ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(this.channelId, channelName, importance);
        this.manager.createNotificationChannel(channel);
    }

    /**
     * Reposts only when visibility actually flips or must is true, e.g. setVisible(true, false)
     * while already visible does nothing.
     */
    public void setVisible(boolean visible, boolean must) {
        if (this.isVisible != visible) {
            this.isVisible = visible;
            int priority = this.isVisible ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MIN;
            this.builder.setPriority(priority);
            show();
        } else if (must) {
            show();
        }
    }

    public synchronized void show() {
        if (!this.isCreated.get()) {
            return;
        }

        // Uses id 1, the id destroy cancels; each call replaces the foreground notification with a
        // fresh build of the shared builder.
        vpnService.startForeground(1, builder.build());
    }

    synchronized public void create(String title) {
        if (this.isCreated.get()) {
            return;
        }

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // User-present matters only when visible and on Lollipop or newer, because only then does
        // unlocking raise the priority again after a locked screen-on.
        if (this.visible && this.isLollipopOrAbove()) {
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        }

        this.vpnService.registerReceiver(this, screenFilter);

        Intent notificationIntent = new Intent(this.vpnService, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.vpnService, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.vpnService, this.channelId);
        builder.setWhen(0);
        builder.setColor(ContextCompat.getColor(vpnService, R.color.blue_grey_500));
        builder.setTicker(this.vpnService.getString(R.string.forward_success));
        builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);

        this.builder = builder;
        this.style = new NotificationCompat.BigTextStyle(builder);
        createChannel(title);

        String actionStop = this.vpnService.getString(R.string.stop);
        Intent stopIntent = new Intent("com.lorvezo.vpn.CLOSE");
        stopIntent.setPackage(this.vpnService.getPackageName());
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this.vpnService, 0, stopIntent, 0);

        this.builder.addAction(R.drawable.ic_navigation_close, actionStop, stopPendingIntent);

        PowerManager powerManager = (PowerManager) this.vpnService.getSystemService(Context.POWER_SERVICE);
        // The initial state comes from the current screen so the first show matches it, e.g. a
        // screen that is off gives minimum priority.
        boolean screenOn = powerManager.isScreenOn();
        String action = screenOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF;
        // Set before update because show returns early until isCreated is true; must = true
        // bypasses the connected check.
        this.isCreated.set(true);
        update(action, true);

        // Attached last so traffic callbacks only arrive once builder and style exist.
        this.boundService.attach(this.vpnCallback);
    }

    synchronized public void destroy() {
        if (!this.isCreated.get()) {
            return;
        }

        // Teardown runs in reverse: callbacks stop first, then screen broadcasts, then the
        // foreground notification itself.
        this.boundService.detach();
        this.vpnService.unregisterReceiver(this);
        this.vpnService.stopForeground(true);
        this.manager.cancel(1);

        this.isCreated.set(false);
    }

    public final boolean isLollipopOrAbove() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public final void update(String action, boolean must) {
        // Broadcast-driven calls pass must = false and are ignored while disconnected; create
        // passes true.
        if (!must && !VpnStatus.isConnected()) {
            return;
        }

        boolean screenLocked;

        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                // On Lollipop and later a screen-off always drops to minimum priority; traffic
                // monitoring pauses while the screen is off.
                this.setVisible((visible && !this.isLollipopOrAbove()), must);
                this.vpnTraffic.stopMonitor();
                break;
            case Intent.ACTION_SCREEN_ON:
                screenLocked = keyGuard.inKeyguardRestrictedInputMode();
                // Visible only when the keyguard is not up; otherwise the later user-present
                // broadcast raises it.
                this.setVisible(visible && isLollipopOrAbove() && !screenLocked, must);
                this.vpnTraffic.startMonitor();
                break;
            case Intent.ACTION_USER_PRESENT:
                this.setVisible(true, must);
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.update(intent.getAction(), false);
    }
}
