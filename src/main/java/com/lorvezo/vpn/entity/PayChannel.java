/*
 * Serializable description of one payment channel, with bean accessors for each field.
 */
package com.lorvezo.vpn.entity;

import java.io.Serializable;

public class PayChannel implements Serializable {
    public String id;
    public String payName;
    public String payCode;
    /**
     * Name of a drawable that ChannelItemView looks up. An unknown name leaves the row without an
     * icon.
     */
    public String imgName;
    public String isoCode;
    /**
     * GoogleInAppTask.restore looks for the value "gooiap" here, ignoring case.
     */
    public String gateway;
    /**
     * Read per gateway: BillingProcessor receives it as its key string, PayPal as the client id,
     * and StripeConfig parses it as JSON.
     */
    public String config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPayName() {
        return payName;
    }

    public void setPayName(String payName) {
        this.payName = payName;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
