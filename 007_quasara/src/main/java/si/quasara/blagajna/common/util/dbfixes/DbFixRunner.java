/*
 * Lists a fixed set of database fix classes in a read-only table and runs the selected one as a
 * long-running task. The list is built once, before the layout, by creating each class to read its
 * description and then sorting it by display name. The table reads its cells straight from that
 * list, so a selected row index picks the same entry in it. A run creates a fresh fix, lets fixes
 * of the form type show their form first, and disables both buttons until the completion callback
 * enables them again. The completion callback can then fire a "Logout" action event to registered
 * listeners.
 */
package si.quasara.blagajna.common.util.dbfixes;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.util.RemoveGarbageOrderLines;
import si.quasara.blagajna.user.RemoveClockedOutUsersFormQuickLoginButtons;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.Triplet;
import si.quasara.common.database.DbFix;
import si.quasara.common.database.DbFixWithGUI;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.util.ExceptionUtils;

/**
 * The panel must be added inside a JInternalFrame, because addNotify uses the found ancestor frame
 * without a null check.
 */
public class DbFixRunner extends JPanel implements ActionComponent {
    private JPanel mainPanel;
    private MgButton runButton;
    private JClose closeButton;
    private JTable fixesTable;
    private MgCheckBox logoutUserAfterOperationCheckBox;

    /**
     * One entry per fix, in the order shown in the table: the fix class, its name without the
     * package, and its description.
     */
    private List<Triplet<Class, String, String>> fixes;

