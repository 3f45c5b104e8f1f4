/*
 * Converts one Six receipt into an ElectronicPaymentSlip whose message is the receipt's value; no
 * other slip field is set. SixPaymentTask uses it for each printed receipt.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.six;

import com.velneria.timapi.Receipt;

import si.quasara.blagajna.common.cashregister.paymentplugin.SlipConverter;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

public class SixSlipConverter implements SlipConverter<Receipt> {

	@Override
	public ElectronicPaymentSlip toSlip(Receipt response) {
		ElectronicPaymentSlip slip = new ElectronicPaymentSlip();
		slip.setMessage(response.getValue());
		return slip;
	}
}
