/*
 * Fetches the server list on the shared thread pool, flattens every public server's nodes into one
 * list and times each node in parallel, queuing the reachable overseas ones lowest delay first.
 * load swaps in the new list, hands the reply to NodeLoadNotifier and then pings; poll hands out
 * the fastest node and starts a fresh round once the queue drains. load and ping lock the same
 * singleton, so two rounds never start at once.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings.Variable;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.event.NodeLoadNotifier;
import com.lorvezo.vpn.event.NodePingNotifier;
import com.lorvezo.vpn.rmi.ServerList;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NodeService {

    public static NodeService instance;

    public ServiceListResp serviceList;

    public List<NodeBase> pubNodes = new ArrayList<>();

    /**
     * Lowest delay at the head; 5 is only the starting capacity, and the queue grows as needed.
     */
    public PriorityBlockingQueue<NodeBase> pingQueue = new PriorityBlockingQueue<>(5,
            (NodeBase o1, NodeBase o2) -> Long.compare(o1.delay, o2.delay));

    public synchronized static NodeService getInstance() {
        if (instance == null)
            instance = new NodeService();

        return instance;
    }

    public void asyncLoad(boolean force) {
        if (!force && serviceList != null) return;
        Variable.threadPool.submit(this::load);
    }

    public void refresh() {
        if (serviceList == null) {
            asyncLoad(true);
        } else {
            Variable.threadPool.submit(this::ping);
        }
    }

    public synchronized boolean load() {
        ServerList serverList = new ServerList();
        if (!serverList.doSubmit()) return false;
        ServiceListResp resp = serverList.getResult();
        // On failure the old list, reply and queue stay as they were.
        if (resp == null || resp.result != 0) return false;

        List<NodeBase> nodes = new ArrayList<>();
        for (ServiceListResp.Server server : resp.publicServer) {
            nodes.addAll(server.node);
        }
        serviceList = resp;
        pubNodes = nodes;
        NodeLoadNotifier.getInstance().notify(resp);
        ping();
        return true;
    }

    public synchronized void ping() {
        List<NodeBase> nodes = pubNodes;
        pingQueue.clear();
        // Every task counts down, probed or not, so the wait ends as soon as all finish.
        CountDownLatch latch = new CountDownLatch(nodes.size());
        for (NodeBase node : nodes) {
            Variable.threadPool.submit(() -> {
                if (node instanceof ServiceListResp.PublicNode) {
                    ServiceListResp.PublicNode pn = (ServiceListResp.PublicNode) node;
                    long delay = NetworkUtil.pingPort(pn.getPingHost(), pn.getPingPort(), 3000);
                    // A negative result is stored as -1 and a measured 0 as 1, so a probed node's
                    // delay is -1 only when unreachable.
                    node.delay = delay < 0 ? -1 : Math.max(delay, 1);
                    if (delay >= 0 && node.type == ServiceListResp.ServerType.overseas) {
                        pingQueue.add(node);
                    }
                    NodePingNotifier.getInstance().notify(node);
                }
                latch.countDown();
            });
        }
        try {
            // await's result is ignored: probes still running after 30 seconds may add to the
            // queue after ping has returned.
            latch.await(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public NodeBase peek() {
        return pingQueue.peek();
    }

    public NodeBase poll() {
        NodeBase node = pingQueue.poll();
        // Taking the last node schedules a new round; an empty queue returns null and schedules
        // one too.
        if (pingQueue.isEmpty()) {
            Variable.threadPool.submit(this::ping);
        }
        return node;
    }

    public List<NodeBase> getAllPubNodes() {
        return new ArrayList<>(pubNodes);
    }
}
