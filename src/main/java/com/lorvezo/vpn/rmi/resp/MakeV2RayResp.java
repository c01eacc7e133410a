/*
 * Connection reply: session, remote and bridge endpoints, server time and zone. data starts as an
 * empty builder to append into.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.Date;

public class MakeV2RayResp {
    public int result;
    public int timeZone;
    public Date serverTime;
    public String app;
    public String session;
    public String remoteIp;
    public int remotePort;
    public String bridgeIp;
    public int bridgePort;
    public StringBuilder data = new StringBuilder();
}
