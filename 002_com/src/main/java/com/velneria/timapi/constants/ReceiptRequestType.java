package com.velneria.timapi.constants;

/**
 * Definition of the possible types for requesting printed receipts.
 * 
 */
public enum ReceiptRequestType {
    
    /**
     * Reprint of the most recent receipt
     */
    REPRINT,
    
    /**
     * Listing of selected receipts
     */
    LIST;
}
