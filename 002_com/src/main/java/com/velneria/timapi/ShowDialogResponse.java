package com.velneria.timapi;

/**
 * Response to a dialog shown on the terminal. The program reads none of its data.
 */
public class ShowDialogResponse {
}
