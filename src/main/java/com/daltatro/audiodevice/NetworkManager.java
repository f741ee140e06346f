/*
 * Returns the first IPv4 address on the device that is not a loopback address, walking the
 * interfaces and their addresses in the order the system lists them.
 */
package com.daltatro.audiodevice;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkManager {
    /**
     * 本机IPv4地址，无其他网卡地址时为回环地址
     */
    public static String getIPAddress(Context context) {
        // Any exception, such as a failed interface enumeration, is printed and falls through to
        // the loopback fallback, the same result as finding no match.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }
}
