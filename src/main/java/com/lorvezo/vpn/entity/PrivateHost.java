/*
 * Serializable type with setters for a host's descriptive fields, such as description, ISO code,
 * location, id and priority, and for its prices in a currency over four billing periods.
 */
package com.lorvezo.vpn.entity;

import java.io.Serializable;

public class PrivateHost implements Serializable {

    public void setDesc(String desc) {
    }

    public void setIsoCode(String isoCode) {
    }

    public void setPriority(int priority) {
    }

    public void setId(String id) {
    }

    public void setCurrency(String currency) {
    }

    public void setMonthly(double monthly) {
    }

    public void setQuarterly(double quarterly) {
    }

    public void setSemiannually(double semiannually) {
    }

    public void setYearly(double yearly) {
    }

    public void setLocation(String location) {
    }
}
