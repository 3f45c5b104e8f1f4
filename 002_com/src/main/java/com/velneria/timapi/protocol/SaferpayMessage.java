/*
 * Base for JSON message types; it adds only constructors to SaferpayContainer.
 */
package com.velneria.timapi.protocol;

public abstract class SaferpayMessage extends SaferpayContainer {


	/**
	 * Constructor.
	 */
	public SaferpayMessage() {
	}
	
	/**
	 * Copy-constructor.
	 * @param other
	 */
	public SaferpayMessage(SaferpayMessage other) {
		super(other);
	}

}
