/*
 * Serializable holder of an upgrade reply: result code, URL, force flag and version, as public
 * fields with getters and setters.
 */
package com.lorvezo.vpn.rmi.resp;

import java.io.Serializable;

public class UpgradeResp implements Serializable {
    public int result;
    public String url;
    public boolean force;
    /**
     * A double, so 1.10 equals 1.1 and ranks below 1.9.
     */
    public double version;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }
}
