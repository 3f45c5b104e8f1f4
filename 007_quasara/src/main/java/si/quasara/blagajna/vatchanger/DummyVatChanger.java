/*
 * Implements VatChanger with no rate switch. No change is ever needed or forthcoming, and every
 * percentage is BigDecimal.ZERO. The dialog and change methods do nothing, and interval validation
 * accepts any input, null included.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.DateTimeInterval;

public class DummyVatChanger implements VatChanger {
    public boolean isChangeNeeded() {
        return false;
    }

    public void showDialogAndPerformPreliminaryActionsIfNecessary(JComponent parent) {
    }

    public BigDecimal getLoVatPercentage(Date onDate) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getSpecialLoVatPercentage(Date onDate) {
        return BigDecimal.ZERO;
    }

    public BigDecimal getHiVatPercentage(Date onDate) {
        return BigDecimal.ZERO;
    }

    public void applyChange() {
    }

    public String getChangeDialogMessage() {
        return "dummy";
    }

    public boolean forcePosToShowAllOpenOrders() {
        return false;
    }

    public void hideOldTaxTypesIfNecessary() {
    }

    public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {

    }

    public boolean hasForthcomingChange() {
        return false;
    }

    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
        // Each call returns a new substitute that maps nothing. hasSubstitutionFor is always
        // false, and getSubstitutionFor returns null for any tax type.
        return new OrderLine.TaxTypeSubstitute() {
            public boolean hasSubstitutionFor(TaxType taxType) {
                return false;
            }

            public TaxType getSubstitutionFor(TaxType taxType) {
                return null;
            }
        };
    }
}
