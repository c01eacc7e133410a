/*
 * Logic-free holder of a login reply: an int result, two Date values, nine strings and one flag,
 * all public.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.Date;

public class UserLoginResp {
    public int result;
    public String session;
    public Date lastLogin;
    public Date stopDate;
    public String yourip;
    public String account;
    public String password;
    public String vpnAccount;
    public String vpnPassword;
    public String phoneNum;
    public String isoCode;
    public String telCode;
    public boolean managedWeb;
}
