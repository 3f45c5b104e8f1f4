package com.velneria.timapi;

/**
 * Transaction counters of the terminal. The program reads none of its data.
 */
public class Counters {
}
