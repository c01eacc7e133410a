/*
 * Billing reply: result, server time and zone, traffic, duration, bridge time and billing type.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.Date;

public class GetBillingResp {
    public int result;
    public int timeZone;
    public Date serverTime;
    public double traffic;
    public long duration;
    public long bridgeTime;
    public int billingType;
}
