/*
 * Returns the same fixed QR code for every invoice.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.fiscalisation.slo.QrCode;

public class DummyQrCodeGenerator implements QrCodeGenerator
{

	@Override
	public QrCode generate(Invoice invoice)
	{
		return new QrCode("DUMMY");
	}
}
