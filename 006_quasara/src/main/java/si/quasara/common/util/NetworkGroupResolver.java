/*
 * Sorts an IP address string into a network group by matching textual prefixes, and falls back to
 * WAN when none match.
 */
package si.quasara.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkGroupResolver {

    private static final HashMap<String,NetworkGroup> PREFIXES = new LinkedHashMap<>();
    static {
        PREFIXES.put("10.200.", NetworkGroup.SVPN);
        PREFIXES.put("10.199.", NetworkGroup.SVPN);
        PREFIXES.put("10.198.", NetworkGroup.SVPN);
        PREFIXES.put("10.197.", NetworkGroup.SVPN);
        PREFIXES.put("10.57.", NetworkGroup.SVPN);
        PREFIXES.put("192.168.", NetworkGroup.LAN);
        PREFIXES.put("172.16.", NetworkGroup.LAN);
        PREFIXES.put("10.", NetworkGroup.LAN);
    }

    /**
     * The first matching prefix wins, and the address is matched as text without being parsed.
     */
    public NetworkGroup resolve(String ip) {
        for (Map.Entry<String, NetworkGroup> entry : PREFIXES.entrySet()) {
            if (ip.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return NetworkGroup.WAN;
    }

}
