/*
 * Holds one loyalty information entry: raw value bytes, an info type string, a function type and
 * loyalty number bytes, all fixed at construction.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.LoyaltyFunctionType;

/**
 * Holds loyalty information.
 */
public class LoyaltyInformation {
	private final byte[] value;
	private final String loyaltyInfoType;
	private final LoyaltyFunctionType loyaltyFunctionType;
	private final byte[] loyaltyNumber;
	
	public LoyaltyInformation(byte[] value, String loyaltyInfoType, LoyaltyFunctionType loyaltyFunctionType, byte[] loyaltyNumber) {
		this.value = value;
		this.loyaltyInfoType = loyaltyInfoType;
		this.loyaltyFunctionType = loyaltyFunctionType;
		this.loyaltyNumber = loyaltyNumber;
	}
	
	/**
	 * Short form for entries without function data: the function type becomes null and the loyalty
	 * number an empty array, so this path never leaves the number null.
	 */
	public LoyaltyInformation(byte[] value, String loyaltyInfoType) {
		this.value = value;
		this.loyaltyInfoType = loyaltyInfoType;
		this.loyaltyFunctionType = null;
		this.loyaltyNumber = new byte[0];					
	}
	
	/**
	 * The copy shares both byte arrays with the source, so changing their contents through one
	 * object shows in the other.
	 */
	public LoyaltyInformation(LoyaltyInformation information) {
		this.value = information.value;
		this.loyaltyInfoType = information.loyaltyInfoType;
		this.loyaltyFunctionType = information.loyaltyFunctionType;
		this.loyaltyNumber = information.loyaltyNumber;
	}
	
	/**
	 * Returns the stored array itself, so callers can alter this object's bytes.
	 */
	public byte[] getValue() {
		return value;
	}

	public String getLoyaltyInfoType() {
		return loyaltyInfoType;
	}

	public LoyaltyFunctionType getLoyaltyFunctionType() {
		return loyaltyFunctionType;
	}

	public byte[] getLoyaltyNumber() {
		return loyaltyNumber;
	}
}
