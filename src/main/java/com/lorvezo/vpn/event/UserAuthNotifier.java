package com.lorvezo.vpn.event;

public class UserAuthNotifier extends AbstractNotifier<UserAuthListener> {

    public static UserAuthNotifier instance;

    public void setChanged() {
        for (UserAuthListener _listener : listeners) {
            _listener.onAuthenChanged();
        }
    }

    public synchronized static UserAuthNotifier getInstance() {
        if (instance == null) {
            instance = new UserAuthNotifier();
        }
        return instance;
    }
}
