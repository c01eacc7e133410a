/*
 * Callback told that a node has been pinged, receiving that node.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.aidl.NodeBase;

import java.util.EventListener;

public interface NodePingListener extends EventListener {
    void onNodePinged(NodeBase node);
}
