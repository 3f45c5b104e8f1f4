package com.velneria.timapi;

/**
 * Response to a request to print receipts again. The program reads none of its data.
 */
public class ReceiptRequestResponse {
}
