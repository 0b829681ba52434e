// Stand-in for the platform's network helpers: this node's address, from "local.ip" or loopback.
package kd.bos.util;

public final class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getLocalIpAddress() {
        return System.getProperty("local.ip", "127.0.0.1");
    }
}
