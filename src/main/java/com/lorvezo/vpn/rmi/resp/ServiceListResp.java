/*
 * Service list reply: one private server, one traffic server and a list of public servers. Each
 * server is a named, coded group of nodes tagged with a ServerType. PublicNode adds the host and
 * port to ping and a bridgeable flag. PrivateNode adds expire. NameComparator orders nodes by
 * name.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.utils.Tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServiceListResp {
    public int result;
    public int routeVer;
    public String isoCode;
    public Server privateServer;
    public Server trafficServer;
    public List<Server> publicServer = new ArrayList<>();

    public enum ServerType {
        /**
         * Enum.valueOf and name() use these exact spellings, plivate included.
         */
        overseas, domestic, plivate, traffic
    }

    public static class Server {
        public String name;
        public String code;
        public ServerType type;
        /**
         * Starts empty. Because it holds NodeBase, entries may be PublicNode or PrivateNode
         * instances.
         */
        public List<NodeBase> node = new ArrayList<>();
    }

    public static class PublicNode extends NodeBase {
        public String pingHost;
        public int pingPort;
        public boolean bridgeable;

        public String getPingHost() {
            return pingHost;
        }

        public void setPingHost(String pingHost) {
            this.pingHost = pingHost;
        }

        public int getPingPort() {
            return pingPort;
        }

        public void setPingPort(int pingPort) {
            this.pingPort = pingPort;
        }

        public void setBridgeable(boolean bridgeable) {
            this.bridgeable = bridgeable;
        }
    }

    public static class PrivateNode extends NodeBase {
        public long expire;

        public void setExpire(long expire) {
            this.expire = expire;
        }
    }

    public static class NameComparator implements Comparator<NodeBase> {
        @Override
        public int compare(NodeBase o1, NodeBase o2) {
            // Names pass through Tools.toString and then compare in String's natural,
            // case-sensitive order. For example, "Tokyo" sorts before "osaka" because uppercase
            // letters come first.
            return Tools.toString(o1.name).compareTo(Tools.toString(o2.name));
        }
    }
}
