/*
 * Single access point for VAT change handling: it holds one VatChanger chosen when the instance is
 * first created and forwards rate lookups, tax substitutions and checks to it.
 * runChangersIfNecessary is the one method with logic of its own: it hides old tax types, asks for
 * confirmation when a change is needed, then applies the change in a long-running task or ends the
 * application.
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
    /**
     * Fixed for the life of the singleton; a later change of the current organization unit does
     * not switch it.
     */
    private VatChanger changer;
    private static VatChangeManager instance;

    /**
     * Created lazily on the first call, which is also when the changer is chosen from the current
     * organization unit.
     */
    public static VatChangeManager getInstance() {
        if (instance == null) {
            instance = new VatChangeManager();
        }
        return instance;
    }

    private VatChangeManager() {
        // With no current organization unit, or one outside Slovenia, the dummy changer is used;
        // only Slovenian units get the Slovenian changer.
        if (Party.currentOrganizationUnit() == null ||
            !Party.currentOrganizationUnit().isInSlovenia()) {
            changer = new DummyVatChanger();
        } else {
            changer = new SlovenianJul2013VatChanger();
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

    public void validateDateIntervalForStatisticsConsistency(final DateTimeInterval dateTimeInterval)  {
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

    public BigDecimal getSpecialLoVatPercentage(Date onDate) {
        return changer.getSpecialLoVatPercentage(onDate);
    }

    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(Date forDate) {
        return changer.getTaxSubstitutions(forDate);
    }

    public void runChangersIfNecessary(final JPanel panel) {
        // Runs on every call, before the check below and whether or not a change is needed.
        changer.hideOldTaxTypesIfNecessary();

        if (changer.isChangeNeeded()) {
            final MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    panel,
                    changer.getChangeDialogMessage(),
                    I18n.i18n("VatChangeManager.Dialog.Title", "VAT change dialog"),
                    MgOptionPane.OptionType.OK_CANCEL_OPTION);
            // Any answer other than OK, including cancel, exits the process with status 0, so the
            // application does not continue without the change.
            if (answer.equals(MgOptionPaneAnswer.OK)) {
                LongRunningTaskUtils.runTask(panel, new LongRunningTask() {

                    @Override
                    public void run(ProgressCallBack progressCallBack) {
                        // Progress is reported once, with null, before applyChange runs; the minor
                        // text is hidden and nothing runs after completion.
                        progressCallBack.updateProgress(null);
                        changer.applyChange();
                    }

                    @Override
                    public String getTitle() {
                        return I18n.i18n("VatChangeManager.Dialog.Title");
                    }

                    @Override
                    public String getMajorText() {
                        return I18n.i18n("VatChangeManager.Dialog.ProgressText",
                                "Changing VAT taxes ...");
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
            } else { // user decided not to changeVat
                System.exit(0);
            }
        }
    }

}
