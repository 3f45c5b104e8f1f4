package com.velneria.timapi;

/**
 * One item of a loyalty basket. The program reads none of its data.
 */
public class LoyaltyItem {
}
