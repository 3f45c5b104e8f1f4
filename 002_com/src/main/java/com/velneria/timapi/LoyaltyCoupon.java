/*
 * Immutable record of one loyalty coupon: an integer amount with its exponent kept separately, a
 * coupon id, a currency and a rejection reason, all set once by a constructor and only read
 * afterwards.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.CouponRejectionReason;
import com.velneria.timapi.constants.Currency;

public class LoyaltyCoupon {		
	private final int amount;
	private final String couponId;
	private final Currency currency;
	private final int exponent;
	private final CouponRejectionReason couponRejectionReason;

	public LoyaltyCoupon(int amount, String couponId, Currency currency, int exponent,
			CouponRejectionReason couponRejectionReason) {
		this.amount = amount;
		this.couponId = couponId;
		this.currency = currency;
		this.exponent = exponent;
		this.couponRejectionReason = couponRejectionReason;
	}

	/**
	 * Copies each field of the given coupon, so a null argument throws NullPointerException;
	 * object fields are copied as references and end up shared with the source.
	 */
	public LoyaltyCoupon(LoyaltyCoupon coupon) {
		this.amount = coupon.amount;
		this.couponId = coupon.couponId;
		this.currency = coupon.currency;
		this.exponent = coupon.exponent;
		this.couponRejectionReason = coupon.couponRejectionReason;
	}

	public int getAmount() {
		return amount;
	}

	public String getCouponId() {
		return couponId;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getExponent() {
		return exponent;
	}

	public CouponRejectionReason getCouponRejectionReason() {
		return couponRejectionReason;
	}
}
