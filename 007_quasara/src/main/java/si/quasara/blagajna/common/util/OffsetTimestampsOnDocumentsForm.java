/*
 * Shifts every stored timestamp on a list of sales orders by a signed number of seconds. It does
 * this for each order's own times and for the times on its order events, card events, payments and
 * documents, then saves everything. The constructor builds the grid UI and wires the change
 * button. That button checks the seconds field, runs the inner action inside one Hibernate session
 * and transaction, shows a success message and fires a "Close" event. Action listeners live in the
 * listenerList inherited from the Swing component, so addActionListener and fireActionPerformed
 * share that one store.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class OffsetTimestampsOnDocumentsForm
        extends JPanel
        implements ActionComponent {

    private JClose closeButton;

    private JPanel mainPanel;
    private MgButton changeButton;
    private MgIntegerField offsetSecondsIntegerField;

    /**
     * The order summaries are captured by the button listener and only read when the user applies
     * the change, so the list should not be altered between construction and the click.
     */
    public OffsetTimestampsOnDocumentsForm(List<SalesOrderSummary> orderSummaries) {
        $$$setupUI$$$();
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        add(mainPanel);

        changeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null value means the field holds no usable integer. Throwing here stops the
                // handler before any session is opened, so no data is touched.
                if (offsetSecondsIntegerField.getValue() == null) {
                    throw new ValidationException(I18n.i18n("OffsetTimestampsOnDocumentsForm.EnterSecondsMessage",
                            "Please enter valid number for seconds!"));
                }

                // Runs synchronously. If it throws, the success dialog and the close event below
                // are skipped and the form stays open.
                new OffsetTimestampsOnDocumentsAction().offsetDocuments(orderSummaries,
                        offsetSecondsIntegerField.getValue());

                MgOptionPane.showMessageDialog(OffsetTimestampsOnDocumentsForm.this,
                        I18n.i18n("OffsetTimestampsOnDocumentsForm.SuccessMessage", "Offset done."));

                // Uses the same "Close" command the close button forwards, so whoever listens can
                // treat both paths alike.
                fireActionPerformed("Close");
            }
        });
        closeButton.addActionListener(new ForwardingActionListener(this, true, "Close"));
    }

    /**
     * Holds the database work apart from the UI. Its methods are private but still callable from
     * the enclosing form's listener.
     */
    private class OffsetTimestampsOnDocumentsAction {

        /**
         * All orders share one session and one transaction. commit is reached only if every save
         * and the inventory recalculation succeed, and the session is closed in finally either
         * way.
         */
        private void offsetDocuments(List<SalesOrderSummary> orderSummaries, Integer offsetSeconds) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                for (SalesOrderSummary orderSummary : orderSummaries) {
                    // Loads the order through the given session so the changes below are made on
                    // objects bound to the transaction that later commits.
                    SalesOrder order = orderSummary.getDataObject(session);
                    order.setCreatedTimestamp(offsetTimestamp(offsetSeconds, order.getCreatedTimestamp()));
                    order.setDateReceived(offsetTimestamp(offsetSeconds, order.getDateReceived()));
                    order.setRequestedDeliveryTimestamp(
                            offsetTimestamp(offsetSeconds, order.getRequestedDeliveryTimestamp()));
                    for (OrderEvent event : order.getEvents()) {
                        event.setTimestamp(offsetTimestamp(offsetSeconds, event.getTimestamp()));
                    }
                    for (CardEvent cardEvent : order.getCardEvents()) {
                        cardEvent.setTimestamp(offsetTimestamp(offsetSeconds, cardEvent.getTimestamp()));
                    }
                    for (Payment payment : order.getPayments()) {
                        payment.setTimestamp(offsetTimestamp(offsetSeconds, payment.getTimestamp()));
                        // Each payment is saved on its own right after its timestamp shifts.
                        payment.save(session);
                    }
                    // Only documentTimestamp and editedTimestamp are shifted on every document.
                    // Invoices also get their event, credit-note confirmation and dispatch dates
                    // shifted below.
                    for (Document document : order.getDocuments()) {
                        document.setDocumentTimestamp(offsetTimestamp(offsetSeconds, document.getDocumentTimestamp()));
                        document.setEditedTimestamp(offsetTimestamp(offsetSeconds, document.getEditedTimestamp()));
                        if (document instanceof Invoice) {
                            Invoice invoice = (Invoice)document;
                            invoice.setEventTimestamp(offsetTimestamp(offsetSeconds, invoice.getEventTimestamp()));
                            invoice.setCreditNoteConfirmationDate(
                                    offsetTimestamp(offsetSeconds, invoice.getCreditNoteConfirmationDate()));
                            // The dispatch interval is replaced with a new DateTimeInterval rather
                            // than changed in place, and only when one exists. Each end goes
                            // through offsetTimestamp, so a null end stays null.
                            if (invoice.getDispatchDateInterval() != null) {
                                DateTimeInterval dispatchDateInterval = invoice.getDispatchDateInterval();
                                invoice.setDispatchDateInterval(
                                        new DateTimeInterval(
                                                offsetTimestamp(offsetSeconds, dispatchDateInterval.getFromDate()),
                                                offsetTimestamp(offsetSeconds, dispatchDateInterval.getToDate())));
                            }
                            // Invoices are saved through the two-argument overload with true.
                            // Other documents use the plain save in the else branch.
                            invoice.save(session, true);
                        } else {
                            document.save(session);
                        }
                    }
                    // The order itself is saved after all of its payments and documents.
                    order.save(session);
                }
                // Inventory is recalculated once, after all orders are changed and before commit,
                // so the recalculation sees the shifted values in the same transaction.
                InventoryUtils.recalculateInventory(session);
                tx.commit();
            } finally {
                session.close();
            }
        }

        /**
         * Returns null for a null timestamp so optional dates stay unset. Otherwise it adds the
         * offset, for example -3600 turns 10:00:00 into 09:00:00. offsetSeconds is not null here
         * because the button handler rejects an empty field first.
         */
        private Date offsetTimestamp(Integer offsetSeconds, Date timestamp) {
            if (timestamp == null) {
                return null;
            } else {
                return DateUtils.addSeconds(timestamp, offsetSeconds);
            }
        }
    }

    /**
     * Lays out a 3×3 grid. The label and seconds field sit in row 0, the hint about negative
     * values in row 1 column 1, and the change and close buttons in row 2 columns 1 and 2. Each
     * widget's text is paired with a setZz_i18n key.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        changeButton = new MgButton();
        // The change button's listener never reads the event's action command, so this value does
        // not affect what it does.
        changeButton.setActionCommand("OpenOrders");
        changeButton.setText("Apply change");
        changeButton.setZz_i18n("OffsetTimestampsOnDocuments.ApplyChange");
        mainPanel.add(changeButton,
                new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new JClose();
        mainPanel.add(closeButton,
                new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Offset in seconds:");
        mgLabel1.setZz_i18n("OffsetTimestampsOnDocuments.OffsetInSeconds");
        mainPanel.add(mgLabel1,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        offsetSecondsIntegerField = new MgIntegerField();
        mainPanel.add(offsetSecondsIntegerField,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("* enter negative value for back in time offset");
        mgLabel2.setZz_i18n("OffsetTimestampsOnDocuments.Instructions");
        mainPanel.add(mgLabel2,
                new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same mainPanel the constructor adds into this form.
        return mainPanel;
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Stores the listener in the inherited listenerList, which fireActionPerformed reads.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ACTION_PERFORMED event with this form as source and hands it to each registered
     * listener in the order getListeners returns them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
