/*
 * Describes a web endpoint by an address string plus HTTP and HTTPS ports and a delay that stays
 * -1 until setDelay is called.
 */
package com.lorvezo.vpn.entity;

public class WebDomain {
    public String url;
    public boolean useSSL = true;

    public int httpPort = 8080;
    public int httpsPort = 8443;
    public int delay = -1;

    public WebDomain(String url) {
        super();
        this.url = url.toLowerCase();
    }

    public String getUrl() {
        if (this.url.startsWith("http")) {
            return this.url;
        } else {
            if (useSSL) {
                return "https://" + url;
            } else {
                return "http://" + url;
            }
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
