/*
 * Reply to a phone binding request: a result code and the phoneNum.
 */
package com.lorvezo.vpn.rmi.resp;

public class BindPhoneResp {
    public int result;
    public String phoneNum;
}
