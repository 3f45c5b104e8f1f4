package com.velneria.timapi.backends;

/**
 * A transaction reference assigned by the terminal, routed by its type.
 */
public class TrmTransRef {

	/**
	 * The kinds of terminal references. The program names none, so no reference has a type.
	 */
	public enum ReferenceType {
	}

	private final String reference;

	public TrmTransRef(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Null: no reference type is known.
	 */
	public ReferenceType getType() {
		return null;
	}
}
