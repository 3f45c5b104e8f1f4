package com.velneria.timapi;

/**
 * Response to a system information request. The program reads none of its data.
 */
public class SystemInformationResponse {
}
