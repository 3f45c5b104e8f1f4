package com.velneria.timapi.constants;

/**
 * Definition of the loyalty functions. The program names none of its values.
 * 
 */
public enum LoyaltyFunctionType {
}
