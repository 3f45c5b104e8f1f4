/*
 * A do-nothing VatChanger. It never reports a pending or forthcoming change and shows no dialogs.
 * It does no shutdown or database work, returns zero for both VAT percentages and hands out a
 * substitute that maps no tax type. Callers can run the same VAT-change flow against it, and every
 * step falls through.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.DateTimeInterval;

public class DummyVatChanger implements VatChanger {

    @Override
    public boolean isChangeNeeded() {
        return false;
    }

    @Override
    public void showDialogAndPerformPreliminaryActionsIfNecessary(JComponent parent) {
    }

    @Override
    public void applyChange() {
        // do nothing
    }

    /**
     * onDate is never read, so any date, even null, yields zero.
     */
    @Override
    public BigDecimal getLoVatPercentage(Date onDate) {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getHiVatPercentage(Date onDate) {
        return BigDecimal.ZERO;
    }

    @Override
    public String getChangeDialogMessage() {
        return "dummy";
    }

    @Override
    public boolean forcePosToShowAllOpenOrders() {
        return false;
    }

    @Override
    public void hideOldTaxTypesIfNecessary() {
    }

    /**
     * Accepts every interval, including null, so statistics may span any range.
     */
    @Override
    public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {
        // do nothing
    }

    @Override
    public boolean hasForthcomingChange() {
        return false;
    }

    @Override
    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
        // Each call builds a fresh substitute whose hasSubstitutionFor is always false, which
        // agrees with getSubstitutionFor returning null.
        return new OrderLine.TaxTypeSubstitute() {

                @Override
                public boolean hasSubstitutionFor(TaxType taxType) {
                    return false;
                }

                @Override
                public TaxType getSubstitutionFor(TaxType taxType) {
                    // no substitution exist
                    return null;
                }
            };
    }
}
