package com.velneria.timapi;

/**
 * A screenshot sent by the terminal. The program reads none of its data.
 */
public class ScreenshotInformation {
}
