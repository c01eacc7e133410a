/*
 * Paddle order reply. Checkout opens only for result 0 with a non-empty url.
 */
package com.lorvezo.vpn.rmi.resp;

public class PaddleTradeResp {
    public long result;
    public String url;
}
