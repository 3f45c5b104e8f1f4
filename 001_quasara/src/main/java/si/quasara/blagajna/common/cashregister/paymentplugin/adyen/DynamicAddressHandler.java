/*
 * Repairs a payment terminal's stored IP when the terminal has moved to another address on the
 * workstation's LAN, finding it by MAC address. fixAddressIfNecessary builds the LAN subnet
 * prefixes from the machine's IPv4 addresses and hands each one to fixAddressOnSubnet until one
 * reports FIXED. That method first checks whether the stored IP still answers with the terminal's
 * MAC, then searches the subnet for the MAC, saves a new IP in a Hibernate transaction and
 * refreshes the global workstation.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.adyen.terminal.common.network.DeviceLookup;
import si.quasara.adyen.terminal.common.network.NotFoundException;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.NetworkGroup;
import si.quasara.common.util.NetworkGroupResolver;
import si.quasara.common.util.NetworkUtils;
import si.quasara.common.util.StringUtils;

public class DynamicAddressHandler {

    private static final Logger LOG = Logger.getLogger(DynamicAddressHandler.class);

    public DynamicAddressHandler() {
    }

    /**
     * Returns the prefix of the first IPv4 address that NetworkGroupResolver classes as LAN, in
     * the order NetworkUtils lists them, or null when none is.
     */
    private String getLanSubnet() {
        NetworkGroupResolver networkGroupResolver = new NetworkGroupResolver();
        for(Inet4Address address : NetworkUtils.getAllInet4Addresses()) {
            String ip = address.getHostAddress();
            if(networkGroupResolver.resolve(ip) == NetworkGroup.LAN) {
                return ipToSubnet(ip);
            }
        }
        return null;
    }

    /**
     * Keeps a prefix for every LAN address; an empty list means no LAN address, and two addresses
     * sharing a prefix give two equal entries.
     */
    private List<String> getLanSubnets() {
        List<String> subnets = new ArrayList<>();
        NetworkGroupResolver networkGroupResolver = new NetworkGroupResolver();
        for (Inet4Address address : NetworkUtils.getAllInet4Addresses()) {
            String ip = address.getHostAddress();
            if (networkGroupResolver.resolve(ip) == NetworkGroup.LAN) {
                subnets.add(ipToSubnet(ip));
            }
        }
        return subnets;
    }

    @NotNull
    private String ipToSubnet(String ip) {
        return ip.substring(0, ip.lastIndexOf('.') + 1);
    }

    public boolean fixAddressIfNecessary(PaymentTerminal terminal) {
        if(terminal == null || StringUtils.isEmptyOrNull(terminal.getMacAddress())) {
            LOG.error("Can not perform IP lookup on terminal = " + terminal + (terminal != null ? " MAC = " + terminal.getMacAddress() : ""));
            return false;
        }
        List<String> lanSubnets = getLanSubnets();
        if(lanSubnets.isEmpty()) {
            LOG.info("Can not determine LAN subnets");
            return false;
        }
        // Sorting then reversing tries prefixes in descending string order, e.g. 192.168.1. before
        // 10.0.0.; the comparison is textual, so 10.0.2. comes before 10.0.10.
        Collections.sort(lanSubnets);
        Collections.reverse(lanSubnets);
        for(String lanSubnet : lanSubnets) {
            // Only FIXED ends the loop with true; FOUND_ON_PRESET_IP and NOT_FOUND move on to the
            // next prefix, and false is returned when none yields FIXED.
            if(fixAddressOnSubnet(terminal, lanSubnet) == Result.FIXED)
                return true;
        }
        return false;
    }

    private Result fixAddressOnSubnet(PaymentTerminal terminal, String lanSubnet) {
        LOG.info("Subnet " + lanSubnet + " found.");
        LOG.info("Looking for IP of terminal " + terminal.getId() + " (MAC: " + terminal.getMacAddress() + ")");
        DeviceLookup deviceLookup = new DeviceLookup();
        try {
            // check if device is on preset IP
            String macByIp = deviceLookup.findMacByIp(InetAddress.getByName(terminal.getIp()));
            if(macByIp.equals(terminal.getMacAddress())) {
                LOG.info("Terminal " + terminal.getTerminalId() + " (MAC: " + terminal.getMacAddress() + ") found on preset IP " + terminal.getIp());
                return Result.FOUND_ON_PRESET_IP;
            }
        } catch (NotFoundException | IOException e) {
            // IP not found, move on
        }
        // IP has changed
        try {
            LOG.info("Terminal " + terminal.getTerminalId() + " (MAC " + terminal.getMacAddress() + ") not found on preset IP " + terminal.getIp() + ". Performing ARP lookup ...");
            // Searches the given prefix for the MAC; failure throws NotFoundException or
            // IOException, which the outer catch turns into NOT_FOUND.
            InetAddress newAddress = deviceLookup.findByMacAddress(terminal.getMacAddress(), lanSubnet);
            String ip = newAddress.getHostAddress();
            if(terminal.getIp().equals(ip))
                return Result.FOUND_ON_PRESET_IP;   // theoretically this shouldn't happen because we already checked it
            LOG.info("Terminal " + terminal.getTerminalId() + " (MAC " + terminal.getMacAddress() + ") has new IP " + ip);
            // assign new address
            Session session = HibernateUtils.createSession();
            try {
                session.beginTransaction();
                // The terminal is loaded into this new session and the IP is set on that copy, so
                // the write happens inside the transaction just begun.
                PaymentTerminal reloadedTerminal = HibernateUtils.loadInSession(session, terminal);
                reloadedTerminal.setIp(ip);
                reloadedTerminal.save(session);
                // save to persist new IP
                session.getTransaction().commit();
                // reset current workstation so that new IP should be used in the future
                Globals.getInstance().refreshWorkstation();
            } finally {
                // Closed in finally so a failing save or commit does not leave the session open;
                // such a runtime exception is not caught below and leaves this method.
                session.close();
            }
        } catch (NotFoundException | IOException ex) {
            LOG.info("Terminal " + terminal.getTerminalId() + " (MAC " + terminal.getMacAddress() + ") not found on subnet " + lanSubnet);
            return Result.NOT_FOUND;
        }
        return Result.FIXED;
    }

    /**
     * Outcome of probing one subnet; fixAddressIfNecessary only tells FIXED apart from the other
     * two.
     */
    private enum Result {
        FIXED,
        FOUND_ON_PRESET_IP,
        NOT_FOUND
    }

}
