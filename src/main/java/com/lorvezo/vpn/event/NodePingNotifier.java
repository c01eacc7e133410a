/*
 * Lazily created shared notifier that hands a pinged node to each registered NodePingListener,
 * calling them one after another on the caller's thread; getInstance is synchronized.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.aidl.NodeBase;

public class NodePingNotifier extends AbstractNotifier<NodePingListener> {

    public static NodePingNotifier instance;

    public void notify(NodeBase node) {
        for (NodePingListener listener : listeners) {
            listener.onNodePinged(node);
        }
    }

    public synchronized static NodePingNotifier getInstance() {
        if (instance == null) {
            instance = new NodePingNotifier();
        }
        return instance;
    }
}
