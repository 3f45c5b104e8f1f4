/*
 * Collects payment summaries with a running total paid. Payments can optionally be merged per
 * payment method.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExportPaymentsList {
    private List<ExportPaymentSummary> summaries = new ArrayList<ExportPaymentSummary>();
    private BigDecimal totalPaidAmount = new BigDecimal(0);

    public List<ExportPaymentSummary> getSummaries() {
        return summaries;
    }

    /**
     * When merging, the first existing entry with the same method id absorbs the amount, and the
     * new summary object is not stored. For example, 10 and 5 by the same method leave one entry
     * of 15. The total grows by 15 either way.
     */
    public void addPayment(ExportPaymentSummary summary, boolean summariseByMethod) {
        boolean added = false;
        if (summariseByMethod) {
            for (ExportPaymentSummary existingSummary : summaries) {
                if (existingSummary.getPaymentMethodId().equals(summary.getPaymentMethodId())) {
                    existingSummary.addAmount(summary.getPaidAmount());
                    added = true;
                    break;
                }
            }
        }
        if (!added)
            this.summaries.add(summary);
        this.totalPaidAmount = this.totalPaidAmount.add(summary.getPaidAmount());
    }

    public BigDecimal getTotalPaidAmount() {
        return totalPaidAmount;
    }
}
