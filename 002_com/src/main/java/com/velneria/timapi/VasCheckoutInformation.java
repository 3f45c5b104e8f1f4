package com.velneria.timapi;

/**
 * Value added services information of a checkout. The program reads none of its data.
 */
public class VasCheckoutInformation {
}
