/*
 * Builds a SaleTransaction request for mBills from an amount and a currency, with capture always
 * on, an empty channel id and the name of the current organization unit as the purpose.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.mbills.data.SaleTransaction;

public class SaleTransactionFactory {

	@NotNull
	public static SaleTransaction create(BigDecimal grossTotal, Currency currency) {
		SaleTransaction saleTransaction = new SaleTransaction();
		saleTransaction.setAmount(grossTotal);
		saleTransaction.setCapture(true);
		saleTransaction.setChannelId("");
		// Only the currency code is sent, so a null currency throws NullPointerException here.
		saleTransaction.setCurrency(currency.getCode());
		saleTransaction.setPurpose(getPurpose());
		return saleTransaction;
	}

	private static String getPurpose() {
		return Party.currentOrganizationUnit().getName();
	}
}
