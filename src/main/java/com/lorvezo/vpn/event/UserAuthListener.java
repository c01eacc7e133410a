/*
 * Argument-free callback that UserAuthNotifier.setChanged invokes on each listener.
 */
package com.lorvezo.vpn.event;

import java.util.EventListener;

public interface UserAuthListener extends EventListener {
    void onAuthenChanged();
}
