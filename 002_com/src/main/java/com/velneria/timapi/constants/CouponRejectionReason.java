package com.velneria.timapi.constants;

/**
 * Definition of the reasons for rejecting a loyalty coupon. The program names none of its values.
 * 
 */
public enum CouponRejectionReason {
}
