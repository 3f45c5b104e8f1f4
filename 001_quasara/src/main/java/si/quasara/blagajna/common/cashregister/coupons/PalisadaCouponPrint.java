/*
 * Prints the sanitary-access coupon as a centered title plus the coupon code drawn as a CODE93
 * barcode image. The image is converted to a one-bit black-and-white image by toBufferedImage
 * before it goes to the printer.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.awt.Image;
import java.util.Map;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.report.PosPrinter;

public class PalisadaCouponPrint extends CouponPrint<PalisadaCoupon> {

	public PalisadaCouponPrint(PosPrinter pp, Map<String, Object> attributes) {
		super(pp, attributes);
	}

	public void printCoupon(Invoice invoice, PalisadaCoupon coupon) {
		printer.newLine();
		printer.printCenterDoubleSize("KODA ZA DOSTOP DO SANITARIJ");
		final String code = coupon.getCode();
		printer.newLine();
		// The barcode library returns an AWT Image, which must be turned into a BufferedImage for
		// printImage.
		com.pnuema.java.barcode.Barcode barcode = new com.pnuema.java.barcode.Barcode();
		Image img = barcode.encode(com.pnuema.java.barcode.Barcode.TYPE.CODE93, code);
		printer.printImage(toBufferedImage(img), 50);

		print(false);
	}

}
