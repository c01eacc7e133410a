/*
 * Callback for a finished node load, handed a private server, a traffic server and a list of
 * public servers.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.util.EventListener;
import java.util.List;

public interface NodeLoadListener extends EventListener {
    void onNodeLoaded(ServiceListResp.Server privateServer,
                      ServiceListResp.Server trafficServer,
                      List<ServiceListResp.Server> publicServers);
}
