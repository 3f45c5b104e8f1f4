/*
 * Base for coupons printed as QR codes; subclasses supply the code and may override the empty
 * label.
 */
package si.quasara.blagajna.common.cashregister.coupons;

public abstract class QrCodeCoupon implements Coupon {

	@Override public abstract String getCode();

	@Override
	public CouponPrintType getPrintType() {
		return CouponPrintType.QRCODE;
	}

	@Override
	public String getLabel(){
		return "";
	}

}
