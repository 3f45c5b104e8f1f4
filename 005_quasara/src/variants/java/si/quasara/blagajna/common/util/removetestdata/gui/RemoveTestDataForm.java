package si.quasara.blagajna.common.util.removetestdata.gui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class RemoveTestDataForm extends JPanel implements ActionComponent {
    private MgCheckBox renumberCheckbox;
    private JDateIntervalChooser dateIntervalField;
    private JPanel mainPanel;
    private JOk okButton;
    private MgCheckBox deleteSalesOrdersCheckbox;
    private MgCheckBox deletePurchaseOrdersCheckbox;
    private MgRadioButton everythingCheckBox;
    private MgRadioButton onlySelectedCheckBox;

    enum State {
        DELETING_SALES, DELETING_PURCHASES
    }

    ;

    private static final Logger LOG = Logger.getLogger(RemoveTestDataForm.class);

    public RemoveTestDataForm() {
        putClientProperty("title", I18n.i18n("RemoveTestDataForm.Title",
                "Remove Test Data"));
        add(mainPanel);

        everythingCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean enabled = everythingCheckBox.isSelected();
                dateIntervalField.setEnabled(!enabled);
                deleteSalesOrdersCheckbox.setEnabled(!enabled);
                deletePurchaseOrdersCheckbox.setEnabled(!enabled);
            }
        });

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String answer = MgOptionPane.showTextInputDialog(okButton,
                        I18n.i18n("RemoveTestDataForm.Confirmation", "This action may cause you data loss.\n" +
                                "To confirm deletion, please enter the name of the database (database name is {0})",
                                AdvantikDatabaseUtils.getDatabaseName()),
                        I18n.i18n("RemoveTestDataForm.Confirmation.Title", "Confirm deletion"));
                if (answer == null)
                    return;

                if (answer.equals(AdvantikDatabaseUtils.getDatabaseName())) {
                    fireActionPerformed("Close");
                    doWork();
                } else {
                    MgOptionPane.showMessageDialog(okButton,
                            I18n.i18n("RemoveTestDataForm.IncorrectDatabaseName",
                                    "You have not entered the correct database name. Data will not be deleted."));
                }
            }
        });
    }

    private void doWork() {
        final DateTimeInterval dateInterval = dateIntervalField.getDateTimeInterval();
        final boolean deleteEverything = everythingCheckBox.isSelected();
        final boolean deleteSalesOrders = deleteSalesOrdersCheckbox.isSelected();
        final boolean deletePurchaseOrders = deletePurchaseOrdersCheckbox.isSelected();
        final boolean renumberRemainingOrders = renumberCheckbox.isSelected();

        if (!deleteEverything && dateInterval == null) {
            throw new UserException(I18n.i18n("Util.RemoveTestDataForm.DateIntervalIsNullException",
                    "Please enter date range!"));
        }

        LongRunningTaskUtils.runTask(this, new InterruptibleLongRunningTask() {
            private volatile boolean stopWork;
            private State state;

            @Override
            public void interrupt(SwingWorker worker) {
                stopWork = true;
            }

            @Override
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                if (deleteEverything)
                    deleteAllOrders();
                else {
                    deleteEventsWithoutOrders();

                    if (deleteSalesOrders) {
                        state = State.DELETING_SALES;
                        deleteOrders("SalesOrder", progressCallBack);
                    }
                    if (stopWork)
                        return;
                    if (deletePurchaseOrders) {
                        state = State.DELETING_PURCHASES;
                        deleteOrders("PurchaseOrder", progressCallBack);
                    }
                    if (stopWork)
                        return;
                }

                if (renumberRemainingOrders)
                    renumberRemainingOrders(deleteSalesOrders, deletePurchaseOrders);

                removeUsersFromQuickLoginButtons();
                removeManagersTaxNumber();
            }

            private void deleteEventsWithoutOrders() {
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    Query q = session.createQuery("FROM OrderEvent WHERE order IS NULL");
                    for (Object o : q.list()) {
                        OrderEvent event = (OrderEvent) o;
                        event.delete(session);
                    }
                    tx.commit();
                } catch (Exception e) {
                    // ignore
                } finally {
                    session.close();
                }
            }

            private void deleteAllOrders() {
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    TestDataRemover.removeTestData(session);
                    tx.commit();
                } finally {
                    session.close();
                }
            }

            private void deleteOrders(String className, ProgressCallBack progressCallBack) {
                int done = 0;
                Session session = HibernateUtils.createSession();
                Query q;
                long count;
                try {
                    q = session.createQuery("SELECT COUNT(*) FROM " + className + " " +
                            DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateIntervalField.getDateTimeInterval(),
                                    "createdTimestamp"));
                    DateTimeInterval.Hql.setQueryParameters(q, dateIntervalField.getDateTimeInterval());
                    count = (Long) q.iterate().next();
                    progressCallBack.updateProgress(0);

                    Transaction tx = session.beginTransaction();
                    if ("SalesOrder".equals(className)) {
                        // Delete the inventory revisions of the sales orders in the interval.
                        q = session.createQuery("SELECT ir FROM InventoryRevision ir WHERE EXISTS (SELECT 1 FROM " +
                                "SalesOrder o WHERE o.inventoryRevision = ir " +
                                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateIntervalField.getDateTimeInterval(), "o.createdTimestamp") + ")");
                        DateTimeInterval.Hql.setQueryParameters(q, dateIntervalField.getDateTimeInterval());
                        for (InventoryRevision ir : (List<InventoryRevision>) q.list()) {
                            ir.delete(session);
                        }
                    }
                    tx.commit();
                } finally {
                    session.close();
                }

                boolean hasOrders;
                do {
                    session = HibernateUtils.createSession();
                    try {
                        Transaction tx = session.beginTransaction();
                        session.createSQLQuery("ALTER TABLE invoices DISABLE TRIGGER invoices_prevent_delete").executeUpdate();
                        q = session.createQuery("FROM " + className + " " +
                                DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateIntervalField.getDateTimeInterval(),
                                        "createdTimestamp"));
                        DateTimeInterval.Hql.setQueryParameters(q, dateIntervalField.getDateTimeInterval());
                        q.setMaxResults(10);
                        hasOrders = false;
                        for (Order order : (List<Order>) q.list()) {
                            order.delete(session, false);
                            ++done;
                            hasOrders = true;
                        }
                        if (stopWork) {
                            tx.rollback();
                            return;
                        }
                        session.flush();
                        session.createSQLQuery("ALTER TABLE invoices ENABLE TRIGGER invoices_prevent_delete").executeUpdate();
                        tx.commit();
                        if (done % 100 == 0)
                            LOG.info(done + " orders deleted by " + User.currentUser().getUsername());
                    } finally {
                        session.close();
                    }
                    progressCallBack.updateProgress((int) ((done * 100.0) / count));
                } while (hasOrders);
            }

            private void renumberRemainingOrders(boolean salesOrders, boolean purchaseOrders) {
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    Date today = new Date();
                    // Only the numberings renumbered below are reset, unless everything was deleted.
                    List<DocumentNumbering> renumbered = new ArrayList<DocumentNumbering>();
                    if (salesOrders)
                        renumbered.addAll(Arrays.asList(DocumentNumbering.SALES_ORDER_NUMBERING, DocumentNumbering.DISPATCH_DOCUMENT_NUMBERING,
                                DocumentNumbering.INVOICE_NUMBERING, DocumentNumbering.QUOTATION_NUMBERING));
                    if (purchaseOrders)
                        renumbered.addAll(Arrays.asList(DocumentNumbering.PURCHASE_ORDER_NUMBERING, DocumentNumbering.RECEIPT_DOCUMENT_NUMBERING));
                    try {
                        for (DocumentNumbering numbering : deleteEverything ? Arrays.asList(DocumentNumbering.values()) : renumbered) {
                            resetNumbering(numbering.getSequenceName(today), session);
                        }
                    } catch (InterruptedException e) {
                        tx.rollback();
                        return;
                    }
                    tx.commit();
                    tx = session.beginTransaction();

                    // The reset sequences are this year's, so this year's orders older than the
                    // deleted interval are renumbered too.
                    DateTimeInterval afterDeleted = new DateTimeInterval(dateInterval == null ? null
                            : DateUtils.min(dateInterval.getToDate(), DateUtils.truncToYear(today)), null);
                    for (Order order : OrderDAO.getInstance(session).find(afterDeleted)) {
                        if (salesOrders && order instanceof SalesOrder) {
                            SalesOrder salesOrder = (SalesOrder) order;
                            salesOrder.setNumber(DocumentNumbering.SALES_ORDER_NUMBERING.getNextNumber(
                                    session, salesOrder.getCreatedTimestamp()));
                            for (OrderEvent event : salesOrder.getEvents()) {
                                if (event instanceof DispatchEvent) {
                                    DispatchEvent dispatchEvent = (DispatchEvent) event;
                                    DispatchDocument dispatchDocument = dispatchEvent.getDispatchDocument();
                                    if (dispatchDocument != null)
                                        dispatchDocument.setNumber(DocumentNumbering.DISPATCH_DOCUMENT_NUMBERING.getNextNumber(
                                                session, dispatchDocument.getDocumentTimestamp()));
                                }
                            }
                            for (Invoice invoice : salesOrder.getInvoices()) {
                                invoice.setNumber(DocumentNumbering.INVOICE_NUMBERING.getNextNumber(
                                        session, invoice.getDocumentTimestamp()));
                            }
                            for (Quotation quotation : salesOrder.getQuotations()) {
                                quotation.setNumber(DocumentNumbering.QUOTATION_NUMBERING.getNextNumber(
                                        session, quotation.getDocumentTimestamp()));
                            }
                        }
                        if (purchaseOrders && order instanceof PurchaseOrder) {
                            PurchaseOrder purchaseOrder = (PurchaseOrder) order;
                            purchaseOrder.setNumber(DocumentNumbering.PURCHASE_ORDER_NUMBERING.getNextNumber(
                                    session, purchaseOrder.getCreatedTimestamp()));
                            for (OrderEvent event : purchaseOrder.getEvents()) {
                                if (event instanceof ReceiptEvent) {
                                    ReceiptEvent receiptEvent = (ReceiptEvent) event;
                                    ReceiptDocument receiptDocument = receiptEvent.getReceiptDocument();
                                    if (receiptDocument != null)
                                        receiptDocument.setNumber(DocumentNumbering.RECEIPT_DOCUMENT_NUMBERING.getNextNumber(
                                                session, receiptDocument.getDocumentTimestamp()));
                                }
                            }
                        }
                    }
                    if (stopWork) {
                        tx.rollback();
                        return;
                    }
                    tx.commit();
                } finally {
                    session.close();
                }
            }

            private void resetNumbering(String sequenceName, Session session) throws InterruptedException {
                // Erasing empties the whole numbering table, so only a run that deleted everything erases.
                if (deleteEverything)
                    NumberGenerator.getInstance(sequenceName).eraseAllNumberingData(session.connection());
                else
                    NumberGenerator.getInstance(sequenceName).reset(session.connection(), 1);
            }

            @Override
            public String getTitle() {
                return I18n.i18n("Util.RemoveTestDataForm.DialogTitle", "Removing Test Data");
            }

            @Override
            public String getMajorText() {
                if (state == State.DELETING_SALES)
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingSales",
                            "Sales orders are being removed. This may take a while...");
                else
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingPurchases",
                            "Purchase orders are being removed. This may take a while...");
            }

            @Override
            public String getMinorText() {
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
            }
        });
    }

    private void removeManagersTaxNumber() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                Query query = session.createQuery("SELECT p \n" +
                                "FROM User u\n" +
                                "JOIN u.party p \n" +
                                "WHERE username = 'direktor'"
                );
                List<Party> parties = query.list();
                for (Party party: parties) {
                    party.setVatNumber(null);
                    party.save();
                }
                tx.commit();
            } finally {
                if (tx.isActive())
                    tx.rollback();
            }
        } finally {
            session.close();
        }

    }

    private void removeUsersFromQuickLoginButtons() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery("UPDATE QuickLoginButton SET user = null").executeUpdate();
                tx.commit();
            } finally {
                if (tx.isActive())
                    tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
            actionListener.actionPerformed(actionEvent);
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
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
        mainPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setEnabled(false);
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("Util.RemoveTestDataForm.DateIntervalLabel");
        mainPanel.add(mgLabel1, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        dateIntervalField = new JDateIntervalChooser();
        dateIntervalField.setEnabled(false);
        mainPanel.add(dateIntervalField, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        renumberCheckbox = new MgCheckBox();
        renumberCheckbox.setSelected(true);
        renumberCheckbox.setText("Renumber remaining orders and reset numbers");
        renumberCheckbox.setZz_i18n("Util.RemoveTestDataForm.RenumberCheckbox");
        mainPanel.add(renumberCheckbox, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new JOk();
        mainPanel.add(okButton, new com.intellij.uiDesigner.core.GridConstraints(7, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        deleteSalesOrdersCheckbox = new MgCheckBox();
        deleteSalesOrdersCheckbox.setEnabled(false);
        deleteSalesOrdersCheckbox.setText("Delete sales orders");
        deleteSalesOrdersCheckbox.setZz_i18n("Util.RemoveTestDataForm.DeleteSalesLabel");
        mainPanel.add(deleteSalesOrdersCheckbox, new com.intellij.uiDesigner.core.GridConstraints(3, 1, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deletePurchaseOrdersCheckbox = new MgCheckBox();
        deletePurchaseOrdersCheckbox.setEnabled(false);
        deletePurchaseOrdersCheckbox.setText("Delete purchase orders");
        deletePurchaseOrdersCheckbox.setZz_i18n("Util.RemoveTestDataForm");
        mainPanel.add(deletePurchaseOrdersCheckbox, new com.intellij.uiDesigner.core.GridConstraints(4, 1, 1, 2, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        everythingCheckBox = new MgRadioButton();
        everythingCheckBox.setSelected(true);
        everythingCheckBox.setText("Delete everything");
        everythingCheckBox.setZz_i18n("Util.RemoveTestDataForm.DeleteAllCheckbox");
        mainPanel.add(everythingCheckBox, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlySelectedCheckBox = new MgRadioButton();
        onlySelectedCheckBox.setEnabled(false);
        onlySelectedCheckBox.setSelected(false);
        onlySelectedCheckBox.setText("Delete only in selected date interval");
        onlySelectedCheckBox.setZz_i18n("Util.RemoveTestDataForm.DeleteInIntervalCheckbox");
        mainPanel.add(onlySelectedCheckBox, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Izbrisana bo dav\u010dna \u0161tevilka uporabnika direktor.");
        mainPanel.add(mgLabel2, new com.intellij.uiDesigner.core.GridConstraints(6, 0, 1, 3, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(onlySelectedCheckBox);
        buttonGroup.add(everythingCheckBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
