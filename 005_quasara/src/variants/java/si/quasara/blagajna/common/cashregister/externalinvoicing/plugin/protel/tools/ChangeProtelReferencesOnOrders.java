package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.tools;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

/**
 * Form for marking orders between two dates as already transferred to protel (invoiced) or as NOT transferred.
 *
 */
public class ChangeProtelReferencesOnOrders extends JPanel implements ActionComponent {
    private JPanel mainPanel;
    private JDateIntervalChooser dateIntervalChooser;
    private MgButton applyChangeButton;
    private JClose closeButton;
    private MgRadioButton markAsTransferredRadioButton;
    private MgRadioButton markAsNotTransferredRadioButton;
    private Set<DocumentNumber> processedInvoices = new HashSet<DocumentNumber>();

    public ChangeProtelReferencesOnOrders() {
        super();
        $$$setupUI$$$();
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        add(mainPanel);
        applyChangeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                markOrders(dateIntervalChooser.getDateTimeInterval());
            }
        });
        closeButton.addActionListener(new ForwardingActionListener(this, true, "Close"));
    }

    private void markOrders(final DateTimeInterval dateTimeInterval) {
        applyChangeButton.setEnabled(false);
        final JInternalFrame f = MgWidgetUtils.getAncestorOfClass(JInternalFrame.class, this);
        f.pack();
        LongRunningTaskUtils.runTask(this, new InterruptibleLongRunningTask() {

            volatile boolean interrupt = false;
            @SuppressWarnings("unused")
            private int unMarkUpdateCount;

            public void interrupt(SwingWorker swingWorker) {
                this.interrupt = true;
            }

            public void run(ProgressCallBack progressCallBack) {
                processedInvoices.clear();
                progressCallBack.updateProgress(null);
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    if (markAsTransferredRadioButton.isSelected()) {
                        markInvoices(session);
                        markVoidedInvoices(session);
                    } else if (markAsNotTransferredRadioButton.isSelected()) {
                        unMarkInvoices(session);
                    }
                    if (interrupt) {
                        tx.rollback();
                    } else {
                        tx.commit();
                    }
                } finally {
                    session.close();
                }
            }

            /**
             * Set ProtelRequestReference.cancellationTransactionNumber to blagajna-specific "cancellation" number
             */
            @SuppressWarnings("unchecked")
            private void markVoidedInvoices(Session session) {
                Query query = session.createQuery("SELECT i.number, pr.id FROM Invoice i JOIN i.order o, SalesOrder so JOIN so.protelRequestReference pr WHERE o = so AND i.cancelled = true AND pr.cancellationTransactionNumber IS NULL " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "i.documentTimestamp"));
                DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
                for (Iterator iterator = query.iterate(); iterator.hasNext() && !interrupt;) {
                    Object[] info = (Object[]) iterator.next();
                    DocumentNumber invoiceNumber = (DocumentNumber) info[0];
                    Long referenceId = (Long) info[1];
                    processedInvoices.add(invoiceNumber);
                    ProtelRequestReference protelRequestReference = (ProtelRequestReference) session.get(ProtelRequestReference.class, referenceId);
                    protelRequestReference.setCancellationTransactionNumber(DummyProtelRequestReference.DUMMY_TRANSACTION_NUMBER);
                    protelRequestReference.save(session);
                }
            }

            /**
             * create ProtelRequestReference with fake / dummy transactionNumber.
             */
            @SuppressWarnings("unchecked")
            private void markInvoices(Session session) {
                Query query = session.createQuery("SELECT i.number, so.id, i.cancelled FROM Invoice i JOIN i.order o, SalesOrder so WHERE o = so AND so.protelRequestReference IS NULL " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "i.documentTimestamp"));
                DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
                for (Iterator iterator = query.iterate(); iterator.hasNext() && !interrupt;) {
                    Object[] info = (Object[]) iterator.next();
                    DocumentNumber invoiceNumber = (DocumentNumber) info[0];
                    Long orderId = (Long) info[1];
                    Boolean cancelled = (Boolean) info[2];
                    processedInvoices.add(invoiceNumber);
                    SalesOrder order = (SalesOrder) session.get(SalesOrder.class, orderId);
                    order.setProtelRequestReference(new DummyProtelRequestReference());
                    if (cancelled) {
                        order.getProtelRequestReference().setCancellationTransactionNumber(DummyProtelRequestReference.DUMMY_TRANSACTION_NUMBER);
                    }
                    order.save(session);
                }
            }

            private void unMarkInvoices(Session session) {
                String hql = "" +
                        "UPDATE SalesOrder so " +
                        "SET so.protelRequestReference = null " +
                        "WHERE EXISTS (SELECT 1 \n" +
                        "FROM Invoice i \n" +
                        "WHERE i.order.id = so.id \n" +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "i.documentTimestamp") + ")";
                Query query = session.createQuery(hql);
                DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
                unMarkUpdateCount = query.executeUpdate();
                query = session.createQuery("DELETE FROM ProtelRequestReference prr WHERE prr NOT IN (SELECT so.protelRequestReference FROM SalesOrder so)");

                hql = "" +
                        "UPDATE ProtelRequestReference prr " +
                        "SET prr.cancellationTransactionNumber = null " +
                        "WHERE EXISTS (SELECT 1 \n" +
                        "FROM CancelInvoiceEvent cie \n" +
                        "JOIN cie.order o, SalesOrder so \n" +
                        "WHERE o.id = so.id \n" +
                        "AND so.protelRequestReference.id = prr.id \n" +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "cie.timestamp") + ")";
                query = session.createQuery(hql);
                DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
            }

            public String getTitle() {
                return I18n.i18n("ChangeProtelReferencesOnOrders.RunningTitle", "Running ...");
            }

            public String getMajorText() {
                return I18n.i18n("MarkOrdersAsTransferredToProtelForm.RunningMessage", "Marking orders ...");
            }

            public String getMinorText() {
                return null;
            }

            public boolean isMinorTextVisible() {
                return false;
            }

            public void performAfterCompletion() {
                MgOptionPane.showMessageDialog(ChangeProtelReferencesOnOrders.this,
                        "Change completed. " +
                                "\nProcessed invoices: " + (markAsTransferredRadioButton.isSelected() ? processedInvoices.size() + "\n(" + buildProcessedNumbersString() + ")" : unMarkUpdateCount));
                applyChangeButton.setEnabled(true);
            }

            private String buildProcessedNumbersString() {
                int max = 12;
                return StringUtils.build(processedInvoices, ",", max) + (processedInvoices.size() > max ? "..." : "");
            }
        });
    }

    public void addActionListener(ActionListener actionListener) {
        this.listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String command) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : this.listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(actionEvent);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("MarkOrdersAsTransferedToProtelForm.DateIntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new JClose();
        mainPanel.add(closeButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        applyChangeButton = new MgButton();
        applyChangeButton.setText("Apply change");
        applyChangeButton.setZz_i18n("MarkOrdersAsTransferedToProtelForm.ApplyChangeButton");
        mainPanel.add(applyChangeButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        markAsTransferredRadioButton = new MgRadioButton();
        markAsTransferredRadioButton.setSelectedDefault(true);
        markAsTransferredRadioButton.setText("Mark as transfered");
        markAsTransferredRadioButton.setZz_i18n("MarkOrdersAsTransferredToProtelForm.MarkOrdersRadioButton");
        panel1.add(markAsTransferredRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        markAsNotTransferredRadioButton = new MgRadioButton();
        markAsNotTransferredRadioButton.setText("Mark as NOT transfered");
        markAsNotTransferredRadioButton.setZz_i18n("MarkOrdersAsTransferredToProtelForm.UnmarkOrdersRadioButton");
        panel1.add(markAsNotTransferredRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Action:");
        mgLabel2.setZz_i18n("MarkOrdersAsTransferredToProtelForm.ActionTypeLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(dateIntervalChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
