package com.velneria.timapi.constants;

/**
 * Definition of the possible reasons for terminating an action
 * 
 */
public enum Reason {
    
    /**
     * Operation finished ok
     */
    OK,
    
    /**
     * Connection canceled manually
     */
    CORR,
    
    /**
     * Connection lost or ended
     */
    STOP,
    
    /**
     * Card reader closed
     */
    CARD_READER,
    
    /**
     * Amount confirmation is automatic
     */
    AUTO_CONFIRM,
    
    /**
     * Timeout of operation
     */
    TIMEOUT,
    
    /**
     * Code was valid
     */
    CODE_OK,
    
    /**
     * Code was not valid
     */
    CODE_NOK,
    
    /**
     * PIN was valid
     */
    PIN_OK,
    
    /**
     * PIN was not valid
     */
    PIN_NOK,
    
    /**
     * Function key F1 pressed
     */
    F1,
    
    /**
     * Function key F2 pressed
     */
    F2,
    
    /**
     * Function key F3 pressed
     */
    F3,
    
    /**
     * Any other defined function or cancel key pressed
     */
    OTHER_KEY;
}
