/*
 * Shows user messages either as a toast or as a system notification, depending on whether the app
 * has live UI. show(status, errorCode) maps connection error codes to localized text and passes it
 * to show(title, content). That method builds the notification, makes sure its channel exists and
 * posts it. Every notification uses one channel, whose id is the package name, and the fixed
 * notification id 2.
 */
package com.lorvezo.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.LaunchActivity;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.ToastUtil;

public class NotifyService {

    public NotificationCompat.Builder builder;

    public NotificationManager manager;

    public String channelId;

    public Context context;

    public Resources res;

    public NotifyService(Context ctx) {
        this.context = ctx;
        this.res = ctx.getResources();
        this.channelId = ctx.getPackageName();
        manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Channels exist only from Android O, so below that this does nothing. Creating a channel
     * whose id already exists does not fail, so it is called before every post.
     */
    public final void createChannel(String channelName, boolean high) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        int importance = high ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        manager.createNotificationChannel(channel);

    }

    public void show(String title, String content) {

        // While AppLifecycle reports a nonzero alive count, the message is shown as a toast and no
        // notification is posted; the title is ignored in that case.
        if (AppLifecycle.getInstance().getAliveCount() > 0) {
            ToastUtil.show(context, content);
            return;
        }

        Intent intent = new Intent(context, LaunchActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse and update the
        // same PendingIntent, which opens LaunchActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(context, channelId);
        if (StringUtil.notEmpty(title)) {
            builder.setContentTitle(title);
        }

        builder.setContentText(content);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pi);

        // The title doubles as the channel's display name.
        createChannel(title, true);
        Notification notify = builder.build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        // Because the id is fixed, each new notification replaces the previous one;
        // FLAG_AUTO_CANCEL dismisses it when tapped.
        manager.notify(2, notify);

    }

    /**
     * A title is set only for status 4. Error code 0 leaves content null, so nothing is shown, and
     * unlisted codes fall back to the generic unconnected text.
     */
    public void show(int status, int errorCode) {

        String title = null;
        String content = null;

        if (status == 4) {
            title = res.getString(R.string.unconnected);
        }

        switch (errorCode) {
            case 0:
                break;

            case 1:
                // An authentication failure also logs the user out before the message is shown.
                AuthenService.logout();
                content = res.getString(R.string.auth_failed);
                break;

            case 8:
                content = res.getString(R.string.session_occupied);
                break;

            case 7:
                content = res.getString(R.string.account_locked);
                break;

            case 6:
                content = res.getString(R.string.account_arrearage);
                break;

            case 3:
                content = res.getString(R.string.account_unactive);
                break;

            case 1023:
                content = res.getString(R.string.billing_failed);
                break;

            case 25:
                content = res.getString(R.string.billing_changed);
                break;

            case 9:
                content = res.getString(R.string.server_naintain);
                break;

            case 1020:
                content = res.getString(R.string.net_connect_failed);
                break;

            case 36:
                content = "Session not found.";
                break;

            default:
                content = res.getString(R.string.unconnected);
                break;
        }

        if (StringUtil.notEmpty(content)) {
            show(title, content);
        }

    }

}
