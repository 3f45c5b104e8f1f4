package com.velneria.timapi.constants;

/**
 * Definition of the possible results of adjusting a transaction amount
 * 
 */
public enum AdjustmentResult {
    
    /**
     * Amount adjusted
     */
    OK,
    
    /**
     * The adjustment came too late
     */
    FAIL_REQUEST_TO_LATE,
    
    /**
     * The adjusted amount is too high
     */
    FAIL_AMOUNT_TO_HIGH
}
