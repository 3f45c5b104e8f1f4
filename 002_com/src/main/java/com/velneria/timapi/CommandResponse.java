package com.velneria.timapi;

/**
 * Response of the card to one card command. The program reads none of its data.
 */
public class CommandResponse {
}
