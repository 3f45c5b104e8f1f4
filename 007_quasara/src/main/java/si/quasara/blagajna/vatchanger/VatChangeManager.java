/*
 * Selects one VatChanger from the current organization unit's country and forwards every rate,
 * substitution, statistics-check and dialog call to it. The choice happens once, when the
 * singleton is first created, and the changer is kept for the life of the instance. During
 * startup, runChangersIfNecessary hides old tax types and, when a change is needed, asks the user
 * to confirm. A confirmed change runs applyChange inside a long-running task with a progress
 * display. Declining the change ends the process.
 */
package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.I18n;

/**
 * Based on country settings, it selects and runs the
 * appropriate VAT changer.
 *
 */
public class VatChangeManager {

	/**
	 * Assigned only in the constructor and never replaced; every public method delegates to this
	 * object.
	 */
	private VatChanger changer;
	private static VatChangeManager instance;

	public static VatChangeManager getInstance() {
		// The country check runs on the first call only. Later calls reuse that changer even if
		// the current organization unit changes afterwards.
		if (instance == null) {
			instance = new VatChangeManager();
		}
		return instance;
	}

	private VatChangeManager() {
		// The null check comes first so a missing organization unit never reaches isInSlovenia.
		// Slovenia is tested before Croatia, so a unit that passes both checks gets the Slovenian
		// changer.
		if ((Party.currentOrganizationUnit() != null)
				&& Party.currentOrganizationUnit().isInSlovenia()) {

			changer = new SlovenianJul2013VatChanger();
		} else if ((Party.currentOrganizationUnit() != null)
				&& Party.isCurrentOrganizationUnitInCroatia()) {

			changer = new CroatianJan2014VatChanger();
		} else {

			// Fallback used when there is no current organization unit or when it is in neither
			// country.
			changer = new DummyVatChanger();
		}
	}


    /**
     * Does the country have a forthcoming change?
     *
     * @see
     *         si.quasara.blagajna.vatchanger.VatChanger#hasForthcomingChange
     *         ()
     */
    public boolean hasForthcomingChange() {
	return changer.hasForthcomingChange();
    }

    /**
     * perform anything before the user confirmation
     *
     * @see
     *         si.quasara.blagajna.vatchanger.VatChanger#showDialogAndPerformPreliminaryActionsIfNecessary
     *         ()
     */
    public void showDialogIfNecessary(final JComponent parent) {
        changer.showDialogAndPerformPreliminaryActionsIfNecessary(parent);
    }

    public boolean isChangeRequired() {
        return changer.isChangeNeeded();
    }

    public void validateDateIntervalForStatisticsConsistency(
	    DateTimeInterval dateTimeInterval) {
	changer.validateDateIntervalForStatisticsConsistency(dateTimeInterval);
    }

    public boolean forcePosToShowAllOpenOrders() {
	return changer.forcePosToShowAllOpenOrders();
    }

    public BigDecimal getHiVatPercentage(Date date) {
	return changer.getHiVatPercentage(date);
    }

    public BigDecimal getLoVatPercentage(Date date) {
	return changer.getLoVatPercentage(date);
    }

    public BigDecimal getSpecialLoVatPercentage(Date date) {
	return changer.getSpecialLoVatPercentage(date);
    }

    /**
     * @see
     * si.quasara.blagajna.vatchanger.VatChanger#getTaxSubstitutions
     * (java.util.Date)
     */
    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(final Date date) {
	return changer.getTaxSubstitutions(date);
    }

    /**
     * Check if VAT changer is needed and if so, ask the user whether to apply
     * the change; the application exits if the user declines.
     */
    public void runChangersIfNecessary(final JPanel panel) {
        // Runs on every call, including when no change is needed, before the confirmation
        // decision.
        changer.hideOldTaxTypesIfNecessary();

        if (changer.isChangeNeeded()) {

            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(panel,
                    changer.getChangeDialogMessage(),
                    I18n.i18n("VatChangeManager.Dialog.Title", "VAT change dialog"),
                    MgOptionPane.OptionType.OK_CANCEL_OPTION);

            // Only an OK answer applies the change; any other answer, such as cancel, takes the
            // exit branch.
            if (answer.equals(MgOptionPaneAnswer.OK)) {

                LongRunningTaskUtils.runTask(panel, new LongRunningTask() {

                            @Override
                            public void performAfterCompletion() {
                            }

                            @Override
                            public void run(final ProgressCallBack progressCallBack) {
                                // Reports progress with a null argument before applyChange starts;
                                // the task reports nothing further while the change runs.
                                progressCallBack.updateProgress(null);
                                changer.applyChange();
                            }

                            @Override
                            public String getMajorText() {
                                return I18n.i18n(
                                        "VatChangeManager.Dialog.ProgressText",
                                        "Changing VAT taxes ...");
                            }

                            @Override
                            public String getMinorText() {
                                // The minor text is empty and is also hidden by
                                // isMinorTextVisible.
                                return "";
                            }

                            @Override
                            public boolean isMinorTextVisible() {
                                return false;
                            }

                            @Override
                            public String getTitle() {
                                // Unlike the confirmation dialog's title lookup, this call passes
                                // the key without a default text.
                                return I18n
                                        .i18n("VatChangeManager.Dialog.Title");
                            }
                        });
            } else {
                // Declining terminates the whole JVM with status zero, so the caller never regains
                // control.
                System.exit(0);
            }

        }
    }
}
