/*
 * Lists this machine's network addresses and classifies them. getAllInetAddresses gathers the
 * addresses of every interface that is up and not loopback. The IPv4 helpers filter that set and
 * either test it against a text prefix or render one labelled line per address.
 */
package si.quasara.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class NetworkUtils {

    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Failure to resolve the local host is raised as an Error, not an Exception, so catch
            // (Exception) blocks do not catch it.
            throw new Error("Cannot obtain local ip!");
        }
    }

    public static Set<InetAddress> getAllInetAddresses() {
        Set<InetAddress> set = new HashSet<InetAddress>();
        try {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
            while (list.hasMoreElements()) {
                NetworkInterface networkInterface = list.nextElement();
                // Loopback and down interfaces are skipped, so a machine with no active network
                // yields an empty set.
                if (networkInterface != null && !networkInterface.isLoopback() && networkInterface.isUp()) {
                    for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                        if (address != null) {
                            set.add(address.getAddress());
                        }
                    }
                }
            }
            return set;
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    public static Set<Inet4Address> getAllInet4Addresses() {
        Set<Inet4Address> set = new HashSet<Inet4Address>();
        for (InetAddress inetAddress : getAllInetAddresses()) {
            if (inetAddress instanceof Inet4Address) {
                set.add((Inet4Address) inetAddress);
            }
        }
        return set;
    }

    /**
     * True when one of this machine's IPv4 addresses starts with the given text, such as "10.1.".
     */
    public static boolean isOnNetwork(String addressPrefix) {
        for (Inet4Address address : getAllInet4Addresses()) {
            if (address.getHostAddress().startsWith(addressPrefix)) {
                return true;
            }
        }
        return false;
    }

    public static String getFormattedInet4Addresses() {
        Set<Inet4Address> addresses = getAllInet4Addresses();
        StringBuilder sb = new StringBuilder();
        for (Inet4Address address : addresses) {
            String hostAddress = address.getHostAddress();
            if (hostAddress.startsWith("10.199.") || hostAddress.startsWith("10.198.")) {
                sb.append("Servis VPN IP: ").append(hostAddress).append("\n");
            } else if (hostAddress.startsWith("10.") || hostAddress.startsWith("192.168.") || hostAddress.startsWith("172.16.")) {
                sb.append("LAN IP: ").append(hostAddress).append("\n");
            } else {
                sb.append("WAN IP: ").append(hostAddress).append("\n");
            }
        }
        return sb.toString();
    }
}
