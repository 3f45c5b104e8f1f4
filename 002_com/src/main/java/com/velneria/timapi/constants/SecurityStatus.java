package com.velneria.timapi.constants;

/**
 * Definition of the possible security states
 * 
 */
public enum SecurityStatus {
    
    /**
     * Security mode is disabled
     */
    DISABLED,
    
    /**
     * Security mode is active but not tampered
     */
    ACTIVE,
    
    /**
     * The terminal was tampered. All keys were erased
     */
    TAMPERED;
}
