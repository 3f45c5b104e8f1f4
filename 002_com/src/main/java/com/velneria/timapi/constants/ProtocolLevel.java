package com.velneria.timapi.constants;

/**
 * Definition of the possible SIXML versions the API might use as underlying protocol
 * 
 */
public enum ProtocolLevel {
    
    /**
     * SIXML v2.2 as underlying protocol
     */
    SIXML_2_2;
}
