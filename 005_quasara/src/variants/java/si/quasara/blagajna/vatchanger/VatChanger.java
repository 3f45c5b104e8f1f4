/*
 * Operations of one country's VAT change, which VatChangeManager selects and delegates to.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.DateTimeInterval;

public interface VatChanger {

	boolean isChangeNeeded();

	void showDialogAndPerformPreliminaryActionsIfNecessary(JComponent parent);

	/**
	 * Called from a long-running task after the user confirms the change.
	 */
	void applyChange();

	BigDecimal getLoVatPercentage(Date fromDate);

	BigDecimal getHiVatPercentage(Date fromDate);

	String getChangeDialogMessage();

	boolean forcePosToShowAllOpenOrders();

	void hideOldTaxTypesIfNecessary();

	void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateInterval);

	boolean hasForthcomingChange();

	OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date from);
}
