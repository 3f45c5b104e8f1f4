package com.velneria.timapi;

/**
 * Card data the terminal read from the presented card. The program reads none of its data.
 */
public class CardData {
}
