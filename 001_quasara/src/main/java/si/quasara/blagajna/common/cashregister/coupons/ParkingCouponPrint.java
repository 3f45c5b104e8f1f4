/*
 * Prints a parking coupon as two centered double-size title lines and its code as a QR code, then
 * sends it with print(false).
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Map;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.fiscalisation.slo.QrCode;

public class ParkingCouponPrint extends CouponPrint<ParkingCoupon> {

	public ParkingCouponPrint(PosPrinter printer, Map<String, Object> attributes) {
		super(printer, attributes);
	}

	public void printCoupon(Invoice invoice, ParkingCoupon coupon) {
		printer.printCenterDoubleSize("KODA ZA DOSTOP");
		printer.printCenterDoubleSize("DO PARKIRIŠČA");
		printer.newLine();
		printer.printQrCode(new QrCode(coupon.getCode()));
		printer.newLine();

		print(false);
	}

}
