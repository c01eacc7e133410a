package com.lorvezo.vpn.parser;

import android.os.Build;

import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2RayParser {
    public JSONObject result;

    public boolean parse(String configText, int httpPort, int socksPort, boolean enableSelfCountry, boolean enableAd, boolean enableStats, boolean enableSniffing, boolean enableMux) {
        return this.parse(configText, httpPort, socksPort, enableSelfCountry, enableAd, enableStats, enableSniffing, enableMux, null);
    }

    public final String getCountry(String rule, boolean isDomain) {
        if (rule == null) {
            return null;
        }
        String str = isDomain ? "geosite:" : "geoip:";
        if (!rule.startsWith(str)) {
            return null;
        }
        String country = rule.substring(str.length());
        if (country.length() != 2) {
            return null;
        }
        return country.toLowerCase();
    }

    public boolean parse(String configText, int httpPort, int socksPort, boolean enableSelfCountry, boolean enableAd, boolean enableStats, boolean enableSniffing, boolean enableMux, String sendThrough) {
        JSONArray inbounds;
        String key;
        if (StringUtil.isEmpty(configText)) {
            return false;
        }
        try {
            this.result = new JSONObject(configText);
            if (enableStats && !this.result.has("stats")) {
                this.result.put("stats", new JSONObject());
            }
            if (!enableStats && this.result.has("stats")) {
                this.result.remove("stats");
            }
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
            int i = 0;
            if (this.result.has("routing")) {
                JSONObject routing = this.result.getJSONObject("routing");
                if (routing.has("domainStrategy")) {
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
                        while (index < rules.length()) {
                            JSONObject rule = rules.getJSONObject(index);
                            if (rule != null) {
                                int index2 = 0;
                                if (rule.has("domain")) {
                                    JSONArray arr = rule.getJSONArray("domain");
                                    if (arr.length() >= 1) {
                                        while (index2 < arr.length()) {
                                            String domain = arr.getString(index2);
                                            if (!enableAd && domain.startsWith("geosite:category-ads")) {
                                                removeArray(rules, index);
                                                index--;
                                                break;
                                            }
                                            String ds = getCountry(domain, true);
                                            if (!StringUtil.isEmpty(ds) && (enableSelfCountry || !"cn".equals(ds))) {
                                                JSONArray arr3 = removeArray(arr, index2);
                                                if (arr3 != null) {
                                                    index2--;
                                                    arr = arr3;
                                                }
                                            }
                                            index2++;
                                        }
                                    }
                                } else if (rule.has("ip")) {
                                    JSONArray ip = rule.getJSONArray("ip");
                                    if (ip.length() >= 1) {
                                        while (index2 < ip.length()) {
                                            String ips = getCountry(ip.getString(index2), false);
                                            if (!StringUtil.isEmpty(ips) && (enableSelfCountry || !"cn".equals(ips))) {
                                                JSONArray ip3 = removeArray(ip, index2);
                                                if (ip3 != null) {
                                                    index2--;
                                                    ip = ip3;
                                                }
                                            }
                                            index2++;
                                        }
                                    }
                                }
                            }
                            index++;
                        }
                    }
                }
            }
            if (this.result.has("inbound")) {
                JSONObject obj = this.result.getJSONObject("inbound");
                if (obj.has("protocol")) {
                    String protocol = obj.getString("protocol");
                    boolean remove = false;
                    if ("socks".equalsIgnoreCase(protocol)) {
                        if (socksPort < 1) {
                            this.result.remove("inbound");
                            remove = true;
                        } else {
                            obj.put("port", socksPort);
                        }
                    } else if ("http".equalsIgnoreCase(protocol)) {
                        if (httpPort < 1) {
                            this.result.remove("inbound");
                            remove = true;
                        } else {
                            obj.put("port", httpPort);
                        }
                    }
                    if (!remove && !enableSniffing && obj.has("sniffing")) {
                        obj.remove("sniffing");
                    }
                }
            }
            boolean hasInbound = this.result.has("inbounds");
            boolean hasDetour = this.result.has("inboundDetour");
            if (hasInbound || hasDetour) {
                if (hasInbound) {
                    key = "inbounds";
                } else {
                    key = "inboundDetour";
                }
                inbounds = this.result.getJSONArray(key);
                if (inbounds.length() > 0) {
                    int i0 = 0;
                    while (i0 < inbounds.length()) {
                        JSONObject obj2 = inbounds.getJSONObject(i0);
                        if (obj2 != null && obj2.has("protocol")) {
                            String protocol2 = obj2.getString("protocol");
                            if ("socks".equalsIgnoreCase(protocol2)) {
                                if (socksPort < 1) {
                                    inbounds = removeArray(inbounds, i0);
                                    if (inbounds != null) {
                                        // the next element now sits at this index
                                        continue;
                                    }
                                    i0--;
                                    obj2.put("port", socksPort);
                                } else {
                                    obj2.put("port", socksPort);
                                    obj2.put("port", socksPort);
                                }
                            } else if ("http".equalsIgnoreCase(protocol2)) {
                                if (httpPort < 1) {
                                    inbounds = removeArray(inbounds, i0);
                                    if (inbounds != null) {
                                        // the next element now sits at this index
                                        continue;
                                    }
                                    i0--;
                                } else {
                                    obj2.put("port", httpPort);
                                }
                            }
                            if (!enableSniffing && obj2.has("sniffing")) {
                                obj2.remove("sniffing");
                            }
                        }
                        i0++;
                    }
                }
            }
            if (this.result.has("outbound")) {
                JSONObject obj3 = this.result.getJSONObject("outbound");
                if (StringUtil.notEmpty(sendThrough)) {
                    obj3.put("sendThrough", sendThrough);
                }
                if (!enableMux && obj3.has("mux")) {
                    obj3.remove("mux");
                }
            }
            boolean hasOutbound = this.result.has("outbounds");
            boolean hasDetourOut = this.result.has("outboundDetour");
            if (hasOutbound || hasDetourOut) {
                if (hasOutbound) {
                    key = "outbounds";
                } else {
                    key = "outboundDetour";
                }
                JSONArray ob = this.result.getJSONArray(key);
                if (ob.length() > 0) {
                    while (i < ob.length()) {
                        JSONObject o = ob.getJSONObject(i);
                        if (StringUtil.notEmpty(sendThrough)) {
                            o.put("sendThrough", sendThrough);
                        }
                        if (!enableMux && o.has("mux")) {
                            o.remove("mux");
                        }
                        i++;
                    }
                }
            }
            toNewFormat();
            return true;
        } catch (Exception e) {
            this.result = null;
            LogUtil.e(e);
            return false;
        }
    }

    public JSONObject getResult() {
        return this.result;
    }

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
            for (int i2 = 0; i2 < oldOutbounds.length(); i2++) {
                newOutbounds.put(oldOutbounds.getJSONObject(i2));
            }
            this.result.remove("outboundDetour");
        }
        this.result.put("outbounds", newOutbounds);
    }

    public final JSONArray removeArray(JSONArray jsonArray, int pos) {
        if (pos < 0 || pos > jsonArray.length() - 1) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 19) {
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
                    LogUtil.e(e);
                    return null;
                }
            }
        }
        return newJsonArray;
    }
}
