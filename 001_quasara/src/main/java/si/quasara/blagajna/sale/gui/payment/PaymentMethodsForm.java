/*
 * Manages payment methods in a table-plus-edit-form screen that loads stored methods on open and
 * guards add, clone and delete by the current user's hardcoded status and by whether each method's
 * type is editable. Two maintenance paths rewrite stored references. A join action lets
 * PaymentMethodsJoinForm pick which of the selected methods remains, then joinPaymentMethods
 * repoints payments, internal balance events and the global default before deleting the other. A
 * delete path can first repoint payments and balance events to a replacement chosen in
 * PaymentMethodDeleteOptionForm. Each database change runs in its own Hibernate session, which is
 * closed in a finally block.
 */
package si.quasara.blagajna.sale.gui.payment;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SortOrder;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Table of payment methods bound to PaymentMethodForm for editing; the overridden handlers add
 * permission and reference checks before deferring to the base class.
 */
public class PaymentMethodsForm extends JTableAndEditForm<PaymentMethodForm, PaymentMethod> {
    public PaymentMethodsForm() {
        // Column layout comes from getTableColumnProviders, and rows are filled straight after
        // with whatever PaymentMethodDAO.findAll returns on the list session.
        super(I18n.i18n("PaymentMethodsForm.Title", "Payment methods"), new JSuperTable(getTableColumnProviders()));

        updateTable(PaymentMethodDAO.getInstance(getListSession()).findAll());

        // Row action that merges selected payment methods into one; its enablement is narrowed
        // further by tableSelectionChanged below.
        SuperTableAction joinAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PaymentMethodsForm.JoinAction", "Join", "", "Join with another payment method"), false, false, true) {
            @Override
            public void performAction(ActionEvent e) {
                List<PaymentMethod> paymentMethods = getSelectedDataObjects();
                // More than two selected rows are refused with a BusinessException before any
                // dialog is built.
                if (paymentMethods.size() > 2) {
                    throw new BusinessException(I18n.i18n("PaymentMethodsForm.CannotJoinMoreThanTwoEntriesException", "You can only join two records"));
                }
                final PaymentMethodsJoinForm paymentMethodsJoinForm = new PaymentMethodsJoinForm();
                // The join form takes the first selected method as the default remaining one and
                // treats the other as the one to delete.
                paymentMethodsJoinForm.setSelectedPaymentMethods(paymentMethods);
                final MgDialog dialog = new MgDialog(PaymentMethodsForm.this, I18n.i18n("PaymentMethodsForm.JoinWith", "Join"), true, paymentMethodsJoinForm);
                paymentMethodsJoinForm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Only the OK command leads to the join; any other command skips straight
                        // to dispose.
                        if ("OK".equals(e.getActionCommand())) {
                            // The confirmation names the method that will disappear, as currently
                            // implied by the join form's combo selection.
                            MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(paymentMethodsJoinForm, I18n.i18n("PaymentMethodsForm.JoinConfirmMessage", "Payment methods will be joined and {0} will be deleted afterwards. Are you sure you wish to continue?", new Object[]{paymentMethodsJoinForm.getPaymentMethodToDelete().getName()}), I18n.i18n("PaymentMethodsForm.JoinConfirmTitle", "Confirm payment method join"), MgOptionPane.OptionType.OK_CANCEL_OPTION);
                            if (optionPaneAnswer == MgOptionPaneAnswer.OK) {
                                // The database join runs first, and the row leaves the table model
                                // only if joinPaymentMethods returns without throwing, so a failed
                                // join leaves the table as it was.
                                joinPaymentMethods(paymentMethodsJoinForm.getRemainingPaymentMethod(), paymentMethodsJoinForm.getPaymentMethodToDelete());
                                getSuperTable().getSuperTableModel().removeElement(paymentMethodsJoinForm.getPaymentMethodToDelete());
                            }
                        }
                        // Disposed whether the user confirmed, declined the confirmation or never
                        // pressed OK.
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);

            }

