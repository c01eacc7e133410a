/*
 * Holds a host, a scheme choice, separate HTTP and HTTPS ports and an optional context path, and
 * rebuilds a full URL from them. It is filled either from a URL string, where the scheme decides
 * which single port field is taken from that URL, or through setters. getUrl then picks the HTTPS
 * or HTTP form by useSSL, and both forms always carry an explicit port. delay starts at -1 and is
 * only stored and read here.
 */
package com.lorvezo.vpn.entity;

import com.lorvezo.vpn.utils.StringUtil;

import java.net.URL;

public class WebServer {
    public String server;
    public boolean useSSL = true;

    public int httpPort = 8080;
    public int httpsPort = 8443;
    public String context;

    public int delay = -1;

    public WebServer() {
    }

    public WebServer(String url) {
        try {
            URL hostUrl = new URL(url);
            // Any scheme other than https, such as http, sets useSSL false so that httpPort is
            // filled instead.
            this.useSSL = "https".equalsIgnoreCase(hostUrl.getProtocol());

            this.server = hostUrl.getHost();
            if (useSSL) {
                // getPort returns -1 when the URL names no port, so the scheme's default (443 for
                // https, 80 for http) is used.
                if (hostUrl.getPort() > 0) {
                    this.httpsPort = hostUrl.getPort();
                } else {
                    this.httpsPort = hostUrl.getDefaultPort();
                }
            } else {
                if (hostUrl.getPort() > 0) {
                    this.httpPort = hostUrl.getPort();
                } else {
                    this.httpPort = hostUrl.getDefaultPort();
                }
            }
        } catch (Exception ignore) {
            // A string with no scheme, such as a bare host, makes the URL constructor throw, so
            // the whole input becomes server while useSSL stays true and both ports keep their
            // defaults.
            this.server = url;
        }
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getUrl() {
        return this.useSSL
                ? this.getHttpsUrl()
                : this.getHttpUrl();
    }

    public String getHttpUrl() {
        StringBuffer url = new StringBuffer("http://");
        url.append(this.server).append(":");
        url.append(this.httpPort).append("/");
        if (StringUtil.notEmpty(context)) {
            url.append(context);
        }
        return url.toString();
    }

    /**
     * Same layout as getHttpUrl, built with the https scheme and httpsPort.
     */
    public String getHttpsUrl() {
        StringBuffer url = new StringBuffer("https://");
        url.append(this.server).append(":");
        url.append(this.httpsPort).append("/");
        if (StringUtil.notEmpty(context)) {
            url.append(context);
        }
        return url.toString();
    }
}
