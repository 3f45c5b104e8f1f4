package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

/**
 * Readable texts for result codes.
 */
public class ErrorMessages {

	/**
	 * The code's name in words, e.g. API_CONNECT_FAIL_TERMINAL gives "Api connect fail terminal".
	 * The terminal is the one the code came from.
	 */
	public static String getErrorMessage(ResultCode resultCode, Terminal terminal) {
		String words = resultCode.name().toLowerCase().replace('_', ' ');
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}
}
