/*
 * Bootstraps app-wide state held in static Variable fields and runs the startup network checks.
 * The constructor wires the config store, SQLite database and profile service into Variable.
 * init() then fills in device, locale, manifest metadata and cached server data once, using
 * Variable.context as its done flag. pingAndUpgrade() times an upgrade request against every known
 * web server in parallel, keeps the servers that answered sorted by delay, and reports whether a
 * newer version exists. getProfile(), getReview() and getLocation() each fetch one remote item and
 * write the result back into Variable and the config store.
 */
package com.lorvezo.vpn.service;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.GetLocation;
import com.lorvezo.vpn.rmi.GetReview;
import com.lorvezo.vpn.rmi.Upgrade;
import com.lorvezo.vpn.rmi.resp.GetLocationResp;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.Language;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;
import com.lorvezo.vpn.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class InitialService {

    public ConfigService config;

    public ProfileService profile;

    public SQLiteConfig sqlite;

    public Context context;

    public Resources res;

    /**
     * 初始化配置存储和资料服务
     */
    public InitialService(Context context) {
        // Resources are read from the passed context, but only the application context is stored,
        // so an activity passed in is not held by this object.
        this.res = context.getResources();
        this.context = context.getApplicationContext();
        this.sqlite = new SQLiteConfig(context, "config.db");
        this.config = ConfigService.getInstance(context);
        this.profile = ProfileService.getInstance();
        // Publishing these into Variable lets static code elsewhere reach the same instances;
        // constructing another InitialService reassigns all three fields.
        Variable.config = this.config;
        Variable.sqLite = this.sqlite;
        Variable.profile = this.profile;
    }

    /**
     * Initialization is judged only by Variable.context, which init() sets after the manifest
     * metadata check passes.
     */
    public boolean isInited() {
        return (Variable.context != null);
    }

    /**
     * Returns true at once when already initialized. If the version name, app domain or key
     * metadata is empty, it returns false and leaves Variable.context null so a later call tries
     * again; fields assigned before that check stay set.
     */
    public boolean init() {
        if (Variable.context != null) {
            return true;
        }

        Variable.appVersion = AppUtil.getVersionName(this.context);
        Variable.appPackage = AppUtil.getPackageName(this.context);
        Variable.appDomain = AppUtil.getMetaData(this.context, "APP_DOMAIN");
        Variable.CRYPT_KEY = AppUtil.getMetaData(this.context, "EXPLAIN_KEY");
        if (StringUtil.isEmpty(Variable.appVersion, Variable.appDomain, Variable.CRYPT_KEY)) {
            return false;
        }

        Variable.isoCode = Language.getIsoCode();
        // Sets a default dialing prefix from the locale's ISO code; getLocation() may later
        // overwrite it with the server-reported value.
        Variable.telCode = "CN".equals(Variable.isoCode) ? "0086" : "001";
        Variable.language = Language.getLanguage();
        Variable.context = this.context.getApplicationContext();
        Variable.terminal = android.os.Build.MODEL;
        // Above API 15 the manufacturer is prefixed, so manufacturer "Maker" and model "X1" become
        // "Maker X1".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Variable.terminal = android.os.Build.MANUFACTURER + " " + Variable.terminal;
        }

        Variable.screenWidth = res.getDisplayMetrics().widthPixels;
        Variable.screenHeight = res.getDisplayMetrics().heightPixels;
        Variable.supportSite = AppUtil.getMetaData(this.context, "SUPPORT_SITE");
        Variable.supportMail = AppUtil.getMetaData(this.context, "SUPPORT_MAIL");
        Variable.appChannel = AppUtil.getMetaData(this.context, "InstallChannel");
        Variable.officialSite = AppUtil.getMetaData(this.context, "OFFICIAL_SITE");

        // Picks the device id from a fallback chain: an id already in Variable, then the stored
        // one, then the push user id, then the system id. Each earlier value is kept only if it
        // has at least 10 characters, while the last source is used whatever its length. Any
        // non-empty result is persisted so later runs reuse it.
        if (Variable.deviceId == null || Variable.deviceId.length() < 10) {
            Variable.deviceId = config.getString("deviceId");
        }

        if (Variable.deviceId == null || Variable.deviceId.length() < 10) {
            Variable.deviceId = PushService.getUserId();
        }

        if (Variable.deviceId == null || Variable.deviceId.length() < 10) {
            Variable.deviceId = SysUtil.getDeviceId();
        }

        if (StringUtil.notEmpty(Variable.deviceId)) {
            config.setString("deviceId", Variable.deviceId);
        }

        // A stored push token takes precedence over a fresh one from PushService, and a token
        // obtained here is persisted.
        Variable.pushToken = config.getString("pushToken");
        if (StringUtil.isEmpty(Variable.pushToken)) {
            Variable.pushToken = PushService.getPushToken();
        }

        if (StringUtil.notEmpty(Variable.pushToken)) {
            config.setString("pushToken", Variable.pushToken);
        }

        // Falls back to the current in-memory value when no flag has been stored.
        Variable.isReview = config.getBoolean("isReview", Variable.isReview);
        Date firstRunTime = config.getDate("FirstRunTime");
        // A first run is detected by the absence of a stored FirstRunTime. Writing the date here
        // makes later launches skip this branch.
        if (firstRunTime == null) {
            Variable.isFirstRun = true;
            config.setDate("FirstRunTime", new Date());
        }

        // Server and domain lists are loaded from SQLite only when they are not already populated
        // in memory.
        List<MailServer> mailServer = Variable.mailServer;
        if (mailServer == null || mailServer.size() < 1) {
            Variable.mailServer = sqlite.getMailServer();
        }

        List<WebServer> webServer = Variable.webServer;
        if (webServer == null || webServer.size() < 1) {
            Variable.webServer = sqlite.getWebServerList();
        }

        List<WebDomain> webDomain = Variable.webDomain;
        if (webDomain == null || webDomain.size() < 1) {
            Variable.webDomain = sqlite.getWebDomainList();
        }

        return true;

    }

    /**
     * 给所有api发放升级任务，按延迟排序可用的api，并以最先返回的升级结果判定是否需要升级
     */
    public IntegerResult<?> pingAndUpgrade() {

        // With no server list yet, it falls back to servers derived from the configured domains;
        // code 1 is returned when neither source yields any server.
        List<WebServer> webServer = Variable.webServer;
        if (webServer == null || webServer.size() < 1) {
            webServer = profile.convert(Variable.webDomain);
        }

        if (webServer == null || webServer.size() < 1) {
            return new IntegerResult<>(1);
        }

        // Orders servers by ascending delay, so servers measured at 120, 45 and 300 ms come out as
        // 45, 120, 300.
        final PriorityBlockingQueue<WebServer> pingQueue = new PriorityBlockingQueue<>(5, (WebServer o1, WebServer o2) -> {
            long x = o1.getDelay();
            long y = o2.getDelay();
            if (x > y) {
                return 1;
            }
            if (y > x) {
                return -1;
            }
            return 0;
        });

        // There is one count per server, and each task counts down on both its failure and success
        // paths, so await returns once all have answered or the 120 second limit passes.
        CountDownLatch latch = new CountDownLatch(webServer.size());

        final List<UpgradeResp> upgradeResult = new CopyOnWriteArrayList<>();

        for (final WebServer server : webServer) {

            // Each task times a full upgrade request as the server's delay; a failed request
            // leaves that server out of the queue entirely.
            Variable.threadPool.submit(() -> {
                Upgrade upgrade = new Upgrade();
                long startUnix = System.currentTimeMillis();
                String url = server.getUrl();
                if (!upgrade.doSubmit(url)) {
                    latch.countDown();
                    return;
                }

                long stopUnix = System.currentTimeMillis();
                // The delay is in milliseconds, narrowed to int.
                int delay = (int) (stopUnix - startUnix);
                server.setDelay(delay);

                // Results are appended in completion order, so index 0 is the first server to
                // answer, not necessarily the one with the lowest delay.
                if (upgrade.getResult() != null) {
                    upgradeResult.add(upgrade.getResult());
                }

                pingQueue.add(server);
                latch.countDown();

            });

        }

        try {
            // On interrupt or timeout it proceeds with whatever has arrived; tasks still running
            // may add to the queue and list afterwards.
            latch.await(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }

        // Also returns code 1 when no server answered successfully.
        if (pingQueue.size() < 1) {
            return new IntegerResult<>(1);
        }

        List<WebServer> sorted = new ArrayList<>(pingQueue); // the queue iterates in heap order
        Collections.sort(sorted, pingQueue.comparator());
        // Replaces the global list with only the responsive servers, fastest first, and records
        // when the ping ran.
        Variable.webServer = new CopyOnWriteArrayList<>(sorted);
        Variable.config.setDate("PingServerTime", new Date());
        // The version name is compared as a number: an app at "1.5" against a response version of
        // 1.6 returns code 2 with that response, while an equal or lower version returns 0.
        double currentVer = Tools.toDouble(Variable.appVersion);
        if (upgradeResult.size() > 0 && upgradeResult.get(0).getVersion() > currentVer) {
            return new IntegerResult<>(2, upgradeResult.get(0));
        }

        return new IntegerResult<>(0);

    }

    /**
     * 获取资料和配置
     */
    public boolean getProfile() {

        // Tries the current server list, then servers built from the configured domains, then
        // getFromGithub(), and returns true at the first source whose profile save succeeds.
        List<WebServer> webServerList = Variable.webServer;
        if (profile.save(profile.getFromWeb(webServerList))) {
            return true;
        }

        webServerList = profile.convert(Variable.webDomain);
        if (profile.save(profile.getFromWeb(webServerList))) {
            return true;
        }

        return profile.save(profile.getFromGithub());

    }

    /**
     * 获取是否审核状态
     */
    public boolean getReview() {

        boolean isReview;

        GetReview review = new GetReview();
        if (!review.doSubmit()) {
            return false;
        }

        // Any nonzero result counts as review mode. Only a zero result clears isReview and
        // persists it; a nonzero result returns false without touching the stored flag, so this
        // method can clear the flag but never set it.
        isReview = review.getResult() != 0;
        if (!isReview) {
            Variable.isReview = false;
            config.setBoolean("isReview", Variable.isReview);
            return true;
        }

        return false;

    }

    /**
     * 获取所在地信息
     */
    public boolean getLocation() {
        GetLocation location = new GetLocation();
        if (!location.doSubmit()) {
            return false;
        }

        GetLocationResp locationResp = location.getResult();
        // A missing response or a nonzero result code counts as failure and leaves all location
        // fields unchanged.
        if (locationResp == null || locationResp.result != 0) {
            return false;
        }

        // Each field is overwritten only when the response value is non-empty, so the defaults
        // from init() survive partial responses.
        if (StringUtil.notEmpty(locationResp.yourIp)) {
            Variable.publicIp = locationResp.yourIp;
        }

        if (StringUtil.notEmpty(locationResp.isoCode)) {
            Variable.isoCode = locationResp.isoCode;
        }

        if (StringUtil.notEmpty(locationResp.telCode)) {
            Variable.telCode = locationResp.telCode;
        }

        return true;

    }

}
