package com.velneria.timapi;

/**
 * Result of the value added services of a transaction. The program reads none of its data.
 */
public class VasResult {
}
