package com.velneria.timapi.constants;

/**
 * Definition of where a function is processed
 * 
 */
public enum ProcessingDisposition {
    
    /**
     * Processed on the electronic cash register
     */
    ON_ECR,
    
    /**
     * Processed on the payment terminal
     */
    ON_EFT
}
