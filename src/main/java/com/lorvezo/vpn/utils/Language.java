/*
 * Maps the default locale to a short language tag: zh-Hans or zh-Hant for Chinese locales and "en"
 * for all others.
 */
package com.lorvezo.vpn.utils;

import android.os.Build;

import java.util.Locale;

public class Language {
    public static String getLanguage() {
        String language = "en-US";
        Locale locale;
        // From Android N the script decides; && binds tighter than ||, so the test is Hans script,
        // or no script with country CN, and zh_TW gives zh-Hant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Locale.getDefault();
            String lang = locale.getLanguage();
            String script = locale.getScript();
            if (lang.startsWith("zh")) {
                if (script.equals("Hans") || script.isEmpty() && "cn".equalsIgnoreCase(locale.getCountry()))
                    language = "zh-Hans";
                else
                    language = "zh-Hant";
            } else
                language = "en";
        } else {
            locale = Locale.getDefault();
            String lang = locale.getLanguage();
            if (lang.startsWith("zh")) {
                String country = locale.getCountry();
                if ("cn".equalsIgnoreCase(country))
                    language = "zh-Hans";
                else
                    language = "zh-Hant";
            } else
                language = "en";
        }
        return language;
    }

    public static String getIsoCode() {
        Locale locale = Locale.getDefault();
        // Returns an empty string when the locale has no country; "CN" is only for a null locale.
        return locale == null ? "CN" : locale.getCountry();
    }
}
