/*
 * Single entry point for VAT changes, which delegates every call to one VatChanger chosen by the
 * current organization unit's country: Slovenian, Croatian, or a dummy for all others.
 * runChangersIfNecessary hides old tax types first, then asks the user to confirm a needed change
 * and runs it as a long-running task.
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

public class VatChangeManager {

	private VatChanger changer;

	/**
	 * Created on the first getInstance call, so the changer is fixed by the organization unit
	 * current at that moment.
	 */
	private static VatChangeManager instance;

	public static VatChangeManager getInstance() {
		if (instance == null) {
			instance = new VatChangeManager();
		}
		return instance;
	}

	private VatChangeManager() {
		// Each country check first makes sure there is a current organization unit; without one
		// the dummy changer is used.
		if (Party.currentOrganizationUnit() != null && Party.currentOrganizationUnit().isInSlovenia()) {
			changer = new SlovenianJul2013VatChanger();
		} else if (Party.currentOrganizationUnit() != null && Party.isCurrentOrganizationUnitInCroatia()) {
			changer = new CroatianJan2014VatChanger();
		} else {
			changer = new DummyVatChanger();
		}
	}

	public boolean hasForthcomingChange() {
		return changer.hasForthcomingChange();
	}

	public void showDialogIfNecessary(JComponent parent) {
		changer.showDialogAndPerformPreliminaryActionsIfNecessary(parent);
	}

	public boolean isChangeRequired() {
		return changer.isChangeNeeded();
	}

	public void validateDateIntervalForStatisticsConsistency(DateTimeInterval dateTimeInterval) {
		changer.validateDateIntervalForStatisticsConsistency(dateTimeInterval);
	}

	public boolean forcePosToShowAllOpenOrders() {
		return changer.forcePosToShowAllOpenOrders();
	}

	public BigDecimal getHiVatPercentage(Date onDate) {
		return changer.getHiVatPercentage(onDate);
	}

	public BigDecimal getLoVatPercentage(Date onDate) {
		return changer.getLoVatPercentage(onDate);
	}

	public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
		return changer.getTaxSubstitutions(forDate);
	}

	public void runChangersIfNecessary(JPanel panel) {
		// Runs before the check, whether or not a change is needed.
		changer.hideOldTaxTypesIfNecessary();
		if (changer.isChangeNeeded()) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(panel, changer.getChangeDialogMessage(),
					I18n.i18n("VatChangeManager.Dialog.Title", "VAT change dialog"),
					MgOptionPane.OptionType.OK_CANCEL_OPTION);
			if (answer.equals(MgOptionPaneAnswer.OK)) {
				LongRunningTaskUtils.runTask(panel, new LongRunningTask() {
					@Override
					public void run(ProgressCallBack progressCallBack) {
						progressCallBack.updateProgress(null);
						// The change runs inside the long-running task after the user picks OK.
						changer.applyChange();
					}

					@Override
					public String getTitle() {
						return I18n.i18n("VatChangeManager.Dialog.Title");
					}

					@Override
					public String getMajorText() {
						return I18n.i18n("VatChangeManager.Dialog.ProgressText", "Changing VAT taxes ...");
					}

					@Override
					public String getMinorText() {
						return "";
					}

					@Override
					public boolean isMinorTextVisible() {
						return false;
					}

					@Override
					public void performAfterCompletion() {
					}
				});
			} else {
				// Declining a needed change ends the program, so it never keeps running without
				// the change.
				System.exit(0);
			}
		}
	}
}
