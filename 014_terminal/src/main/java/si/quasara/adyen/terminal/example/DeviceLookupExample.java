/*
 * Runs two network lookups through DeviceLookup: finding the IP address of a device by its MAC
 * address within a subnet prefix, and finding the MAC address of a known IP. The same MAC is
 * looked up in dash-separated and colon-separated form, and the result for each form is printed.
 * Any IOException or NotFoundException is rethrown unchecked, so a failed ipLookup ends main
 * before macLookup runs.
 */
package si.quasara.adyen.terminal.example;

import java.io.IOException;
import java.net.InetAddress;

import si.quasara.adyen.terminal.common.network.DeviceLookup;
import si.quasara.adyen.terminal.common.network.NotFoundException;

public class DeviceLookupExample {

    // same mac on win and unix machines is written differently:
    public static final String WIN_LIKE_MAC = "c4-6e-33-16-a7-fc";
    public static final String UNIX_LIKE_MAC = "c4:6e:33:16:a7:fc";
    /**
     * The subnet is a prefix ending in a dot, passed as the second argument of findByMacAddress.
     */
    public static final String SUBNET = "192.168.1.";
    public static final String EXPECTED_IP = "192.168.1.14";

    public void ipLookup() {
        try {
            DeviceLookup deviceLookup = new DeviceLookup();
            // Both lookups reuse one DeviceLookup instance and print only the host address of the
            // returned InetAddress.
            System.out.println("Win like mac lookup result: " + deviceLookup.findByMacAddress(WIN_LIKE_MAC, SUBNET).getHostAddress());
            System.out.println("UNIX like mac lookup result: " + deviceLookup.findByMacAddress(UNIX_LIKE_MAC, SUBNET).getHostAddress());
        } catch (IOException | NotFoundException e) {
            // lots of things can fail in the lookup code
            throw new RuntimeException(e);
        }
    }

    public void macLookup() {
        try {
            DeviceLookup deviceLookup = new DeviceLookup();
            // The IP string is turned into an InetAddress first, so a malformed value fails here
            // with an IOException subtype before the lookup starts.
            System.out.println("MAC found: " + deviceLookup.findMacByIp(InetAddress.getByName(EXPECTED_IP)));

        } catch (IOException | NotFoundException e) {
            // lots of things can fail in the lookup code
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        DeviceLookupExample deviceLookupExample = new DeviceLookupExample();
        deviceLookupExample.ipLookup();
        deviceLookupExample.macLookup();
    }
}
