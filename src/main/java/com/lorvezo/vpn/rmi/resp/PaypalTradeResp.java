/*
 * PayPal order reply: result code, order id, merchant links and name, and the amount and currency
 * to charge.
 */
package com.lorvezo.vpn.rmi.resp;

public class PaypalTradeResp {
    public long result;
    public String orderId;
    public String privacyPolicyUrl;
    public String userAgreementUrl;
    public String merchantName;
    public double amount;
    public String currency;
}
