/*
 * Keeps a HashSet of listeners that subclasses iterate to broadcast; adding the same listener
 * twice keeps one entry, and the calling order is unspecified.
 */
package com.lorvezo.vpn.event;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractNotifier<T> {

    public Set<T> listeners;

    public AbstractNotifier() {
        listeners = new HashSet<>();
    }

    public void addListener(T listener) {
        listeners.add(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }
}
