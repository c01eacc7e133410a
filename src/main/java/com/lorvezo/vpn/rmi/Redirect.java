/*
 * Builds a redirect link on the first configured web domain that carries a target together with
 * app, device and stored account values as query parameters. It returns null when target, domain
 * or version is empty, or when no web domain is configured.
 */
package com.lorvezo.vpn.rmi;

import android.net.Uri;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.util.Locale;

public class Redirect {

    static public String getUrl(String target, boolean inner) {

        String domain = Tools.toString(Settings.Variable.appDomain);
        String version = Tools.toString(Settings.Variable.appVersion);
        if (StringUtil.isEmpty(target, domain, version)) return null;

        if (Settings.Variable.webDomain == null) return null;

        if (Settings.Variable.webDomain.size() < 1) return null;
        String webURL = Settings.Variable.webDomain.get(0).getUrl();

        String deviceId = Tools.toString(Settings.Variable.deviceId);
        String account = Tools.toString(Settings.Variable.account);
        String password = Tools.toString(Settings.Variable.password);

        // Each string is percent-encoded, so a target of a b is sent as a%20b. Locale.US keeps the
        // platform number in ASCII digits, and inner prints as true or false.
        return String.format(Locale.US, "%s/Win/1.0/Redirect?GoTo=%s&domain=%s&platform=%d&version=%s&deviceId=%s&account=%s&password=%s&inner=%b",
                webURL, Uri.encode(target), Uri.encode(domain), Settings.Constant.appPlatform, Uri.encode(version),
                Uri.encode(deviceId), Uri.encode(account), Uri.encode(password), inner);
    }
}
