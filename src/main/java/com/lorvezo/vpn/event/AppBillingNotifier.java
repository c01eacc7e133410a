/*
 * Lazily created shared notifier that forwards a billing response to each registered
 * AppBillingListener. getInstance is synchronized, so concurrent first calls yield one instance.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.GetBillingResp;

public class AppBillingNotifier extends AbstractNotifier<AppBillingListener> {

    public static AppBillingNotifier instance;

    /**
     * Calls listeners one by one on the caller's thread; a listener that adds or removes listeners
     * during this loop makes the HashSet iterator throw ConcurrentModificationException.
     */
    public void notify(GetBillingResp resp) {
        for (AppBillingListener listener : listeners) {
            listener.onBillingChanged(resp);
        }
    }

    public synchronized static AppBillingNotifier getInstance() {
        if (instance == null) {
            instance = new AppBillingNotifier();
        }
        return instance;
    }
}
