package com.velneria.timapi.constants;

/**
 * Definition of the possible protocols the API might use for communication.
 * 
 */
public enum ProtocolType {
    
    /**
     * SIXML protocol
     */
    SIXML;
}
