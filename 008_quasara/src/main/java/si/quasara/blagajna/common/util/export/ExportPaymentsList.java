/*
 * Keeps a list of payment summaries with a running paid total. When merging is requested, a
 * payment whose method id matches an existing entry is added to that entry rather than appended.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExportPaymentsList {
	private List<ExportPaymentSummary> summaries;
	private BigDecimal totalPaidAmount;
	
	public ExportPaymentsList() {
		this.summaries = new ArrayList<ExportPaymentSummary>();
		this.totalPaidAmount = new BigDecimal(0);
	}
	
	public List<ExportPaymentSummary> getSummaries() {
		return this.summaries;
	}	
	
	public void addPayment(ExportPaymentSummary summary, boolean summarizeByPaymentMethodId) {
		boolean added = false;

		if(summarizeByPaymentMethodId) {
			for (ExportPaymentSummary existingSummary : this.summaries) {
				// The loop stops at the first match, so at most one existing entry absorbs the
				// payment.
				if (existingSummary.getPaymentMethodId().equals(summary.getPaymentMethodId())) {
					existingSummary.addAmount(summary.getPaidAmount());
					added = true;
					break;
				}
			}
		}
		
		if (! added) {
			this.summaries.add(summary);
		}	
		
		// The total counts every payment, whether it was merged or appended.
		this.totalPaidAmount = this.totalPaidAmount.add(summary.getPaidAmount());
	}

	public BigDecimal getTotalPaidAmount() {
		return this.totalPaidAmount;
	}	
}
