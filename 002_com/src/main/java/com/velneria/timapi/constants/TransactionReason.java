package com.velneria.timapi.constants;

/**
 * Definition of the possible transaction reasons.
 * 
 */
public enum TransactionReason {
    
    /**
     * Installment
     */
    INSTALLMENT,
    
    /**
     * Recurring
     */
    RECURRING,
    
    /**
     * Unscheduled
     */
    UNSCHEDULED;
}
