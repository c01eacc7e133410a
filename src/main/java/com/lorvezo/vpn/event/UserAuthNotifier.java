/*
 * Lazily created shared notifier whose setChanged carries no data and only calls onAuthenChanged
 * on each registered UserAuthListener, so listeners must read the new auth state themselves.
 */
package com.lorvezo.vpn.event;

public class UserAuthNotifier extends AbstractNotifier<UserAuthListener> {

    public static UserAuthNotifier instance;

    public void setChanged() {
        for (UserAuthListener listener : listeners) {
            listener.onAuthenChanged();
        }
    }

    public synchronized static UserAuthNotifier getInstance() {
        if (instance == null) {
            instance = new UserAuthNotifier();
        }
        return instance;
    }
}
