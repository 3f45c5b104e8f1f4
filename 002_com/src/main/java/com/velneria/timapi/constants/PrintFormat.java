package com.velneria.timapi.constants;

/**
 * Definition of the formats receipts are delivered in
 * 
 */
public enum PrintFormat {
    
    /**
     * The terminal prints the receipt itself
     */
    ON_DEVICE,
    
    /**
     * The receipt is delivered as fields, for the cash register to print
     */
    FIELDS_ONLY
}
