package com.velneria.timapi;

/**
 * Response to the day closing with the acquirers. The program reads none of its data.
 */
public class ReconciliationResponse {
}
