/*
 * Package catalogue reply: a result code plus lists of kinds, items, hosts and payment channels.
 * Each list starts empty, so callers can add to it or iterate it without null checks.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PackageKind;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.PrivateHost;

import java.util.ArrayList;
import java.util.List;

public class PackageResp {
    public long result;
    public List<PackageKind> kinds = new ArrayList<>();
    public List<PackageItem> items = new ArrayList<>();
    public List<PrivateHost> hosts = new ArrayList<>();
    public List<PayChannel> channels = new ArrayList<>();
}
