/*
 * Monetary amount from Amount plus a free-text discount description that, unlike the amount parts,
 * can be replaced after construction through its setter. The six constructors cover int, long and
 * double amounts, each with or without an explicit exponent, and hand the amount part to the
 * matching Amount constructor unchanged.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

/**
 * An {@link Amount} with an attached discount description.
 */
public class LoyaltyDiscount extends Amount{

	private String discountDescription;

	
	
	/**
	 * Without an exponent argument, the exponent is whatever Amount's two-argument constructor
	 * chooses.
	 */
	public LoyaltyDiscount(int amount, Currency currency, String discountDescription) {
		super(amount, currency);
		this.discountDescription = discountDescription;
	}
	
	public LoyaltyDiscount(int amount, Currency currency, int exponent, String discountDescription) {
		super(amount, currency, exponent);
		this.discountDescription = discountDescription;
	}
		
	public LoyaltyDiscount(long amount, Currency currency, String discountDescription) {
		super(amount, currency);
		this.discountDescription = discountDescription;
	}

	public LoyaltyDiscount(long amount, Currency currency, int exponent, String discountDescription) {
		super(amount, currency, exponent);
		this.discountDescription = discountDescription;
	}
	
	/**
	 * Any conversion of the double amount to stored units happens inside Amount, not here.
	 */
	public LoyaltyDiscount(double amount, Currency currency, String discountDescription) {
		super(amount, currency);
		this.discountDescription = discountDescription;
	}

	public LoyaltyDiscount(double amount, Currency currency, int exponent, String discountDescription) {
		super(amount, currency, exponent);
		this.discountDescription = discountDescription;
	}

	public String getdiscountDescription() {
		return discountDescription;
	}

	public void setdiscountDescription(String discountDescription) {
		this.discountDescription = discountDescription;
	}

	/**
	 * Amount fields are read through getters because they live in Amount; the output looks like
	 * the class name, then "(amount=... currency=... exponent=... discountDescription=...)".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getCanonicalName());
		sb.append("(");
		sb.append("amount=").append(getAmount());
		sb.append(" currency=").append(getCurrency());
		sb.append(" exponent=").append(getExponent());
		sb.append(" discountDescription=").append(discountDescription);
		sb.append(")");
		return sb.toString(); 
	}

}
