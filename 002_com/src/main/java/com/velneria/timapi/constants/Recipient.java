package com.velneria.timapi.constants;

/**
 * Definition of the possible recipients of printed receipts.
 * 
 */
public enum Recipient {
    
    /**
     * Merchant only
     */
    MERCHANT,
    
    /**
     * Cardholder only
     */
    CARDHOLDER,
    
    /**
     * Both, merchant and cardholder
     */
    BOTH;
}
