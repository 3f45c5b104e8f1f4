/*
 * Collects payment summaries and keeps a running total of the amounts paid. With summarise set,
 * addPayment folds a payment into the entry that already has the same payment method. addPayments
 * appends summaries without merging them.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExportPayments {
    private List<ExportPaymentSummary> summaries = new ArrayList<ExportPaymentSummary>();
    private BigDecimal totalPaidAmount = new BigDecimal(0);

    public List<ExportPaymentSummary> getSummaries() {
        return summaries;
    }
    
    /**
     * Appends every element without merging and leaves totalPaidAmount unchanged. The total
     * therefore reflects only payments that came in through addPayment.
     */
    public void addPayments(Collection<ExportPaymentSummary> summaries) {
        this.summaries.addAll(summaries);
    }

    /**
     * When summarise is set, the amount goes into the first entry with an equal payment method id,
     * and that entry object is changed in place. For example, cash payments of 10 and then 5
     * become one entry of 15. The total grows by the amount in either case.
     */
    public void addPayment(ExportPaymentSummary summary, boolean summarise) {
        boolean added = false;
        if (summarise) {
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
