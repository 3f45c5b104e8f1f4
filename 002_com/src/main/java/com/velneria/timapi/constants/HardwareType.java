package com.velneria.timapi.constants;

/**
 * Definition of the hardware parts of a terminal. The program names none of its values.
 * 
 */
public enum HardwareType {
}
