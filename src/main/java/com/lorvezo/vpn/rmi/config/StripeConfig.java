/*
 * Parses a channel config as JSON and keeps its pubkey. Bad JSON or a missing key throws
 * JSONException.
 */
package com.lorvezo.vpn.rmi.config;

import org.json.JSONException;
import org.json.JSONObject;

public class StripeConfig {
    public String pubkey;

    public StripeConfig(String config) throws JSONException {
        this.pubkey = new JSONObject(config).getString("pubkey");
    }
}
