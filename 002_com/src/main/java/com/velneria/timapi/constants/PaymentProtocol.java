package com.velneria.timapi.constants;

/**
 * Definition of the payment protocols of a brand. The program names none of its values.
 * 
 */
public enum PaymentProtocol {
}
