package com.velneria.timapi;

/**
 * Response to closing the shift. The program reads none of its data.
 */
public class DeactivateResponse {
}
