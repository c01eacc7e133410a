/*
 * Defines the binder interface a client uses to query and control the VPN: read its state, current
 * node and connection time, start a node, stop it, and add or remove VpnCallback listeners. The
 * client calls through Proxy, which writes the interface token and arguments into a Parcel and
 * sends them under a per-method transaction code. The service extends Stub, whose onTransact
 * decodes the same layout and calls the matching method. Five calls wait for a reply that begins
 * with an exception marker, while register and unregister are one-way. A NodeBase travels as a 1/0
 * presence flag followed by its own parcel layout.
 */
package com.lorvezo.vpn.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * VPN服务接口。
 */
public interface VpnService extends android.os.IInterface {

    /**
     * @return 当前VPN状态
     */
    public int getState() throws RemoteException;

    /**
     * @return 当前VPN节点
     */
    public NodeBase getNode() throws RemoteException;

    /**
     * @return 连接开始时间
     */
    public long getConnectedTime() throws RemoteException;

    /**
     * 启动指定节点。
     *
     * @return 启动是否已经生效
     */
    public boolean start(NodeBase node) throws RemoteException;

    /**
     * 关闭服务。
     */
    public void stop() throws RemoteException;

    /**
     * 注册回调接口。
     */
    public void register(VpnCallback obj) throws RemoteException;

    /**
     * 注销回调接口。
     */
    public void unregister(VpnCallback obj) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements VpnService {
        /**
         * The seven codes are FIRST_CALL_TRANSACTION plus 0 to 6, in interface order. Proxy and
         * Stub in both processes must agree on them, so renumbering breaks communication with any
         * peer that numbers them differently.
         */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getNode = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getConnectedTime = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_unregister = (IBinder.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            // Lets asInterface in the same process find this object by descriptor and use it
            // directly.
            this.attachInterface(this, "com.lorvezo.vpn.aidl.VpnService");
        }

        /**
         * 将对象强制转换成VpnService接口，如果对象实现了VpnService接口则直接返回此对象，
         * 如果没有则返回一个VpnService对象的代理。
         */
        public static VpnService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local binder returns the service object itself, so calls become plain method calls
            // without parceling; otherwise each call goes through a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface("com.lorvezo.vpn.aidl.VpnService");
            if (((iin != null) && (iin instanceof VpnService))) {
                return ((VpnService) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.lorvezo.vpn.aidl.VpnService");
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    int _result = this.getState();
                    // Every two-way reply holds the no-exception marker first and then the result,
                    // and the Proxy reads them in that order via readException.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNode: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    NodeBase _result = this.getNode();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // This flag tells a Parcelable it is being written as a return value.
                        // NodeBase.writeToParcel ignores its flags, so the bytes are the same as
                        // for an argument.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getConnectedTime: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    long _result = this.getConnectedTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    NodeBase _arg0;
                    // A flag of 0 means the client passed null, and start then receives null; a
                    // flag of 1 means a NodeBase follows.
                    if ((0 != data.readInt())) {
                        _arg0 = NodeBase.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _result = this.start(_arg0);
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    VpnCallback _arg0;
                    // Only the client's callback binder was sent. asInterface wraps it in a
                    // VpnCallback.Stub.Proxy when it comes from another process, or returns the
                    // callback itself when it is local. A null binder gives a null callback, and
                    // no reply is written since the call is one-way.
                    _arg0 = VpnCallback.Stub.asInterface(data.readStrongBinder());
                    this.register(_arg0);
                    return true;
                }
                case TRANSACTION_unregister: {
                    data.enforceInterface("com.lorvezo.vpn.aidl.VpnService");
                    VpnCallback _arg0;
                    // For a remote client this yields a new Proxy, not the object that register
                    // received, so a registered callback cannot be found by object identity; both
                    // proxies wrap the binder of the same client callback.
                    _arg0 = VpnCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregister(_arg0);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static VpnService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public static class Proxy implements VpnService {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    // Blocks until the service replies. If transact returns false and sDefaultImpl
                    // is set, the call goes there instead and returns before any reply is read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);

                    if (!_status && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getState();
                    }

                    // Throws if the reply carries an exception instead of the no-exception marker;
                    // otherwise the int result follows.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are recycled on every path, including the early return through
                    // sDefaultImpl and an exception from readException.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public NodeBase getNode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                NodeBase _result;
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getNode, _data, _reply, 0);

                    if (!_status && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getNode();
                    }

                    _reply.readException();
                    // Mirrors the Stub: a flag of 0 means the service had no node, and null is
                    // returned.
                    if ((0 != _reply.readInt())) {
                        _result = NodeBase.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getConnectedTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getConnectedTime, _data, _reply, 0);

                    if (!_status && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getConnectedTime();
                    }

                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean start(NodeBase node) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    if (node != null) {
                        _data.writeInt(1);
                        node.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);

                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().start(node);
                    }

                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    // Although stop returns nothing, it is still two-way: it waits for the reply,
                    // and readException surfaces a failure on the service side.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);

                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().stop();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void register(VpnCallback obj) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    // Only the callback's binder is sent. A null callback goes as a null binder,
                    // which the Stub turns back into null.
                    _data.writeStrongBinder((((obj != null)) ? (obj.asBinder()) : (null)));
                    // The call is one-way with no reply parcel, so this method returns before the
                    // service has registered the callback, and no exception from register comes
                    // back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_register, _data, null,
                            FLAG_ONEWAY);

                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().register(obj);
                    }

                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unregister(VpnCallback obj) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lorvezo.vpn.aidl.VpnService");
                    _data.writeStrongBinder((((obj != null)) ? (obj.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregister, _data, null,
                            FLAG_ONEWAY);

                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().unregister(obj);
                    }

                } finally {
                    _data.recycle();
                }
            }

            /**
             * Static fallback shared by all VpnService proxies, consulted only when transact
             * returns false.
             */
            public static VpnService sDefaultImpl;
        }
    }
}
