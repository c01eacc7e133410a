/*
 * Holds result codes; VpnService sends UnknownError when V2Ray stopped during setup.
 */
package com.lorvezo.vpn.define;

public class APICode {
    //未知错误
    public static int UnknownError = 999;

}
