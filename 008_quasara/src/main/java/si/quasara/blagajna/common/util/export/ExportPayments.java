/*
 * Collects payment summaries for one invoice and keeps a running paid total. addPayment can merge
 * a payment into an existing entry with the same payment method id instead of appending it.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExportPayments {
	private List<ExportPaymentSummary> summaries;
	private BigDecimal totalPaidAmount;
	
	public ExportPayments() {
		this.summaries = new ArrayList<ExportPaymentSummary>();
		this.totalPaidAmount = new BigDecimal(0);
	}
	
	public List<ExportPaymentSummary> getSummaries() {
		return this.summaries;
	}
	
	/**
	 * Appends in bulk without merging and without touching totalPaidAmount, so the total reflects
	 * only addPayment calls.
	 */
	public void addPayments(Collection<ExportPaymentSummary> summaries) {
		this.summaries.addAll(summaries);
	}
		
	public void addPayment(ExportPaymentSummary summary, boolean summarizeByPaymentMethodId) {
		boolean added = false;
		
		if (summarizeByPaymentMethodId) {
			for (ExportPaymentSummary existingSummary : this.summaries) {
				// Merges into the first entry with an equal method id. The existing entries'
				// method ids must not be null.
				if(existingSummary.getPaymentMethodId().equals(summary.getPaymentMethodId())) {
					existingSummary.addAmount(summary.getPaidAmount());
					added = true;
					break;
				}
			}
		}
		
		if (! added) {
			this.summaries.add(summary);
		}	
		
		// The total grows on both paths; for example, payments of 30 and 20 by the same method
		// leave one entry of 50 and a total of 50.
		this.totalPaidAmount = this.totalPaidAmount.add(summary.getPaidAmount());
	}

	public BigDecimal getTotalPaidAmount() {
		return this.totalPaidAmount;
	}	
}
