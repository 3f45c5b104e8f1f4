package com.velneria.timapi.constants;

/**
 * Definition of the card kernels of a terminal. The program names none of its values.
 * 
 */
public enum KernelType {
}
