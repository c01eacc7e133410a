/*
 * Logic-free holder: a long result code, two strings and a flag.
 */
package com.lorvezo.vpn.rmi.resp;

public class StripeSourceResp {
    public long result;
    public String data;
    public String url;
    public boolean isNative;
}
