/*
 * Maps the ProtocolType constant SIXML to the protocol integer 1 and back, keeping two static maps
 * whose entries must stay in step.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class ProtocolType {

    private ProtocolType() {
    }

    /**
     * Unboxing the Integer from get throws NullPointerException when the type is null or has no
     * entry.
     */
    public static int convert(final com.velneria.timapi.constants.ProtocolType protocolType) {
        return TIM_API_2_PROTOCOL.get(protocolType);
    }

    public static com.velneria.timapi.constants.ProtocolType convert(final int protocolTypeValue) {
        return PROTOCOL_2_TIM_API.get(protocolTypeValue);
    }

    /**
     * Checks for an entry before the lookup, returning null for every value except 1.
     */
    public static com.velneria.timapi.constants.ProtocolType convertIfValid(final int protocolTypeValue) {
        if (!PROTOCOL_2_TIM_API.containsKey(protocolTypeValue)) return null;
        return PROTOCOL_2_TIM_API.get(protocolTypeValue);
    }

    private static final Map<com.velneria.timapi.constants.ProtocolType, Integer> TIM_API_2_PROTOCOL = new HashMap<>();
    static {
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.ProtocolType.SIXML, 1);
    }

    private static final Map<Integer, com.velneria.timapi.constants.ProtocolType> PROTOCOL_2_TIM_API = new HashMap<>();
    static {
        PROTOCOL_2_TIM_API.put(1, com.velneria.timapi.constants.ProtocolType.SIXML);
    }

}
