package com.velneria.timapi.constants;

/**
 * Contains all available sleep mode status codes 
 * 
 */
public enum SleepModeStatus {
    
    /**
     * The sleep mode is entered
     */
    ENTERING_SLEEP,
    
    /**
     * The device wakes up from sleep mode
     */
    WAKING_UP;
}
