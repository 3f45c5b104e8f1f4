/*
 * Asks the tourist voucher service for one person's balance, identified by emso, name and surname,
 * and writes both available amounts into the caller's attribute map as plain decimal strings. A
 * ServiceApiException does not propagate. Because getBalance throws before either amount is put,
 * the client then receives only the error attribute with a fixed message.
 */
package si.quasara.android.actions.bon21;

import java.io.IOException;
import java.util.Map;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonApi;
import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.service.ServiceApiException;

/**
 * Answers the tourist voucher balance of one person in the attributes availableAmountFrom2020 and
 * availableAmountFrom2021, or an error.
 */
public class BonCheckBalanceAction extends AndroidServiceAction {

	private Map<String, String> attributes;
	private String emso;
	private String name;
	private String surname;

	public BonCheckBalanceAction(Map<String, String> attributes, String emso, String name, String surname) {
		this.attributes = attributes;
		this.emso = emso;
		this.name = name;
		this.surname = surname;
	}

	@Override
	public void execute() throws IOException {
		try {
			Balance balance = EdavkiBonApi.getInstance().getBalance(emso, name, surname);
			// toPlainString writes an amount such as 5E+1 as 50, without exponent notation.
			attributes.put("availableAmountFrom2020", balance.getAvailableAmountFrom2020().toPlainString());
			attributes.put("availableAmountFrom2021", balance.getAvailableAmountFrom2021().toPlainString());
		} catch (ServiceApiException e) {
			attributes.put("error", "Pri komunikaciji s FURS spletnim servisom je prišlo do napake.");
		}
	}
}