            @Override
            public void tableSelectionChanged(JSuperTable table) {
                // Any selected method with a non-editable type disables the action outright;
                // otherwise the base class decides enablement from the selection.
                if (isNonEditableMethodSelected(table)) {
                    setEnabled(false);
                } else {
                    super.tableSelectionChanged(table);
                }
            }
        };
        getSuperTable().addRowAction(joinAction);
        setNavigationPanelVisible(false);
    }

    @Override
    public void handleEdit(PaymentMethod selectedObject) {
        super.handleEdit(selectedObject);
    }

    @Override
    public void handleAdd() {
        // Adding is reserved for users whose isHardcoded flag is set; everyone else gets a
        // BusinessException and the base add never runs.
        if (!User.currentUser().isHardcoded()) {
            throw new BusinessException(I18n.i18n("PaymentMethodsForm.OnlyHardcodedUserCan.Add", "Only Acme support operator can add payment methods.\\nPlease contact Acme support."));
        }
        super.handleAdd();
    }

    @Override
    protected void handleClone(EditFormDecorator<PaymentMethodForm> editFormDecorator) {
        // Two checks in order: the user must be hardcoded, then checkNonEditableMethod refuses
        // non-editable types unless the user is hardcoded first level.
        if (!User.currentUser().isHardcoded()) {
            throw new BusinessException(I18n.i18n("PaymentMethodsForm.OnlyHardcodedUserCan.Clone", "Only Acme support operator can clone payment methods.\\nPlease contact Acme support."));
        }
        checkNonEditableMethod();
        super.handleClone(editFormDecorator);
    }

    private void checkNonEditableMethod() {
        // Users with isHardcodedFirstLevel skip the type check entirely; for others, any selected
        // method whose type is not editable aborts the operation.
        if (!User.currentUser().isHardcodedFirstLevel() && isNonEditableMethodSelected(getSuperTable())) {
            PaymentMethod paymentMethod = (PaymentMethod) getSuperTable().getSelectedObject();
            throw new BusinessException(I18n.i18n("PaymentMethodsForm.EditCloneDelete.Error", "You cannot clone or delete payment method {0}.", new Object[]{paymentMethod.getName()}));
        }
    }

    private boolean isNonEditableMethodSelected(JSuperTable table) {
        for (Object selected : table.getSelectedObjects()) {
            PaymentMethod paymentMethod = (PaymentMethod) selected;
            // A method with no type counts as editable; only a non-null type whose isEditable
            // returns false blocks it.
            if (paymentMethod.getType() != null && !paymentMethod.getType().isEditable()) {
                return true;
            }
        }
        // An empty selection also yields false.
        return false;
    }

    @Override
    protected PaymentMethodForm createEditForm() {
        return new PaymentMethodForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Wrapped in an ArrayList because Arrays.asList gives a fixed-size list; the name column
        // is the only one given an explicit key and an ascending sort order.
        List<PropertyPathTableColumnProvider> tableColumnDataProviders = new ArrayList<PropertyPathTableColumnProvider>(Arrays.asList(
                new PropertyPathTableColumnProvider("name", I18n.i18n("PaymentMethodsForm.Name", "Name"), String.class, "name", SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodsForm.Type", "Type"), PaymentMethodType.class, "type"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodsForm.IsPartyRecorded", "Party recorded"), Boolean.class, "partyRecorded"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodsForm.ReturnAllowed", "Supports return amount"), Boolean.class, "returnAllowed"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodsForm.Value", "Value"), Money.class, "value"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodsForm.AvailableInPOS", "Available in POS"), Boolean.class, "availableInPOS"),
                new PropertyPathTableColumnProvider(I18n.i18n("PaymentMethodsForm.SortOrder", "Sort order"), Integer.class, "sortOrder")));
        // LastModifiedColumns.addTo receives the resizable list holding the seven columns above.
        LastModifiedColumns.addTo(tableColumnDataProviders);
        return tableColumnDataProviders;
    }

    @Override
    protected void handleDelete(boolean isHardDelete) {
        // Checks run in this order: non-editable type, hardcoded user, then catalog-product
        // references for every selected method; any of them throws before the user is asked
        // anything.
        checkNonEditableMethod();
        if (!User.currentUser().isHardcoded()) {
            throw new BusinessException(I18n.i18n("PaymentMethodsForm.EditCloneDelete.OnlyHardcodedUserCanDelete", "Only Acme support operator can delete payment methods.\nPlease contact Acme support."));
        }
        validateDeletion(getSelectedDataObjects());

        // Three-way answer: NO deletes without touching past payments, YES first moves them to a
        // replacement method, and CANCEL or any other answer does nothing.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                I18n.i18n("PaymentMethodsForm.DeleteOptionPaneMessage", "Should I alter all invoices paid with {0} to appear as if they were paid with another method?", new Object[]{getSelectedData().getName()}),
                I18n.i18n("PaymentMethodsForm.DeleteOptionPaneTitle", "Delete payment method"),
                MgOptionPane.OptionType.YES_NO_CANCEL_OPTION,
                MgOptionPane.MessageType.QUESTION_MESSAGE);

        if (answer == MgOptionPaneAnswer.NO) {
            super.handleDelete(isHardDelete);
        } else if (answer == MgOptionPaneAnswer.YES) {
            // The replacement form is built for the method reported by getSelectedData, and its
            // label names that same method.
            final PaymentMethodDeleteOptionForm form = new PaymentMethodDeleteOptionForm(getSelectedData());
            form.setLabelText(I18n.i18n("PaymentMethodsForm.MethodComboBoxLabel", "Please select a payment method wich will replace {0}:", new Object[]{getSelectedData().getName()}));
            final MgDialog dialog = new MgDialog(this,
                    I18n.i18n("PaymentMethodsForm.DeleteDialogTitle", "Delete option"),
                    form);
            // Closing the window disposes the dialog without an OK command, so nothing is
            // rewritten or deleted.
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only OK rewrites references; the dialog is disposed after either outcome.
                    if ("OK".equals(e.getActionCommand())) {
                        // A session separate from the table's list session, closed in the finally
                        // block even when a query or the base delete throws.
                        Session session = HibernateUtils.createSession();
                        try {
                            Transaction tx = session.beginTransaction();
                            // AcceptedPayment, MadePayment and InternalBalanceEvent rows are
                            // repointed in one transaction; for example, with replacement B, every
                            // AcceptedPayment that pointed at the deleted method A now points at
                            // B.
                            Query query = session.createQuery("UPDATE AcceptedPayment ape SET ape.paymentMethod " +
                                    " =:toPaymentMethod WHERE ape.paymentMethod =:fromPaymentMethod");
                            query.setParameter("fromPaymentMethod", getSelectedData());
                            query.setParameter("toPaymentMethod", form.getSelectedPaymentMethod());
                            query.executeUpdate();
                            query = session.createQuery("UPDATE MadePayment mpe SET mpe.paymentMethod " +
                                    " =:toPaymentMethod WHERE mpe.paymentMethod =:fromPaymentMethod");
                            query.setParameter("fromPaymentMethod", getSelectedData());
                            query.setParameter("toPaymentMethod", form.getSelectedPaymentMethod());
                            query.executeUpdate();
                            query = session.createQuery("UPDATE InternalBalanceEvent ibe SET ibe.paymentMethod " +
                                    " =:toPaymentMethod WHERE ibe.paymentMethod =:fromPaymentMethod");
                            query.setParameter("fromPaymentMethod", getSelectedData());
                            query.setParameter("toPaymentMethod", form.getSelectedPaymentMethod());
                            query.executeUpdate();
                            // The base delete runs only after the three updates are committed, so
                            // by then no row of these three kinds points at the method being
                            // deleted.
                            tx.commit();
                            PaymentMethodsForm.super.handleDelete(isHardDelete);
                        } finally {
                            session.close();
                        }
                    }
                    dialog.dispose();
                }
            });
            // Packed so the dialog takes the form's preferred size before it is shown.
            dialog.pack();
            dialog.setVisible(true);

        }
    }

    private void validateDeletion(List<PaymentMethod> selectedDataObjects) {
        // Only reads; the session is closed in finally whether or not a reference is found.
        Session session = HibernateUtils.createSession();
        try {
            for (PaymentMethod method : selectedDataObjects) {
                // SELECT 1 limited to one row: a result of 1 means at least one CatalogProduct
                // uses this method as its default, and null means none does.
                Integer count = (Integer)
                        session.createQuery("SELECT 1 FROM CatalogProduct cp WHERE cp.defaultPaymentMethod = :paymentMethod")
                                .setMaxResults(1)
                                .setParameter("paymentMethod", method)
                                .uniqueResult();
                // The first referenced method ends the loop with an exception, so the delete is
                // refused if any selected method is in use; an empty list passes.
                if (count != null && count == 1) {
                    throw new BusinessException(I18n.i18n("PaymentMethodsForm.Deletion.Error", "You cannot delete this payment method\nsince it is set as default payment moethod on one of the catalog products."));
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Panel for the join dialog: the user picks the surviving method in a combo box and the other
     * selected method is shown as the one to delete. It keeps its own ActionListener entries in
     * JComponent's listenerList so callers can react to button commands.
     */
    public static class PaymentMethodsJoinForm extends JPanel {
        private JOkCancel okCancel;
        private MgComboBox remainedItemComboBox;
        private JPanel mainPanel;
        private MgLabel paymentMethodToDeleteLabel;
        private List<PaymentMethod> paymentMethods;
        private PaymentMethod paymentMethodToDelete;

        public PaymentMethodsJoinForm() {
            $$$setupUI$$$();
            add(mainPanel);
            // Button events from okCancel go through a ForwardingActionListener built on this
            // panel, which is how listeners added with addActionListener can see the OK command.
            okCancel.addActionListener(new ForwardingActionListener(this));
            remainedItemComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
            remainedItemComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // JComboBox uses the command comboBoxChanged when its selection changes; other
                    // commands, such as comboBoxEdited, are ignored.
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                        updatePaymentMethodToDelete((PaymentMethod) remainedItemComboBox.getSelectedItem());
                    }
                }
            });
        }

        public void addActionListener(ActionListener actionListener) {
            this.listenerList.add(ActionListener.class, actionListener);
        }

        public void removeActionListener(ActionListener actionListener) {
            this.listenerList.remove(ActionListener.class, actionListener);
        }

        protected void fireActionPerformed(String actionCommand) {
            // 1001 is ActionEvent.ACTION_PERFORMED; every registered listener gets the same event,
            // with this panel as its source.
            ActionEvent actionEvent = new ActionEvent(this, 1001, actionCommand);
            for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
                actionListener.actionPerformed(actionEvent);
            }
        }

        public void setSelectedPaymentMethods(List<PaymentMethod> paymentMethods) {
            // The list is stored before the combo is filled because updatePaymentMethodToDelete
            // iterates it, and the combo listener calls that method whenever a selection change is
            // reported.
            this.paymentMethods = paymentMethods;
            remainedItemComboBox.addItems(paymentMethods);
            // The first method becomes the default survivor; an empty list would throw here at
            // get(0).
            remainedItemComboBox.setSelectedItem(paymentMethods.get(0));
            updatePaymentMethodToDelete(paymentMethods.get(0));
        }

        public PaymentMethod getPaymentMethodToDelete() {
            return paymentMethodToDelete;
        }

        public PaymentMethod getRemainingPaymentMethod() {
            // Read straight from the combo, so it follows whatever the user last picked.
            return (PaymentMethod) remainedItemComboBox.getSelectedItem();
        }

        private void updatePaymentMethodToDelete(PaymentMethod selectedPaymentMethod) {
            // Keeps the last list entry not equal to the selection: for [A, B] with A selected, B
            // becomes the one to delete and its name replaces the label text. If every entry
            // equals the selection, the previous value and label stay.
            for (PaymentMethod paymentMethod : paymentMethods) {
                if (!paymentMethod.equals(selectedPaymentMethod)) {
                    paymentMethodToDelete = paymentMethod;
                    paymentMethodToDeleteLabel.setText(paymentMethod.getName());
                }
            }
        }

        // Builds the form's components and layout.
        private void $$$setupUI$$$() {
            mainPanel = new JPanel();
            // Four rows and two columns: row 0 holds the description across both columns, rows 1
            // and 2 pair a caption with the combo and with the to-delete name, and row 3 holds the
            // buttons across both columns.
            mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
            okCancel = new JOkCancel();
            mainPanel.add(okCancel, new GridConstraints(3, 0, 1, 2, 4, 0, 0, 0, null, null, null, 0, false));
            remainedItemComboBox = new MgComboBox();
            mainPanel.add(remainedItemComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
            MgLabel remainingLabel = new MgLabel();
            remainingLabel.setText("Remaining payment method:");
            remainingLabel.setZz_i18n("PaymentMethodsJoinForm.RemainingPaymentMethodLabel");
            mainPanel.add(remainingLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
            paymentMethodToDeleteLabel = new MgLabel();
            // Placeholder text, replaced with a method name by updatePaymentMethodToDelete once
            // the selection is set.
            paymentMethodToDeleteLabel.setText("Label");
            mainPanel.add(paymentMethodToDeleteLabel,
                    new GridConstraints(2, 1, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
            MgLabel toDeleteLabel = new MgLabel();
            toDeleteLabel.setText("Payment method to delete:");
            toDeleteLabel.setZz_i18n("PaymentMethodsJoinForm.PaymentMethodToDeleteLabel");
            mainPanel.add(toDeleteLabel, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
            MgLabel descriptionLabel = new MgLabel();
            descriptionLabel.setText("All payments made with payment method to be deleted will be substituited with the remaining paiment method.");
            descriptionLabel.setZz_i18n("PaymentMethodsJoinForm.DescriptionLabel");
            mainPanel.add(descriptionLabel, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null, 0, false));
        }

        public JComponent $$$getRootComponent$$$() {
            // Returns mainPanel, which the constructor has also added to this panel.
            return mainPanel;
        }
    }

    /**
     * Merges deletedPaymentMethod into remainingPaymentMethod: accepted and made payments,
     * internal balance events and a global default that point at the deleted one are repointed,
     * and then it is deleted, all in one transaction.
     */
    private void joinPaymentMethods(PaymentMethod remainingPaymentMethod, PaymentMethod deletedPaymentMethod) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The deleted method is reloaded into this session before use, since its delete call
            // below is given this same session.
            deletedPaymentMethod = HibernateUtils.loadInSession(session, deletedPaymentMethod);
            session.createQuery("UPDATE AcceptedPayment SET paymentMethod = :remaining WHERE paymentMethod = :deleted")
                    .setParameter("remaining", remainingPaymentMethod)
                    .setParameter("deleted", deletedPaymentMethod)
                    .executeUpdate();
            // GlobalSettings is covered here too, so a global default that named the deleted
            // method moves to the remaining one.
            session.createQuery("UPDATE GlobalSettings SET defaultPaymentMethod = :remaining WHERE defaultPaymentMethod = :deleted")
                    .setParameter("remaining", remainingPaymentMethod)
                    .setParameter("deleted", deletedPaymentMethod)
                    .executeUpdate();
            session.createQuery("UPDATE MadePayment SET paymentMethod = :remaining WHERE paymentMethod = :deleted")
                    .setParameter("remaining", remainingPaymentMethod)
                    .setParameter("deleted", deletedPaymentMethod)
                    .executeUpdate();
            session.createQuery("UPDATE InternalBalanceEvent SET paymentMethod = :remaining WHERE paymentMethod = :deleted")
                    .setParameter("remaining", remainingPaymentMethod)
                    .setParameter("deleted", deletedPaymentMethod)
                    .executeUpdate();

            // The delete comes after all four updates, so when the transaction commits no updated
            // row still refers to it.
            deletedPaymentMethod.delete(session);
            tx.commit();
        } finally {
            // Closed in finally; if an exception escapes before commit, the transaction is never
            // committed.
            session.close();
        }
    }
}
