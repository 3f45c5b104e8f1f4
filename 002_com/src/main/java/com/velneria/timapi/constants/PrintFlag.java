package com.velneria.timapi.constants;

/**
 * Definition of the flags that adjust receipt printing. The program names none of its values.
 * 
 */
public enum PrintFlag {
}