    public DbFixRunner() {
        super(new BorderLayout(0, 0));
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("DbFixRunner.Title", "Various database fixes"));
        add(mainPanel);
        closeButton.addActionListener(new ForwardingActionListener(this, true));
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // nothing selected in the table
                if (fixesTable.getSelectedRow() < 0) {
                    return;
                }
                // Both buttons stay disabled while a fix runs. This blocks a second run or closing
                // the panel. Every path out of the handler, or the completion callback, must
                // enable them again.
                runButton.setEnabled(false);
                closeButton.setEnabled(false);
                try {
                    // A new instance is created on each click, so no state from an earlier run or
                    // from the instance made for the description is reused.
                    final DbFix dbFix = (DbFix) fixes.get(fixesTable.getSelectedRow()).getFirst().newInstance();
                    if (dbFix instanceof DbFixWithGUI) {
                        // A false result from the form means the user cancelled, so the buttons
                        // are enabled again and nothing runs.
                        if (!((DbFixWithGUI) dbFix).showForm()) { // canceled (vrnil je false)
                            runButton.setEnabled(true);
                            closeButton.setEnabled(true);
                            return;
                        }
                    }
                    runFix(DbFixRunner.this, dbFix, new Runnable() {
                        @Override
                        public void run() {
                            // This runs once the task completes. It enables the buttons again and
                            // lets the fix do its follow-up work before the optional logout event.
                            runButton.setEnabled(true);
                            closeButton.setEnabled(true);
                            dbFix.performAfterCompletion();
                            if (logoutUserAfterOperationCheckBox.isSelected()) {
                                fireActionPerformed("Logout");
                            }
                        }
                    });
                } catch (IllegalAccessException ex) {
                    // Both reflective failures share one path that shows the error and enables the
                    // buttons again.
                    showErrorMessage(ex);
                } catch (InstantiationException ex) {
                    showErrorMessage(ex);
                }
            }
        });
    }

    /**
     * Runs a fix with no follow-up action, for callers outside this panel.
     */
    public static void runFix(JComponent owner, final DbFix dbFix) {
        runFix(owner, dbFix, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Adapts a fix to the long-running task API. The title, texts and visibility flag are all read
     * from the fix, and completion is passed on to the given runnable.
     */
    public static void runFix(JComponent owner, final DbFix dbFix, final Runnable afterCompletionRunnable) {
        LongRunningTaskUtils.runTask(owner, new LongRunningTask() {
            public void run(ProgressCallBack progressCallBack) {
                // A null progress value is reported before the fix takes over the callback and
                // reports its own progress.
                progressCallBack.updateProgress(null);
                dbFix.run(progressCallBack);
            }

            public String getTitle() {
                // For example, FixDates gives the title "Running FixDates".
                return "Running " + dbFix.getClass().getSimpleName();
            }

            public String getMajorText() {
                return dbFix.getDescription();
            }

            public String getMinorText() {
                return dbFix.getProgressText();
            }

            public boolean isMinorTextVisible() {
                return dbFix.isProgressTextVisible();
            }

            @Override
            public void performAfterCompletion() {
                afterCompletionRunnable.run();
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The internal frame that holds this panel loses its close and iconify controls, so the
        // panel's own Close button is the only way to close it.
        JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
        frame.setClosable(false);
        frame.setIconifiable(false);
    }

    /**
     * Reads the selected row again to name the failing class, so it must only be called while a
     * row is still selected. It also enables the buttons again, because the completion callback
     * will not run.
     */
    private void showErrorMessage(Exception ex) {
        // The message places the display name into {0} and the full stack trace into {1}.
        UserExceptionDialog.showError(this, I18n.i18n("Util.DbFixRunner.Exception", "<html>Class {0} could not be run successfully: <br>{1}</html>", new Object[]{fixes.get(fixesTable.getSelectedRow()).getSecond(), ExceptionUtils.getStackTraceAsString(ex)}));
        runButton.setEnabled(true);
        closeButton.setEnabled(true);
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in the JComponent listener list, which fireActionPerformed reads.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Calls every registered ActionListener in turn, on the calling thread, with this panel as the
     * event source.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(actionEvent);
        }
    }

    private void createUIComponents() {
        // The order here does not matter, because the entries are sorted by display name further
        // down.
        Class[] classes = {
                FixDates.class,
                CancelInvoicesForCancelledOrders.class,
                ConnectAcceptedPaymentsToInvoices.class,
                CopyProductTypeCodesToCatalogProducts.class,
                FixAcceptedPaymentMoneyReturned.class,
                FixAcceptedPayments.class,
                FixDuplicateInvoiceNumbers.class,
                FixOrderEventUsers.class,
                FixOrderLinesIndex.class,
                FixInvoiceLinesIndex.class,
                FixVoidedInvoiceLinesIndex.class,
                PazlotFix.class,
                FixInventoryRevisionEntriesIndex.class,
                FullInventoryRestore.class,
                FixDuplicatedDispatchEventsForInternalOrders.class,
                RecalculateInvoiceTotals.class,
                RoundGrossCatalogPrices.class,
                ReSetPointsOnOrderlinesFromJan2007TillNow.class,
                RemoveDuplicatePartySummaries.class,
                FixSequences.class,
                RenameSequences.class,
                FixNullIndexColumn.class,
                FixGuidSequence.class,
                FixConcatFunction.class,
                FixMeasurementFkColumns.class,
                FixTillEvents.class,
                UpdateProductPreparationNames.class,
                FixServicePointsIndex.class,
                ChangeBankAccountNumberFormatToIBAN.class,
                FixDispatchesFromConsigneeInventories.class,
                FixPaymentsWithInvoiceAndNoOrder.class,
                DZReference.class,
                AddInventoryTransferDocumentNumbers.class,
                AddMissingHardcodedPartyRoleTypes.class,
                SetCardsPointBalanceToZero.class,
                RemoveClockedOutUsersFormQuickLoginButtons.class,
                ShowDuplicateDispatches.class,
                CompressIdsAndOrderNumbers.class,
                RemoveGarbageOrderLines.class,
                FixLinesOnHotelGroupInvoices.class,
                FixMissingInventoryEntriesOnReceiptDocuments.class,
                SetTaxNumberOnUsersPartySummariesWithoutTaxNumber.class,
                FixLinesOnEmptyVoidedGroupInvoices.class,
                UpdateVatNumberOnOrgUnitsSummaries.class,
                FixCreditNotesServerAsDispatchDocumentFlag.class,
                AutResignLastInvoiceFix.class,
                SetEmailAddressesForEInvoices.class,
                SetEInvoiceOptionToEmail.class,
                DeleteFiscalOrgDataChecksum.class,
                SynchronizeDeletedFlagsCatalogAndProducts.class,
                DeleteFiscalizationCertData.class
        };
        fixes = new ArrayList<Triplet<Class, String, String>>();
        for (Class c : classes) {
            String className = c.getCanonicalName();
            // Classes with no canonical name, such as anonymous ones, and names ending in DbFix or
            // DbFixRunner are skipped.
            if (className != null && (!className.endsWith("DbFix") && !(className.endsWith("DbFixRunner")))) {
                try {
                    // Each fix is created here only to read its description. If creation fails, a
                    // RuntimeException is thrown and the panel cannot be built.
                    DbFix dbFix = (DbFix) c.newInstance();
                    // The shown name drops the package and its dot. For example,
                    // si.quasara.blagajna.common.util.dbfixes.FixDates becomes FixDates, and a
                    // nested class keeps its outer prefix, such as Outer.Inner.
                    fixes.add(new Triplet<Class, String, String>(c, className.substring(c.getPackage().getName().length() + 1), dbFix.getDescription()));
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Sorting ignores case, so "fixDates" and "FixDates" would sit next to each other. The
        // sorted order is what the table rows and selection indexes use.
        Collections.sort(fixes, new Comparator<Triplet<Class, String, String>>() {
            @Override
            public int compare(Triplet<Class, String, String> o1, Triplet<Class, String, String> o2) {
                return o1.getSecond().compareToIgnoreCase(o2.getSecond());
            }
        });

        // The model is given fixes.size() empty rows only so it has the right row count.
        // getValueAt reads the cells from fixes instead, and any column other than 0 or 1 gives
        // null.
        fixesTable = new JTable(new DefaultTableModel(new String[]{"Ime", "Opis"}, fixes.size()) {
            @Override
            public Object getValueAt(int row, int column) {
                switch (column) {
                    case 0:
                        return fixes.get(row).getSecond();
                    case 1:
                        return fixes.get(row).getThird();
                }
                return null;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        fixesTable.setColumnSelectionAllowed(false);
    }

    private void $$$setupUI$$$() {
        // This must run first, because it creates fixesTable and fills fixes. The scroll pane
        // below uses that table.
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        JScrollPane scrollPane = new JScrollPane();
        mainPanel.add(scrollPane, new GridConstraints(0, 1, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
        scrollPane.setViewportView(fixesTable);
        MgLabel fixNameLabel = new MgLabel();
        fixNameLabel.setText("Fix name:");
        fixNameLabel.setZz_i18n("Util.DbFixRunner.ClassNameLabel");
        mainPanel.add(fixNameLabel, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        closeButton = new JClose();
        closeButton.setIconVisible(false);
        buttonPanel.add(closeButton, new GridConstraints(0, 2, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
        runButton = new MgButton();
        runButton.setActionCommand("RunClass");
        runButton.setText("Run");
        runButton.setZz_i18n("Util.DbFixRunner.RunButtonLabel");
        buttonPanel.add(runButton, new GridConstraints(0, 1, 1, 1, 4, 0, 5, 0, null, null, null, 0, false));
        logoutUserAfterOperationCheckBox = new MgCheckBox();
        logoutUserAfterOperationCheckBox.setText("Logout user after operation finishes");
        logoutUserAfterOperationCheckBox.setZz_i18n("Util.DbFixRunner.AfterOperationFinishedDescLabel");
        buttonPanel.add(logoutUserAfterOperationCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    }

    /**
     * Returns the inner form panel, not this wrapper panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
