/*
 * Socket-level probes: time a TCP connect to a host and port, test whether a local port can be
 * bound, and ask Android whether an active network is connected.
 */
package com.lorvezo.vpn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.logging.Logger;

public class NetworkUtil {
    public static Logger log = Logger.getLogger(NetworkUtil.class.getName());

    public static long pingPort(String ip, int port, int timeout) {
        long costTime = -1;
        // Timeouts under 100 ms become 100; -1 means bad input or a failed or timed-out connect.
        if (timeout < 100)
            timeout = 100;
        if (StringUtil.isEmpty(ip) || port < 1)
            return costTime;
        try (Socket socket = new Socket()) {
            // Building the address resolves a host name before the clock starts, so DNS time is
            // excluded.
            SocketAddress address = new InetSocketAddress(ip, port);
            long start = System.currentTimeMillis();
            socket.connect(address, timeout);
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            log.warning(e.getMessage());
        }
        return costTime;
    }

    public static boolean isAvailablePort(int port) {
        ServerSocket ss = null;
        try {
            // Binds then closes, so true only means the port was free at that moment; port 0 binds
            // an ephemeral port and reports true.
            ss = new ServerSocket(port);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // No active network, or any exception while asking, gives false.
            return info != null && info.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
