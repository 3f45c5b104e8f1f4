package com.velneria.timapi.constants;

/**
 * Definition of the possible functions for status information.
 * 
 */
public enum StatusFunctions {
    
    /**
     * Feature list of the current driver
     */
    FEATURE_REQUEST,
    
    /**
     * Terminal Status of the selected driver
     */
    TERMINAL_STATUS,
    
    /**
     * System information of the terminal
     */
    SYSTEM_INFORMATION,
    
    /**
     * Application information
     */
    APPLICATION_INFORMATION,
    
    /**
     * Hardware information of the terminal
     */
    HARDWARE_INFORMATION,
    
    /**
     * Keep alive request send to the ECR client 
     */
    KEEP_ALIVE,
    
    /**
     * License has changed
     */
    LICENSE_CHANGED,
    
    /**
     * Information about the entitled payment applications 
     */   
    VAS_INFO, 
    
    /**
     * Internal error
     */
    ERROR,
    
    /**
     * Change language
     */
    CHANGE_LANGUAGE,
    
    /**
     * Get notified if any Key is pressed 
     */
    KEY_PRESS;
}
