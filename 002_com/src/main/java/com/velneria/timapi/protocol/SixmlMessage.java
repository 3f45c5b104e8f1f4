package com.velneria.timapi.protocol;

/**
 * Abstract base class for a request or response message.
 * 
 */
public abstract class SixmlMessage extends SixmlContainer {

	/**
	 * Constructor.
	 */
	public SixmlMessage() {

	}
	
	/**
	 * Copy-Constructor.
	 * @param other
	 */
	public SixmlMessage(SixmlMessage other) {
		super(other);
	}

	/** 
	 * Function group of the SIX wire protocols
	 *  */
	public String getFunctionGroup() {
		// Subclasses must override these getters. The base versions always throw
		// IllegalArgumentException, so calling one that a subclass did not override fails at
		// runtime.
		throw new IllegalArgumentException("Missing required implementation");
	}

	/**
	 * Function of the SIX wire protocols
	 */
	public String getFunction() {
		throw new IllegalArgumentException("Missing required implementation");
	}

	/**
	 * The sequence number increases by 1 with every message between POS and terminal.
	 * The number is the same in the request and the response message
	 */
	public Long getSequenceNumber() {
		throw new IllegalArgumentException("Missing required implementation");
	}

	/** The result code of the message. */
	public Long getResultCode() {
		throw new IllegalArgumentException("Missing required implementation");
	}
}
