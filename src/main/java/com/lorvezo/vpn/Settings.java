/*
 * Holds the app's process-wide state as static fields. Constant carries fixed values. Variable
 * carries mutable session, device, account and preference data that screens and request classes
 * read and write directly instead of passing it around. For example, the request classes copy
 * appDomain, appVersion, deviceId, terminal and language into every form post and decrypt replies
 * with CRYPT_KEY, while the phone-binding screen reads telCode and isoCode and stores phoneNum.
 * The fields have no synchronization, and apart from threadPool and isReview they start as null,
 * false or zero until something assigns them.
 */
package com.lorvezo.vpn;

import android.content.Context;

import com.lorvezo.vpn.aidl.VpnService;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.service.ProfileService;
import com.lorvezo.vpn.service.SQLiteConfig;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Settings {

    public static class Constant {
        /**
         * Sent as the platform form field of each request, turned into text with Tools.toString.
         */
        public static final int appPlatform = 2;
        public static final String vpnProtocol = "v2ray";
    }

    public static class Variable {
        /**
         * Cached pool shared by the whole app: it reuses idle threads and adds a new one for any
         * task that finds none free, so work submitted from screens such as phone binding never
         * waits in a queue.
         */
        public static ExecutorService threadPool = Executors.newCachedThreadPool();
        public static ConfigService config;
        public static SQLiteConfig sqLite;
        public static ProfileService profile;
        public static Context context;
        public static VpnService vpnService;

        public static List<WebServer> webServer;
        public static List<WebDomain> webDomain;
        public static List<MailServer> mailServer;
        public static List<PackageItem> packages;
        public static List<PayChannel> channels;
        public static Date getPackageTime;

        public static Date expiryTime;
        public static Date lastLogin;
        public static GetBillingResp residual;
        public static int billingType;
        public static double residueTraffic;
        public static long residueDuration;

        public static String session;
        public static String account;
        public static String password;
        public static String vpnAccount;
        public static String vpnPassword;
        public static String phoneNum;
        public static String publicIp;
        public static String isoCode;
        public static String telCode;
        public static String appVersion;
        public static String appPackage;
        public static String appDomain;
        /**
         * Key passed to DesBase64.decrypt for every response body, so it must be set before any
         * request class runs.
         */
        public static String CRYPT_KEY;
        public static String language;
        public static String terminal;
        public static String supportSite;
        public static String supportMail;
        public static String appChannel;
        public static String officialSite;
        public static String deviceId;
        public static String pushToken;
        public static String pushChannel;
        public static String serviceTime;

        public static boolean managedWeb;
        public static boolean isReview = true;
        public static boolean isFirstRun;
        public static boolean onMux;
        public static boolean sniffing;
        public static boolean onAdsFilter;
        public static boolean isGlobalProxy;
        public static boolean enableLocalDNS;
        public static boolean isOnForwardIpv6;
        public static boolean enableAppProxy;
        public static boolean isBypassAppMode;
        public static boolean obscure;
        public static int domainStrategy;
        public static String[] proxyApps;
        public static int screenWidth;
        public static int screenHeight;
    }
}
