package si.quasara.blagajna.common.cashregister.coupons;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;

public abstract class CouponPrint<COUPON extends Coupon> extends Print {
	public CouponPrint(PosPrinter print, Map<String, Object> attributes) {
		super(print, attributes);
	}

	public abstract void printCoupon(Invoice invoice, COUPON coupon);

	protected BufferedImage toBufferedImage(Image img) {
		// Create a black and white buffered image
		BufferedImage bImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_BYTE_BINARY);

		// Draw the image on to the buffered image
		Graphics2D bGr = bImage.createGraphics();
		bGr.drawImage(img, 0, 0, null);
		bGr.dispose();

		// Return the buffered image
		return bImage;
	}


}
