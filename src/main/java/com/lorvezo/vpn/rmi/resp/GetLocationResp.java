/*
 * Location reply carrying a result code, yourIp, isoCode and telCode.
 */
package com.lorvezo.vpn.rmi.resp;

public class GetLocationResp {
    public int result;
    public String yourIp;
    public String isoCode;
    public String telCode;
}
