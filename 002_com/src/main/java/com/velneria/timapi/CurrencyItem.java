package com.velneria.timapi;

/**
 * One currency a brand accepts. The program reads none of its data.
 */
public class CurrencyItem {
}
