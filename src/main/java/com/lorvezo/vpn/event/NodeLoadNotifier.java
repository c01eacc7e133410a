/*
 * Lazily created shared notifier that passes node load results to each registered NodeLoadListener
 * on the caller's thread. It takes either the three parts or a whole ServiceListResp to unpack,
 * and getInstance is synchronized so concurrent first calls share one instance.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.util.List;

public class NodeLoadNotifier extends AbstractNotifier<NodeLoadListener> {

    public static NodeLoadNotifier instance;

    public void notify(ServiceListResp.Server privateServer,
                       ServiceListResp.Server trafficServer,
                       List<ServiceListResp.Server> publicServers) {
        for (NodeLoadListener listener : listeners) {
            listener.onNodeLoaded(privateServer, trafficServer, publicServers);
        }
    }

    /**
     * Reads the response's privateServer, trafficServer and publicServer fields and delegates to
     * the three-argument notify; a null response throws before any listener is called.
     */
    public void notify(ServiceListResp serviceListResp) {
        notify(serviceListResp.privateServer, serviceListResp.trafficServer, serviceListResp.publicServer);
    }

    public synchronized static NodeLoadNotifier getInstance() {
        if (instance == null) {
            instance = new NodeLoadNotifier();
        }
        return instance;
    }
}
