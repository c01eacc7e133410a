/*
 * Rewrites a V2Ray JSON configuration according to the caller's flags and local ports, keeping the
 * edited tree in result. parse reads the text, then adjusts stats and policy, filters routing
 * rules, sets or drops inbound ports, and applies sendThrough and mux to outbounds. It finally
 * calls toNewFormat, so legacy singular or detour keys and plural keys all end up as inbounds and
 * outbounds arrays. getCountry decides which geo rule entries are removed, and removeArray
 * performs each removal. Any exception discards result and makes parse return false.
 */
package com.lorvezo.vpn.parser;

import android.os.Build;

import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2RayParser {
    /**
     * Holds the edited configuration after a successful parse; null after a failed one and before
     * any call.
     */
    public JSONObject result;

    public boolean parse(String configText, int httpPort, int socksPort, boolean enableSelfCountry, boolean enableAd, boolean enableStats, boolean enableSniffing, boolean enableMux) {
        // Same as the full overload with no sendThrough address, so outbounds keep whatever
        // sendThrough they already have.
        return this.parse(configText, httpPort, socksPort, enableSelfCountry, enableAd, enableStats, enableSniffing, enableMux, null);
    }

    /**
     * Returns the two-letter code after a geosite: or geoip: prefix, lowercased; e.g. geosite:US
     * gives us, while geosite:category-ads or a plain domain gives null because the suffix is not
     * two characters or the prefix is absent.
     */
    public final String getCountry(String rule, boolean isDomain) {
        if (rule == null) {
            return null;
        }
        String prefix = isDomain ? "geosite:" : "geoip:";
        if (!rule.startsWith(prefix)) {
            return null;
        }
        String country = rule.substring(prefix.length());
        if (country.length() != 2) {
            return null;
        }
        return country.toLowerCase();
    }

    public boolean parse(String configText, int httpPort, int socksPort, boolean enableSelfCountry, boolean enableAd, boolean enableStats, boolean enableSniffing, boolean enableMux, String sendThrough) {
        JSONArray inbounds;
        String key;
        // Empty input is rejected without touching result, so an earlier result stays readable
        // through getResult.
        if (StringUtil.isEmpty(configText)) {
            return false;
        }
        try {
            this.result = new JSONObject(configText);
            // Stats are forced to match enableStats: an empty stats object is added when enabled,
            // and any existing one is removed when disabled.
            if (enableStats && !this.result.has("stats")) {
                this.result.put("stats", new JSONObject());
            }
            if (!enableStats && this.result.has("stats")) {
                this.result.remove("stats");
            }
            // policy and system are reused when present so their other keys survive; only the two
            // inbound stats switches are overwritten, then both objects are written back.
            JSONObject policy = new JSONObject();
            if (this.result.has("policy")) {
                policy = this.result.getJSONObject("policy");
            }
            JSONObject system = new JSONObject();
            if (policy.has("system")) {
                system = policy.getJSONObject("system");
            }
            system.put("statsInboundUplink", enableStats);
            system.put("statsInboundDownlink", enableStats);
            policy.put("system", system);
            this.result.put("policy", policy);
            int outboundIndex = 0;
            if (this.result.has("routing")) {
                JSONObject routing = this.result.getJSONObject("routing");
                if (routing.has("domainStrategy")) {
                    // Only an existing domainStrategy is overwritten; values 1 to 3 pick the
                    // strategy string, and any other value keeps the one in the file.
                    switch (Variable.domainStrategy) {
                        case 1:
                            routing.put("domainStrategy", "AsIs");
                            break;
                        case 2:
                            routing.put("domainStrategy", "IPIfNonMatch");
                            break;
                        case 3:
                            routing.put("domainStrategy", "IPOnDemand");
                            break;
                    }
                }
                if (routing.has("rules")) {
                    JSONArray rules = routing.getJSONArray("rules");
                    if (rules.length() > 0) {
                        int index = 0;
                        // rules.length() is read again on each pass because entries can be removed
                        // while iterating.
                        while (index < rules.length()) {
                            JSONObject rule = rules.getJSONObject(index);
                            if (rule != null) {
                                int entryIndex = 0;
                                if (rule.has("domain")) {
                                    JSONArray domains = rule.getJSONArray("domain");
                                    if (domains.length() >= 1) {
                                        while (entryIndex < domains.length()) {
                                            String domain = domains.getString(entryIndex);
                                            // With ads disabled, the whole rule holding a
                                            // geosite:category-ads entry is dropped, and index is
                                            // stepped back so that after index++ the rule shifted
                                            // into this slot is examined.
                                            if (!enableAd && domain.startsWith("geosite:category-ads")) {
                                                removeArray(rules, index);
                                                index--;
                                                break;
                                            }
                                            String country = getCountry(domain, true);
                                            // A country-coded entry is removed unless it is cn and
                                            // enableSelfCountry is false; e.g. with the flag off,
                                            // geosite:cn stays and geosite:us goes, and with it on
                                            // both go.
                                            if (!StringUtil.isEmpty(country) && (enableSelfCountry || !"cn".equals(country))) {
                                                JSONArray remaining = removeArray(domains, entryIndex);
                                                if (remaining != null) {
                                                    // Stepping back before the increment revisits the
                                                    // same slot: removing b from [a, b, c] at 1 leaves c
                                                    // at 1, which is checked next.
                                                    entryIndex--;
                                                    domains = remaining;
                                                }
                                            }
                                            entryIndex++;
                                        }
                                    }
                                } else if (rule.has("ip")) {
                                    // A rule with both domain and ip keys has only its domain list
                                    // filtered, since this branch sits behind an else.
                                    JSONArray ips = rule.getJSONArray("ip");
                                    if (ips.length() >= 1) {
                                        while (entryIndex < ips.length()) {
                                            String country = getCountry(ips.getString(entryIndex), false);
                                            if (!StringUtil.isEmpty(country) && (enableSelfCountry || !"cn".equals(country))) {
                                                JSONArray remaining = removeArray(ips, entryIndex);
                                                if (remaining != null) {
                                                    entryIndex--;
                                                    ips = remaining;
                                                }
                                            }
                                            entryIndex++;
                                        }
                                    }
                                }
                            }
                            index++;
                        }
                    }
                }
            }
            // Legacy singular inbound: its port is replaced by the matching local port, or the
            // whole inbound is removed when that port is below 1; other protocols keep their port.
            if (this.result.has("inbound")) {
                JSONObject inbound = this.result.getJSONObject("inbound");
                if (inbound.has("protocol")) {
                    String protocol = inbound.getString("protocol");
                    boolean removed = false;
                    if ("socks".equalsIgnoreCase(protocol)) {
                        if (socksPort < 1) {
                            this.result.remove("inbound");
                            removed = true;
                        } else {
                            inbound.put("port", socksPort);
                        }
                    } else if ("http".equalsIgnoreCase(protocol)) {
                        if (httpPort < 1) {
                            this.result.remove("inbound");
                            removed = true;
                        } else {
                            inbound.put("port", httpPort);
                        }
                    }
                    // Sniffing is stripped only from an inbound that was kept.
                    if (!removed && !enableSniffing && inbound.has("sniffing")) {
                        inbound.remove("sniffing");
                    }
                }
            }
            boolean hasInbound = this.result.has("inbounds");
            boolean hasDetour = this.result.has("inboundDetour");
            // When both inbounds and inboundDetour exist, only inbounds is processed here.
            if (hasInbound || hasDetour) {
                if (hasInbound) {
                    key = "inbounds";
                } else {
                    key = "inboundDetour";
                }
                inbounds = this.result.getJSONArray(key);
                if (inbounds.length() > 0) {
                    int inboundIndex = 0;
                    while (inboundIndex < inbounds.length()) {
                        JSONObject inbound = inbounds.getJSONObject(inboundIndex);
                        if (inbound != null && inbound.has("protocol")) {
                            String protocol = inbound.getString("protocol");
                            // Each socks or http entry takes its port from socksPort or httpPort,
                            // and is removed from the array when that port is below 1.
                            if ("socks".equalsIgnoreCase(protocol)) {
                                if (socksPort < 1) {
                                    inbounds = removeArray(inbounds, inboundIndex);
                                    if (inbounds != null) {
                                        // the next element now sits at this index
                                        continue;
                                    }
                                    inboundIndex--;
                                    inbound.put("port", socksPort);
                                } else {
                                    inbound.put("port", socksPort);
                                }
                            } else if ("http".equalsIgnoreCase(protocol)) {
                                if (httpPort < 1) {
                                    inbounds = removeArray(inbounds, inboundIndex);
                                    if (inbounds != null) {
                                        // the next element now sits at this index
                                        continue;
                                    }
                                    inboundIndex--;
                                } else {
                                    inbound.put("port", httpPort);
                                }
                            }
                            // With sniffing disabled, it is stripped from each remaining inbound
                            // that has a protocol.
                            if (!enableSniffing && inbound.has("sniffing")) {
                                inbound.remove("sniffing");
                            }
                        }
                        inboundIndex++;
                    }
                }
            }
            // sendThrough is written only when non-empty, so an empty value never clears an
            // address already in the config; mux is removed when disabled.
            if (this.result.has("outbound")) {
                JSONObject outbound = this.result.getJSONObject("outbound");
                if (StringUtil.notEmpty(sendThrough)) {
                    outbound.put("sendThrough", sendThrough);
                }
                if (!enableMux && outbound.has("mux")) {
                    outbound.remove("mux");
                }
            }
            boolean hasOutbound = this.result.has("outbounds");
            boolean hasDetourOut = this.result.has("outboundDetour");
            // The same sendThrough and mux rules are applied to every element of outbounds, or of
            // outboundDetour when outbounds is absent.
            if (hasOutbound || hasDetourOut) {
                if (hasOutbound) {
                    key = "outbounds";
                } else {
                    key = "outboundDetour";
                }
                JSONArray outbounds = this.result.getJSONArray(key);
                if (outbounds.length() > 0) {
                    while (outboundIndex < outbounds.length()) {
                        JSONObject outbound = outbounds.getJSONObject(outboundIndex);
                        if (StringUtil.notEmpty(sendThrough)) {
                            outbound.put("sendThrough", sendThrough);
                        }
                        if (!enableMux && outbound.has("mux")) {
                            outbound.remove("mux");
                        }
                        outboundIndex++;
                    }
                }
            }
            // Normalising last lets the edits above apply whichever key layout the input used, and
            // a successful result always has inbounds and outbounds arrays.
            toNewFormat();
            return true;
        } catch (Exception e) {
            // Dropping result on failure keeps a half-edited tree from being returned by
            // getResult.
            this.result = null;
            LogUtil.e(e);
            return false;
        }
    }

    public JSONObject getResult() {
        return this.result;
    }

    /**
     * Existing plural arrays are extended in place: the singular entry is appended first, then
     * each detour entry in order, and the legacy keys are removed; e.g. inbound plus a two-element
     * inboundDetour becomes a three-element inbounds.
     */
    public final void toNewFormat() throws JSONException {
        JSONArray newInbounds = this.result.has("inbounds") ? this.result.getJSONArray("inbounds") : new JSONArray();
        if (this.result.has("inbound")) {
            newInbounds.put(this.result.getJSONObject("inbound"));
            this.result.remove("inbound");
        }
        if (this.result.has("inboundDetour")) {
            JSONArray oldInbounds = this.result.getJSONArray("inboundDetour");
            for (int i = 0; i < oldInbounds.length(); i++) {
                newInbounds.put(oldInbounds.getJSONObject(i));
            }
            this.result.remove("inboundDetour");
        }
        this.result.put("inbounds", newInbounds);
        JSONArray newOutbounds = this.result.has("outbounds") ? this.result.getJSONArray("outbounds") : new JSONArray();
        if (this.result.has("outbound")) {
            newOutbounds.put(this.result.getJSONObject("outbound"));
            this.result.remove("outbound");
        }
        if (this.result.has("outboundDetour")) {
            JSONArray oldOutbounds = this.result.getJSONArray("outboundDetour");
            for (int i = 0; i < oldOutbounds.length(); i++) {
                newOutbounds.put(oldOutbounds.getJSONObject(i));
            }
            this.result.remove("outboundDetour");
        }
        this.result.put("outbounds", newOutbounds);
    }

    /**
     * Returns null for an index outside 0 to length-1. From KitKat on, the element is removed in
     * place and the same array is returned; on older releases a copy without that element is
     * returned and the argument keeps it. Later elements shift down one slot either way, which is
     * why callers step their index back.
     */
    public final JSONArray removeArray(JSONArray jsonArray, int pos) {
        if (pos < 0 || pos > jsonArray.length() - 1) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            jsonArray.remove(pos);
            return jsonArray;
        }
        JSONArray newJsonArray = new JSONArray();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            if (i != pos) {
                try {
                    newJsonArray.put(jsonArray.get(i));
                } catch (JSONException e) {
                    // A read failure while copying yields null, the same result as an out-of-range
                    // index.
                    LogUtil.e(e);
                    return null;
                }
            }
        }
        return newJsonArray;
    }
}
