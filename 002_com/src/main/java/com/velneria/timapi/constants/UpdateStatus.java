package com.velneria.timapi.constants;

/**
 * Definition of the possible update status types.
 * 
 */
public enum UpdateStatus {
    
    /**
     * Status is already up to date
     */
    UP_TO_DATE,
    
    /**
     * Update running without reboot afterwards
     */
    RUNNING_NO_REBOOT,
    
    /**
     * Update running with reboot afterwards
     */
    RUNNING_REBOOT;
}
