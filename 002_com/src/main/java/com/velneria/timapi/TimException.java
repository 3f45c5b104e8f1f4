package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

/**
 * A failed terminal request, with the result code that tells why.
 */
public class TimException extends Exception {

	private final ResultCode resultCode;

	public TimException(ResultCode resultCode) {
		this(resultCode, String.valueOf(resultCode));
	}

	public TimException(ResultCode resultCode, String message) {
		super(message);
		this.resultCode = resultCode;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}
}
