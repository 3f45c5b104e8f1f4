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
import java.util.EventListener;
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

public class DbFixRunner extends JPanel implements ActionComponent{

    private JPanel mainPanel;
    private MgButton runButton;
    private JClose closeButton;
    private JTable fixesTable;
    private MgCheckBox logoutUserAfterOperationCheckBox;
    private List<Triplet<Class, String, String>> fixes;

    public DbFixRunner() {
        super(new BorderLayout(0, 0));
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("DbFixRunner.Title", "Various database fixes"));
        add(mainPanel);
        closeButton.addActionListener(new ForwardingActionListener(this, true));
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedRow = fixesTable.getSelectedRow();
                if (selectedRow < 0) {
                    return;
                }
                runButton.setEnabled(false);
                closeButton.setEnabled(false);
                try {
                    final DbFix dbFix = (DbFix)fixes.get(selectedRow).getFirst().newInstance();
                    if (dbFix instanceof DbFixWithGUI) {
                        if (!((DbFixWithGUI)dbFix).showForm()) {
                            runButton.setEnabled(true);
                            closeButton.setEnabled(true);
                            return;
                        }
                    }
                    runFix(DbFixRunner.this, dbFix, new Runnable() {
                        @Override
                        public void run () {
                            runButton.setEnabled(true);
                            closeButton.setEnabled(true);
                            dbFix.performAfterCompletion();
                            if (logoutUserAfterOperationCheckBox.isSelected()) {
                                fireActionPerformed("Logout");
                            }
                        }
                    });

                } catch (IllegalAccessException ex) {
                    showErrorMessage(ex);
                } catch (InstantiationException ex) {
                    showErrorMessage(ex);
                }
            }
        });
    }

    public static void runFix(JComponent owner, DbFix dbFix) {
        runFix(owner, dbFix, new Runnable() {
            @Override
            public void run() {}
        });
    }

    public static void runFix(JComponent owner, final DbFix dbFix, final Runnable afterCompletionRunnable) {
        LongRunningTaskUtils.runTask(owner, new LongRunningTask() {
            @Override
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                dbFix.run(progressCallBack);
            }

            @Override
            public String getTitle() {
                return "Running " + dbFix.getClass().getSimpleName();
            }

            @Override
            public String getMajorText() {
                return dbFix.getDescription();
            }

            @Override
            public String getMinorText() {
                return dbFix.getProgressText();
            }

            @Override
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
        JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
        frame.setClosable(false);
        frame.setIconifiable(false);
    }

    private void showErrorMessage(Exception ex) {
        UserExceptionDialog.showError(this, I18n.i18n("Util.DbFixRunner.Exception", "<html>Class {0} could not be " +
                "run successfully: <br>{1}</html>", new Object[]{fixes.get(fixesTable.getSelectedRow()).getSecond(), ExceptionUtils.getStackTraceAsString(ex)}));
        runButton.setEnabled(true);
        closeButton.setEnabled(true);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        EventListener[] eventListeners = listenerList.getListeners(ActionListener.class);
        for (EventListener eventListener : eventListeners) {
            ((ActionListener)eventListener).actionPerformed(actionEvent);
        }
    }

    private void createUIComponents() {
        Class[] classes = new Class[]{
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
                FixPaymentsIndex.class,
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
                SynchronizeDeletedFlagsCatalogAndProducts.class
        };
        fixes = new ArrayList<Triplet<Class, String, String>>();
        for (Class aClass : classes) {
            String className = aClass.getCanonicalName();
            if (className == null ||
                    className.endsWith("DbFix") || className.endsWith("DbFixRunner")) {
                continue;
            }
            try {
                DbFix dbFix = (DbFix)aClass.newInstance();
                fixes.add(new Triplet<Class, String, String>(aClass, className.substring(aClass.getPackage().getName().length()+1),
                        dbFix.getDescription()));
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        Collections.sort(fixes, new Comparator<Triplet<Class, String, String>>() {
            @Override
            public int compare(Triplet<Class, String, String> o1, Triplet<Class, String, String> o2) {
                return o1.getSecond().compareToIgnoreCase(o2.getSecond());
            }
        });
        fixesTable = new JTable(new DefaultTableModel(
                new String[]{"Ime", "Opis"}, fixes.size()) {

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

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        scrollPane1.setViewportView(fixesTable);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Fix name:");
        mgLabel1.setZz_i18n("Util.DbFixRunner.ClassNameLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        closeButton.setIconVisible(false);
        panel1.add(closeButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        runButton = new MgButton();
        runButton.setActionCommand("RunClass");
        runButton.setText("Run");
        runButton.setZz_i18n("Util.DbFixRunner.RunButtonLabel");
        panel1.add(runButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        logoutUserAfterOperationCheckBox = new MgCheckBox();
        logoutUserAfterOperationCheckBox.setText("Logout user after operation finishes");
        logoutUserAfterOperationCheckBox.setZz_i18n("Util.DbFixRunner.AfterOperationFinishedDescLabel");
        panel1.add(logoutUserAfterOperationCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
