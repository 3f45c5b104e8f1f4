package com.velneria.timapi.constants;

/**
 * Definition of the possible themes types.
 * 
 */
public enum Theme {
    
    /**
     * SIX theme
     */
    SIX,
    
    /**
     * Swiss Post theme
     */
    SWISS_POST;
}
