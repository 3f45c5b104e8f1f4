/*
 * Totals gross amounts in a two-level map, keyed first by the payment method type of an invoice's
 * single payment and then by tax type. Callers feed it through addToTaxesByPaymentTypeSummaries
 * and read the map back through the getter, which returns the field itself.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethodType;

/**
 * What a document's and an invoice's summary share: the taxes of single-payment invoices by
 * payment method type.
 */
public class ExportSummary {

	private Map<PaymentMethodType, HashMap<TaxType, ExportTaxSummary>> taxesByPaymentTypeSummaries = new HashMap<PaymentMethodType, HashMap<TaxType, ExportTaxSummary>>();

	public void addToTaxesByPaymentTypeSummaries(TaxType taxType, List<ExportPaymentSummary> paymentsForInvoice, BigDecimal grossAmount) {
		// An empty payment list or a list of several payments throws AssertionError, because a
		// split payment has no single method type to file under.
		if(paymentsForInvoice.size() != 1) {
			throw new AssertionError("Only invoices with single payment allowed.");
		}
		ExportPaymentSummary paymentSummary = paymentsForInvoice.get(0);
		PaymentMethodType paymentMethodType = paymentSummary.getType();

		if(!taxesByPaymentTypeSummaries.containsKey(paymentMethodType)) {
			taxesByPaymentTypeSummaries.put(paymentMethodType, new HashMap<TaxType, ExportTaxSummary>());
		}
		HashMap<TaxType, ExportTaxSummary> taxTypeTaxLineHashMap = taxesByPaymentTypeSummaries.get(paymentMethodType);

		if(!taxTypeTaxLineHashMap.containsKey(taxType)) {
			// The first amount for a payment type and tax type pair creates the summary, tagged
			// with that payment's invoice id. Later amounts add to it and keep the first id: 100
			// then 20 for CASH and 22% gives 120.
			taxTypeTaxLineHashMap.put(taxType, new ExportTaxSummary(paymentSummary.getInvoiceId(), taxType, grossAmount));
		} else {
			ExportTaxSummary taxSummary = taxTypeTaxLineHashMap.get(taxType);
			taxSummary.addAmount(grossAmount);
		}
	}

	public Map<PaymentMethodType,HashMap<TaxType, ExportTaxSummary>> getTaxesByPaymentTypeSummaries() {
		return taxesByPaymentTypeSummaries;
	}
}
