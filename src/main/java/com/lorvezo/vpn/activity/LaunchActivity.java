/*
 * Runs app startup as a chain of handler messages; each step shows status text and posts the next
 * step's number. Slow work runs on Variable.threadPool and reports back by posting to handler,
 * whose cases update the views. After init, step 1 shows the version and step 2 checks VPN and
 * network state. Step 3 runs CheckVersionTask, which chooses step 4 (upgrade dialog), 5 (fetch the
 * profile) or 6 (load the account). Step 7 then opens MainActivity or, through step 8,
 * registration. Each failure posts step 9 with a code in arg1, which opens ExceptionActivity.
 */
package com.lorvezo.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.InitialService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.NetworkUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.util.Calendar;
import java.util.Date;

public class LaunchActivity extends BaseActivity {

    public Context	context;
    public TextView tv_status;
    public TextView appVersion;

    public Resources res = null;
    public InitialService	initialService;

    /**
     * Built while the activity is constructed, so view updates from background posts run on that
     * thread. Each case either posts a further step or starts another activity and finishes.
     */
    public Handler	handler = new Handler() {
        public void handleMessage(Message msg) {
            Message message;
            switch (msg.what) {
                case 1:
                    String versionLabel = res.getString(R.string.version_colon);
                    appVersion.setText(versionLabel + Variable.appVersion);

                    // The init flag is checked again after the background init attempt; if it is
                    // still unset, startup ends with code 1024.
                    if (!initialService.isInited()) {
                        message = new Message();
                        message.what = 9;
                        // arg1 carries the error code that step 9 passes on as the ErrorCode
                        // extra.
                        message.arg1 = 1024;
                        handler.sendMessage(message);
                    } else {
                        tv_status.setText(res.getString(R.string.init_succeed));
                        handler.sendEmptyMessage(2);
                    }
                    break;
                case 2:
                    // With the VPN already active, every remaining check is skipped and
                    // MainActivity opens at once.
                    if (VpnStatus.isActive()) {
                        startActivity(new Intent(context, MainActivity.class));
                        finish();
                    } else {
                        tv_status.setText(res.getString(R.string.net_status_check));
                        if (NetworkUtil.isNetworkAvailable(context)) {
                            handler.sendEmptyMessage(3);
                        } else {
                            message = new Message();
                            message.what = 9;
                            message.arg1 = 1020;
                            handler.sendMessage(message);
                        }
                    }
                    break;
                case 3:
                    tv_status.setText(res.getString(R.string.net_server_ping));
                    Variable.threadPool.submit(new CheckVersionTask());
                    break;
                case 4:
                    // A null obj means no upgrade is offered, and startup goes straight on to
                    // loading the account.
                    if (msg.obj == null) {
                        handler.sendEmptyMessage(6);
                    } else {
                        UpgradeResp upgrade = (UpgradeResp) msg.obj;

                        String title = res.getString(R.string.upgrade_title);
                        // A forced upgrade uses different dialog text and a different button value
                        // from an optional one.
                        int contentId = upgrade.isForce() ? R.string.upgrade_content2
                            : R.string.upgrade_content1;
                        String content = res.getString(contentId);
                        int buttons = upgrade.isForce() ? 1 : 3;
                        Intent intent = DialogActivity.build(context, content, title, buttons);
                        // The upgrade travels with the dialog intent so onActivityResult can read
                        // it back from the returned data.
                        intent.putExtra("UpgradeResp", upgrade);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case 5:
                    tv_status.setText(res.getString(R.string.net_connect_check));
                    Variable.threadPool.submit(()->{
                        // After a successful profile fetch, startup goes back to step 3 so the
                        // version check runs again. A failed fetch ends with code 1025.
                        if (initialService.getProfile()) {
                            handler.sendEmptyMessage(3);
                        } else {
                            Message message1 = new Message();
                            message1.what = 9;
                            message1.arg1 = 1025;
                            handler.sendMessage(message1);
                        }
                    });
                    break;
                case 6:
                    tv_status.setText(res.getString(R.string.auth_starting));
                    Variable.threadPool.submit(()->{
                        // Account state is loaded before step 7 asks isLogined. Review data is
                        // fetched only when Variable.isReview is set, while location is always
                        // fetched.
                        AuthenService.getInstance().load();
                        if (Variable.isReview) {
                            initialService.getReview();
                        }
                        initialService.getLocation();
                        handler.sendEmptyMessage(7);
                    });
                    break;
                case 7:
                    tv_status.setText(res.getString(R.string.init_succeed));
                    // A logged-in user gets a node refresh, MainActivity, and an account refresh.
                    // Anyone else goes to registration.
                    if (AuthenService.isLogined()) {
                        NodeService.getInstance().refresh();
                        startActivity(new Intent(context, MainActivity.class));
                        AuthenService.refresh(true);
                        finish();
                    } else {
                        handler.sendEmptyMessage(8);
                    }
                    break;
                case 8:
                    startActivity(new Intent(context, UserRegistActivity.class));
                    finish();
                    break;
                case 9:
                    // Every failure shows the same unavailable-network title and description; only
                    // the ErrorCode extra tells them apart.
                    tv_status.setText(res.getString(R.string.net_unavailable));
                    Intent intent = new Intent(context, ExceptionActivity.class);
                    intent.putExtra("ErrorCode", msg.arg1);
                    intent.putExtra("ErrorTitle", res.getString(R.string.net_not_available));
                    intent.putExtra("ErrorDesc", res.getString(R.string.net_not_available_reason));
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lanuch_activity);

        this.tv_status = findViewById(R.id.tv_status);
        this.appVersion = findViewById(R.id.appVersion);
        this.context = this;
        this.res = getResources();

        this.initialService = new InitialService(this);

        tv_status.setText(res.getString(R.string.initializing));

        // Init runs only when it is not already done, and step 1 is posted either way.
        Variable.threadPool.submit(()->{
            if (!initialService.isInited()) {
                initialService.init();
            }

            handler.sendEmptyMessage(1);
        });
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the upgrade dialog's result. If the upgrade extra is missing, a toast is shown and
     * startup continues at step 6. If the user accepts, or the upgrade is forced even when
     * declined, the download URL opens in a viewer and this activity finishes. A declined optional
     * upgrade continues at step 6.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UpgradeResp upgrade = (UpgradeResp)data.getSerializableExtra("UpgradeResp");
        if (upgrade == null) {
            ToastUtil.show(context, R.string.upgrade_failed);
            handler.sendEmptyMessage(6);
        } else {
            if (resultCode == RESULT_OK || upgrade.isForce()) {
                Uri uri = Uri.parse(upgrade.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
            } else {
                handler.sendEmptyMessage(6);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the thread pool and ends by posting step 4, 5 or 6. A ping result code other than 0,
     * 1 or 2 posts nothing.
     */
    public class CheckVersionTask implements Runnable {
        public Date lastDate;
        public Date diffDate;

        private CheckVersionTask() {}

        // Skips the server ping if it ran within the last day; pings only while the profile is recent enough.
        public void run() {
            lastDate = Variable.config.getDate("PingServerTime");
            // The cutoff is one day before now. For example, a ping stored ten hours ago is after
            // the cutoff, so the ping is skipped and step 6 is posted.
            diffDate = new Date(DateUtil.addTime(Calendar.DATE, -1));
            if (lastDate != null && lastDate.after(diffDate)) {
                handler.sendEmptyMessage(6);
            } else {
                lastDate = Variable.config.getDate("GetProfileTime");
                diffDate = new Date(DateUtil.addTime(Calendar.DATE, -7));
                // Pings only when the profile time is no earlier than seven days ago. A profile
                // from three days ago qualifies; one from eight days ago, or none at all, posts
                // step 5 to fetch it first.
                if (lastDate != null && !diffDate.after(lastDate)) {
                    IntegerResult result = initialService.pingAndUpgrade();
                    switch (result.code) {
                        case 0:
                            handler.sendEmptyMessage(6);
                            break;
                        case 1:
                            // Code 1 sends startup back to fetching the profile.
                            handler.sendEmptyMessage(5);
                            break;
                        case 2:
                            Message message = new Message();
                            message.what = 4;
                            message.obj = result.result;
                            handler.sendMessage(message);
                        default:
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }
            }
        }
    }
}
