/*
 * Maps the ProtocolLevel constant SIXML_2_2 to the protocol integer 3 and back through two
 * mirrored static maps, so any new level needs an entry in both.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class ProtocolLevel {

    private ProtocolLevel() {
    }

    /**
     * The map holds Integer, so a null or unmapped level makes get return null, and unboxing that
     * to int throws NullPointerException.
     */
    public static int convert(final com.velneria.timapi.constants.ProtocolLevel protocolLevel) {
        return TIM_API_2_PROTOCOL.get(protocolLevel);
    }

    /**
     * Any value other than 3 returns null.
     */
    public static com.velneria.timapi.constants.ProtocolLevel convert(final int protocolLevelValue) {
        return PROTOCOL_2_TIM_API.get(protocolLevelValue);
    }

    public static com.velneria.timapi.constants.ProtocolLevel convertIfValid(final int protocolLevelValue) {
        if (!PROTOCOL_2_TIM_API.containsKey(protocolLevelValue)) return null;
        return PROTOCOL_2_TIM_API.get(protocolLevelValue);
    }

    private static final Map<com.velneria.timapi.constants.ProtocolLevel, Integer> TIM_API_2_PROTOCOL = new HashMap<>();
    static {
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.ProtocolLevel.SIXML_2_2, 3);
    }

    private static final Map<Integer, com.velneria.timapi.constants.ProtocolLevel> PROTOCOL_2_TIM_API = new HashMap<>();
    static {
        PROTOCOL_2_TIM_API.put(3, com.velneria.timapi.constants.ProtocolLevel.SIXML_2_2);
    }

}
