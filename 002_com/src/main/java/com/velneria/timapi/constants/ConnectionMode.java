package com.velneria.timapi.constants;

/**
 * Definition of how the terminal is found on the network
 * 
 */
public enum ConnectionMode {
    
    /**
     * Connect to the fixed IP address of the settings
     */
    ON_FIX_IP
}
