/*
 * Translates between the TIM API AdjustmentResult enum and its integer protocol code in both
 * directions, using two static lookup tables that are filled once when the class loads. Codes 0, 1
 * and 2 stand for OK, FAIL_REQUEST_TO_LATE and FAIL_AMOUNT_TO_HIGH.
 */
package com.velneria.timapi.protocol.constants.sixml;

import java.util.HashMap;
import java.util.Map;

public final class AdjustmentResult {

    private AdjustmentResult() {
    }

    public static int convert(final com.velneria.timapi.constants.AdjustmentResult adjustmentResult) {
        // If the value has no entry, get returns null, and unboxing that null to int throws
        // NullPointerException.
        return timApi2Protocol.get(adjustmentResult);
    }

    public static com.velneria.timapi.constants.AdjustmentResult convert(final int adjResult) {
        // A code with no entry, such as 3, returns null instead of throwing.
        return protocol2TimApi.get(adjResult);
    }

    /**
     * Returns null for a null argument or for any code not in the table.
     */
    public static com.velneria.timapi.constants.AdjustmentResult convertIfValid(final Integer adjResult) {
        if(!protocol2TimApi.containsKey(adjResult)) {
            return null;
        }

        return protocol2TimApi.get(adjResult);
    }

    private static final Map<com.velneria.timapi.constants.AdjustmentResult, Integer> timApi2Protocol;
    private static final Map<Integer, com.velneria.timapi.constants.AdjustmentResult> protocol2TimApi;
    static {
        timApi2Protocol = new HashMap<>();
        timApi2Protocol.put(com.velneria.timapi.constants.AdjustmentResult.OK, 0);
        timApi2Protocol.put(com.velneria.timapi.constants.AdjustmentResult.FAIL_REQUEST_TO_LATE, 1);
        timApi2Protocol.put(com.velneria.timapi.constants.AdjustmentResult.FAIL_AMOUNT_TO_HIGH, 2);

        protocol2TimApi = new HashMap<>();
        protocol2TimApi.put(0, com.velneria.timapi.constants.AdjustmentResult.OK);
        protocol2TimApi.put(1, com.velneria.timapi.constants.AdjustmentResult.FAIL_REQUEST_TO_LATE);
        protocol2TimApi.put(2, com.velneria.timapi.constants.AdjustmentResult.FAIL_AMOUNT_TO_HIGH);
    }

}
