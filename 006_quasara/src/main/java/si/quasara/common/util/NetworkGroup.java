package si.quasara.common.util;

/**
 * Kind of network an address belongs to, as NetworkGroupResolver tells it from the address.
 */
public enum NetworkGroup {
    LAN,
    SVPN,
    WAN
}
