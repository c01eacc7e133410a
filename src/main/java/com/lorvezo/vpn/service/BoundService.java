/*
 * Binds to the app's VPN service, watches its binder for death, turns the binder into the
 * VpnService AIDL interface, registers a callback on it and then tells each Listener on the thread
 * pool. attach starts the binding; the system then calls VpnConnection.onServiceConnected, and
 * detach undoes each step. isRegistered keeps register and unregister from running twice.
 */
package com.lorvezo.vpn.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.aidl.VpnCallback;
import com.lorvezo.vpn.aidl.VpnService;

import java.util.HashSet;
import java.util.Set;

public class BoundService implements IBinder.DeathRecipient {

	public Context context;

	public boolean isRegistered;
	public IBinder binder;
	public VpnConnection connection;
	public VpnService vpnService;
	public VpnCallback.Stub callback;

	/**
	 * A set, so adding the same listener twice still gives it one onBound call per connection.
	 */
	public Set<BoundService.Listener> listeners;

	public BoundService(Context context) {
		this.context = context;
		this.listeners = new HashSet<>();
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Needs both a bound service and a callback from attach. When register throws, isRegistered
	 * stays false, so a later call can try again.
	 */
	public void registerCallback() {
		if (vpnService == null)
			return;
		if (callback == null)
			return;

		if (isRegistered)
			return;

		try {
			vpnService.register(callback);
			isRegistered = true;
		} catch (RemoteException e) {
		}
	}

	public void unregisterCallback() {
		if (vpnService == null)
			return;
		if (callback == null)
			return;

		if (!isRegistered)
			return;

		try {
			vpnService.unregister(callback);
		} catch (RemoteException e) {
		}

		// Cleared even when unregister threw, so the next connection can register afresh.
		isRegistered = false;
	}

	public void onServiceConnected() {
		// Listeners are called on a pool thread rather than the thread that delivered the
		// connection.
		Settings.Variable.threadPool.submit(() -> {
			for (Listener listener : listeners) {
				listener.onBound(vpnService);
			}
		});
	}

	public void onServiceDisconnected() {

	}

	public void attach(VpnCallback.Stub callback) {
		this.callback = callback;

		// Binding starts only when no service is held; BIND_AUTO_CREATE makes the system create
		// the service if it is not running.
		if (vpnService == null) {
			Intent intent = new Intent(context, com.lorvezo.vpn.core.VpnService.class);
			intent.setAction("com.lorvezo.vpn.SERVICE");
			connection = new VpnConnection();
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void detach() {
		// Must come before the callback is cleared, because unregisterCallback returns early
		// without a callback.
		unregisterCallback();
		this.callback = null;

		if (connection != null) {
			try {
				// unbindService throws IllegalArgumentException when the connection is not bound,
				// which is ignored here.
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
			}

			connection = null;
		}

		if (binder != null) {
			binder.unlinkToDeath(this, 0);
			binder = null;
		}

		vpnService = null;
	}

	@Override
	public void binderDied() {
	}

	public class VpnConnection implements ServiceConnection {

		private VpnConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Kept so detach can unlink this death recipient later.
			BoundService.this.binder = binder;

			try {
				binder.linkToDeath(BoundService.this, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			vpnService = VpnService.Stub.asInterface(binder);

			// Registers the callback that attach stored before the bind was requested.
			registerCallback();

			BoundService.this.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The connection is kept after a disconnect, so the system can deliver
			// onServiceConnected again when the service comes back.
			unregisterCallback();

			BoundService.this.onServiceDisconnected();

			vpnService = null;
			binder = null;
		}

	}

	public interface Listener {

		public void onBound(VpnService vpnService);

	}

}
