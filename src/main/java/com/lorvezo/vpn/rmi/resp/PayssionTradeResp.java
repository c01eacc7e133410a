/*
 * Payssion order reply: result code, the order details passed to the payment screen, plus secret
 * and url.
 */
package com.lorvezo.vpn.rmi.resp;

public class PayssionTradeResp {
    public long result;
    public String apiKey;
    public String secret;
    public String orderId;
    public String email;
    public String notifyUrl;
    public String exparam;
    public double amount;
    public String currency;
    public String url;
}
