package com.velneria.timapi.constants;

/**
 * Definition of the currencies, each with the number of minor-unit digits (exponent) its amounts
 * carry
 * 
 */
public enum Currency {
    
    /**
     * Euro
     */
    EUR(2);

    /**
     * Number of decimal digits of an amount in this currency.
     */
    public final int exponent;

    Currency(int exponent) {
        this.exponent = exponent;
    }
}
