/*
 * Tells whether a coupon's code is printed as a barcode or a QR code.
 */
package si.quasara.blagajna.common.cashregister.coupons;

public enum CouponPrintType {

	BARCODE, QRCODE

}
