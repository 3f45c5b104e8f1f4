/*
 * Translates the library's Reason constants, fourteen in all, to protocol strings and back. Each
 * direction has its own static map filled once at class initialisation, and the two hold the same
 * fourteen pairs reversed. Adding, renaming or removing a reason therefore means changing both
 * blocks alike. Both string lookups give null for a string without an entry.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class Reason {

    private Reason() {
    }

    /**
     * Gives null for a null reason or for one left out of the map below, so an unmapped constant
     * is not reported as an error here.
     */
    public static String convert(final com.velneria.timapi.constants.Reason reason) {
        return TIM_API_2_PROTOCOL.get(reason);
    }

    /**
     * Matching is exact and case-sensitive: "PinNok" yields PIN_NOK, while "PINNOK", "Pin Nok" or
     * a value with a trailing space yields null.
     */
    public static com.velneria.timapi.constants.Reason convert(final String reasonValue) {
        return PROTOCOL_2_TIM_API.get(reasonValue);
    }

    public static com.velneria.timapi.constants.Reason convertIfValid(final String reasonValue) {
        if (!PROTOCOL_2_TIM_API.containsKey(reasonValue)) return null;
        return PROTOCOL_2_TIM_API.get(reasonValue);
    }

    /**
     * Each protocol string uses the same mixed-case form as its reverse entry below; for example,
     * CODE_OK becomes "CodeOk" and OTHER_KEY becomes "OtherKey".
     */
    private static final Map<com.velneria.timapi.constants.Reason, String> TIM_API_2_PROTOCOL = new HashMap<>();
    static {
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.OK, "Ok");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.CORR, "Corr");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.STOP, "Stop");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.CARD_READER, "CardReader");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.AUTO_CONFIRM, "AutoConfirm");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.TIMEOUT, "Timeout");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.CODE_OK, "CodeOk");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.CODE_NOK, "CodeNok");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.PIN_OK, "PinOk");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.PIN_NOK, "PinNok");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.F1, "F1");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.F2, "F2");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.F3, "F3");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.Reason.OTHER_KEY, "OtherKey");
    }

    /**
     * Must hold exactly the reverse of the map above; a string listed here but missing there would
     * decode but never encode.
     */
    private static final Map<String, com.velneria.timapi.constants.Reason> PROTOCOL_2_TIM_API = new HashMap<>();
    static {
        PROTOCOL_2_TIM_API.put("Ok", com.velneria.timapi.constants.Reason.OK);
        PROTOCOL_2_TIM_API.put("Corr", com.velneria.timapi.constants.Reason.CORR);
        PROTOCOL_2_TIM_API.put("Stop", com.velneria.timapi.constants.Reason.STOP);
        PROTOCOL_2_TIM_API.put("CardReader", com.velneria.timapi.constants.Reason.CARD_READER);
        PROTOCOL_2_TIM_API.put("AutoConfirm", com.velneria.timapi.constants.Reason.AUTO_CONFIRM);
        PROTOCOL_2_TIM_API.put("Timeout", com.velneria.timapi.constants.Reason.TIMEOUT);
        PROTOCOL_2_TIM_API.put("CodeOk", com.velneria.timapi.constants.Reason.CODE_OK);
        PROTOCOL_2_TIM_API.put("CodeNok", com.velneria.timapi.constants.Reason.CODE_NOK);
        PROTOCOL_2_TIM_API.put("PinOk", com.velneria.timapi.constants.Reason.PIN_OK);
        PROTOCOL_2_TIM_API.put("PinNok", com.velneria.timapi.constants.Reason.PIN_NOK);
        PROTOCOL_2_TIM_API.put("F1", com.velneria.timapi.constants.Reason.F1);
        PROTOCOL_2_TIM_API.put("F2", com.velneria.timapi.constants.Reason.F2);
        PROTOCOL_2_TIM_API.put("F3", com.velneria.timapi.constants.Reason.F3);
        PROTOCOL_2_TIM_API.put("OtherKey", com.velneria.timapi.constants.Reason.OTHER_KEY);
    }

}
