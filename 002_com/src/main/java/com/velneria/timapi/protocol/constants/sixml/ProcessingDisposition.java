/*
 * Translates ProcessingDisposition constants to protocol strings and back through two static maps
 * filled at class initialisation. The maps mirror each other, so a new pair must go into both, or
 * a round trip such as ON_EFT to "OnEFT" and back breaks.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class ProcessingDisposition {

    private ProcessingDisposition() {
    }

    public static String convert(final com.velneria.timapi.constants.ProcessingDisposition processingDisposition) {
        return TIM_API_2_PROTOCOL.get(processingDisposition);
    }

    /**
     * Lookup is case-sensitive: "OnECR" yields ON_ECR, but "onecr" or any unknown string yields
     * null.
     */
    public static com.velneria.timapi.constants.ProcessingDisposition convert(final String processingDispositionValue) {
        return PROTOCOL_2_TIM_API.get(processingDispositionValue);
    }

    public static com.velneria.timapi.constants.ProcessingDisposition convertIfValid(final String processingDispositionValue) {
        if (!PROTOCOL_2_TIM_API.containsKey(processingDispositionValue)) return null;
        return PROTOCOL_2_TIM_API.get(processingDispositionValue);
    }

    /**
     * Static initialisers run in textual order, so this map exists before the block below fills
     * it.
     */
    private static final Map<com.velneria.timapi.constants.ProcessingDisposition, String> TIM_API_2_PROTOCOL = new HashMap<>();
    static {
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.ProcessingDisposition.ON_ECR, "OnECR");
        TIM_API_2_PROTOCOL.put(com.velneria.timapi.constants.ProcessingDisposition.ON_EFT, "OnEFT");
    }

    private static final Map<String, com.velneria.timapi.constants.ProcessingDisposition> PROTOCOL_2_TIM_API = new HashMap<>();
    static {
        PROTOCOL_2_TIM_API.put("OnECR", com.velneria.timapi.constants.ProcessingDisposition.ON_ECR);
        PROTOCOL_2_TIM_API.put("OnEFT", com.velneria.timapi.constants.ProcessingDisposition.ON_EFT);
    }

}
