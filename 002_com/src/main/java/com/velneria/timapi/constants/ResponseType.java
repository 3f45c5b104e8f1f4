package com.velneria.timapi.constants;

/**
 * Definition of the possible message types coming from a driver.
 * 
 */
public enum ResponseType {
    
    /**
     * Request terminated successfully
     */
    POSITIVE,
    
    /**
     * Request terminated with negative result
     */
    NEGATIVE,
    
    /**
     * The EMV card was removed from the card reader during processing
     */
    CARD_REMOVAL,
    
    /**
     * Request took too long without any response from the driver.
     */
    TIMEOUT;
}
