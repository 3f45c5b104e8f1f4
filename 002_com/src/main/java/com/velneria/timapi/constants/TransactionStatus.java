package com.velneria.timapi.constants;

/**
 * Definition of the possible status types during a transaction runs.
 * 
 */
public enum TransactionStatus {
    
    /**
     * Driver is booked
     */
    BUSY,
    
    /**
     * Driver is not booked
     */
    IDLE,
    
    /**
     * Waiting for card
     */
    WAIT_FOR_CARD,
    
    /**
     * Card reading is running
     */
    READING_CARD,
    
    /**
     * Selection of the application is running
     */
    APPLICATION_SELECTION,
    
    /**
     * Driver waits for proceed done (continue)
     */
    WAIT_FOR_PROCEED,
    
    /**
     * DCC selection is running
     */
    DCC_SELECTION,
    
    /**
     * Entering tip is running
     */
    ENTER_TIP,
    
    /**
     * Entering PIN is running
     */
    PIN_ENTRY,
    
    /**
     * Signature capturing is running
     */
    SIGNATURE_CAPTURE,
    
    /**
     * Data processing is running
     */
    PROCESSING,
    
    /**
     * Driver waits for transactions commit
     */
    WAIT_FOR_COMMIT;
}
