/*
 * Holds one mail server's settings: protocal, host, port, SSL flag, account and password. They are
 * filled through setters and read through the public fields.
 */
package com.lorvezo.vpn.entity;

public class MailServer {
    public String protocal;
    public String host;
    public int port;
    public boolean useSSL;
    public String account;
    public String password;

    public void setProtocal(String protocal) {
        this.protocal = protocal;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
