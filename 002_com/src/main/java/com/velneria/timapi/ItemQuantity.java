/*
 * Immutable value holding an integer quantity, an exponent and a quantity type string; the
 * exponent is stored beside the quantity, never applied to it.
 */
package com.velneria.timapi;

public class ItemQuantity {
	private final int quantity;
	private final int exponent;
	private final String quantityType;
	
	public ItemQuantity(int quantity, int exponent, String quantityType) {
		this.quantity = quantity;
		this.exponent = exponent;
		this.quantityType = quantityType;
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	public int getExponent() {
		return exponent;
	}
	
	public String getQuantityType() {
		return quantityType;
	}
}
