/*
 * Reports a network as available when Java's interface list shows any non-loopback interface that
 * is up; whether that interface has a route or internet access is not checked.
 */
package com.dralerio.toplagumalaysia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether a network can be reached: some network interface other than loopback is up.
 */
public final class NetworkState {

    private NetworkState() {}

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interface exists, which ends the loop
            // and gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // No interface could be read: no network
        }
        return false;
    }
}
