package com.velneria.timapi.constants;

/**
 * Contains all available remote functions.
 * 
 */
public enum RemoteFunctions {
    
    /**
     * Screenshot function
     */
    SCREENSHOT,

    /**
     * Device maintenance function
     */
    DEVICE_MAINTENANCE;
}
