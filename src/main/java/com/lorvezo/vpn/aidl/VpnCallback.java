/*
 * Defines the binder interface through which the VPN side pushes state changes and traffic counts
 * to a registered listener. A sender holds a Proxy, which packs each call into a Parcel with the
 * interface token and a transaction code and sends it one-way. The receiver extends Stub, whose
 * onTransact checks the token, unpacks the arguments in the same order and calls its own
 * statusChanged or trafficUpdated. asInterface chooses between the local object and a new Proxy.
 * The static sDefaultImpl, when set, takes the call if transact reports failure.
 */
package com.lorvezo.vpn.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface VpnCallback extends android.os.IInterface {

    /**
     * 状态机状态变更通知。
     */
    public void statusChanged(int status, int errCode, NodeBase node) throws RemoteException;

    /**
     * VPN流量更新通知。
     *
     * @param up 上传流量
     */
    public void trafficUpdated(long up, long down) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements VpnCallback {

        public Stub() {
            // Registers this object under the descriptor, so that queryLocalInterface on it within
            // the same process returns the object itself instead of a proxy.
            this.attachInterface(this, "com.lorvezo.vpn.aidl.VpnCallback");
        }

        /**
         * 将对象强制转换成VpnCallback接口，如果对象实现了VpnCallback接口则直接返回此对象，
         * 如果没有则返回一个VpnCallback对象的代理。
         */
        public static VpnCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process and was attached under
            // the same descriptor. Any other non-null binder is wrapped in a new Proxy.
            android.os.IInterface iin = obj.queryLocalInterface("com.lorvezo.vpn.aidl.VpnCallback");
            if (((iin != null) && (iin instanceof VpnCallback))) {
                return ((VpnCallback) iin);
            }
            return new Proxy(obj);
        }

        /**
         * @return 此对象对应的IBinder对象。
         */
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * @param code 调用号
         * @param data 数据
         * @param reply 返回值
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query. Every other case first calls
                // enforceInterface, which throws if the token does not match the one the Proxy
                // wrote.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.lorvezo.vpn.aidl.VpnCallback");
                    return true;
                }
                case TRANSACTION_statusChanged: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnCallback");
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    NodeBase _arg2;
                    // A leading int of 1 or 0 says whether a NodeBase follows, mirroring the
                    // Proxy. With 0, nothing more is read and node is null.
                    if ((0 != data.readInt())) {
                        _arg2 = NodeBase.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    // No reply is written for either call, because both are sent with FLAG_ONEWAY
                    // and the sender does not wait for a result.
                    this.statusChanged(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_trafficUpdated: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnCallback");
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    this.trafficUpdated(_arg0, _arg1);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * These codes must match on both sides: statusChanged is FIRST_CALL_TRANSACTION and
         * trafficUpdated is the next one.
         */
        static final int TRANSACTION_statusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_trafficUpdated = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public static VpnCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public static class Proxy implements VpnCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void statusChanged(int status, int errCode, NodeBase node) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnCallback");
                    _data.writeInt(status);
                    _data.writeInt(errCode);
                    if (node != null) {
                        _data.writeInt(1);
                        node.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The call is one-way, so transact returns without waiting for the listener,
                    // and an exception thrown in the receiver's statusChanged does not reach this
                    // caller. A false result hands the call to sDefaultImpl if one is set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_statusChanged, _data, null,
                            FLAG_ONEWAY);

                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().statusChanged(status, errCode, node);
                    }

                } finally {
                    // The parcel is returned to the pool even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void trafficUpdated(long up, long down) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnCallback");
                    _data.writeLong(up);
                    _data.writeLong(down);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_trafficUpdated, _data, null,
                            FLAG_ONEWAY);

                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().trafficUpdated(up, down);
                    }

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Fallback used by both proxy methods when transact returns false; being static, it is
             * shared by every Proxy instance.
             */
            public static VpnCallback sDefaultImpl;
        }
    }
}
