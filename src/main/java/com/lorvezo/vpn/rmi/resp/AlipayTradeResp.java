/*
 * Alipay order reply. result 0 means success, and data and url arrive Base64-encoded.
 */
package com.lorvezo.vpn.rmi.resp;

public class AlipayTradeResp {
    public long result;
    public String data;
    public String url;
}
