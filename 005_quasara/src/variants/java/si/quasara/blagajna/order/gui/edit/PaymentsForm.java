/*
 * Edits an order's payments in a table with an attached edit form, working on copies so the order
 * itself only changes when updateData is called. updateForm copies each order payment and
 * remembers which original each copy came from. Table edits and deletions act on those copies.
 * isModified compares the copies against the originals, and updateData writes removals, changes
 * and additions back into the order. The nested table sums the amount column and adds a second
 * footer row showing what is still due against the order's gross total.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class PaymentsForm extends JTableAndEditForm<PaymentForm, Payment> {

  /**
   * Working copies shown in the table; a fresh list is built on every updateForm.
   */
  private List<Payment> payments = new ArrayList<>();
  private OrderForm orderForm;
  /**
   * Maps each original order payment to its copy. Payments added through the table have no entry,
   * which is how updateData recognises them as additions.
   */
  private Map<Payment, Payment> oriToNewPayments = new HashMap<>();
  /**
   * Static, so it is shared by every instance; it is written whenever columns are built and read
   * by the footer model. The amount provider is the fifth of the five providers, so this is 4.
   */
  private static int indexOfTotalAmountColumn;

  public PaymentsForm(OrderForm orderForm) {
    // The table is created before this object exists, so its back-reference is set after super
    // returns; the footer needs it to compute the amount due.
    super("", new MySuperTable(orderForm));
    this.orderForm = orderForm;
    ((MySuperTable) getSuperTable()).setPaymentsForm(this);
  }

  @Override
  protected PaymentForm createEditForm() {
    // Sales order forms edit accepted payments; every other order form edits made payments.
    if (orderForm instanceof SalesOrderForm) {
      return new AcceptedPaymentForm();
    } else {
      return new MadePaymentForm();
    }
  }

  @Override
  protected EditFormDecorator<PaymentForm> getEditFormDecorator() {
    return new EditFormDecoratorAdapter<PaymentForm>() {
      @Override
      public void decorateBeforeUpdateForm(PaymentForm editForm) {
        Money orderTotal = orderForm.getOrderGrossTotal();
        // The amount due is the rounded order total minus what the copies already pay, e.g. total
        // 120 and payments 50 give 70. It is null when the order has no total yet.
        editForm.setAmountDue(orderTotal == null ? null : orderTotal.round().subtract(getAmountPaid()));
      }
    };
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders(boolean isSalesOrder) {
    AbstractTableColumnProvider amountColumnProvider = new PropertyPathTableColumnProvider(
            I18n.i18n("PaymentsForm.AmountColumn", "Amount"), Money.class,
            "moneyPaidInOrderCurrency").makeSummable();
    List<AbstractTableColumnProvider> list = Arrays.asList(
            new PropertyPathTableColumnProvider(
                    I18n.i18n("PaymentsForm.PaymentDateColumn", "Payment Date"), Date.class, "timestamp",
                    new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME))),
            new PropertyPathTableColumnProvider(
                    I18n.i18n("PaymentsForm.PaymentMethodColumn", "Payment Method"), String.class,"paymentMethod.name"),
            new PropertyPathTableColumnProvider(isSalesOrder ?
                    I18n.i18n("PaymentsForm.AmountReceivedColumn", "Amount received") :
                    I18n.i18n("PaymentsForm.AmountPaidColumn", "Amount paid"),
                    Money.class, "moneyReceivedOrPaid"),
            new PropertyPathTableColumnProvider(
                    I18n.i18n("PaymentsForm.AmountReturnedColumn", "Amount returned"), Money.class, "moneyReturned"),
            amountColumnProvider);
    // Recorded so the footer can put the due amount under the summed amount column.
    indexOfTotalAmountColumn = list.indexOf(amountColumnProvider);
    return list;
  }

  public Money getAmountPaid() {
    return Payment.getAmountPaid(payments);
  }

  public void updateForm(Order order) {
    payments = new ArrayList<>();
    oriToNewPayments.clear();
    if (order != null) {
      for (Payment payment : order.getPayments()) {
        Payment copy = payment.createCopy();
        payments.add(copy);
        oriToNewPayments.put(payment, copy);
      }
    }
    updateTable(payments);
  }

  public void setSelectedPayment(Payment payment) {
    // Callers pass an original order payment, and the lookup turns it into its table copy; an
    // unmapped payment yields null.
    setSelectedData(oriToNewPayments.get(payment));
  }

  private void removeDeletedPayments(Order order) {
    // The loop runs over a snapshot because replacePayment may change the order's payment set
    // while it iterates.
    List<Payment> currentPayments = new ArrayList<>(order.getPayments());
    for (Payment payment : currentPayments) {
      // An original whose copy is no longer in the table was deleted by the user, so it is
      // replaced by nothing.
      if (!payments.contains(oriToNewPayments.get(payment))) {
        order.replacePayment(payment, null, getListSession());
      }
    }
  }

  /**
   * The order should be the one last given to updateForm, since the mapping is keyed by that
   * order's payments.
   */
  public void updateData(Order order) {
    removeDeletedPayments(order);
    for (Payment payment : payments) {
      Payment originalPayment = null;
      // This is a reverse lookup by identity, scanning the whole map for each payment.
      for (Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet()) {
        if (entry.getValue() == payment) {
          originalPayment = entry.getKey();
        }
      }
      // Only new payments, or payments whose copy differs from the original, are written into the
      // order.
      if (originalPayment == null || !originalPayment.isEqualsAs(payment)) {
        if (order instanceof SalesOrder) {
          AcceptedPayment acceptedPayment = (AcceptedPayment) payment;
          acceptedPayment.setWorkstation(order.getWorkstation());
          acceptedPayment.setInvoice(order.getValidInvoice());
          // An advance payment document held by the original is detached from it and handed to the
          // replacement payment.
          if (((originalPayment != null) && (originalPayment.getAdvancePaymentDocument() != null))) {
            AdvancePaymentDocument advancePaymentDocument = originalPayment.getAdvancePaymentDocument();
            originalPayment.setAdvancePaymentDocument(null);
            advancePaymentDocument.addPaymentWhenNeeded(acceptedPayment);
          }
        }
        order.replacePayment(originalPayment, payment, getListSession());
      }
      // Every payment, changed or not, has its order-currency amount recomputed; this value feeds
      // the summed amount column.
      payment.setMoneyPaidInOrderCurrency(payment.calculateMoneyPaid(order.getCurrency()));
    }
  }

  public boolean isModified(Order order) {
    if (order == null) {
      // With no order, any payment in the table counts as a change.
      return !payments.isEmpty();
    } else {
      Set<? extends Payment> currentPaymentEvents = order.getPayments();
      // A different count means payments were added or removed.
      if (currentPaymentEvents.size() != payments.size()) {
        return true;
      } else {
        for (Payment payment : payments) {
          Payment original = null;
          for (Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet()) {
            if (entry.getValue() == payment) {
              original = entry.getKey();
            }
          }
          // A copy with no original, or one that no longer matches its original, means the form is
          // modified.
          if (original != null && original.isEqualsAs(payment)) {
            // simply continue
          } else {
            return true;
          }
        }
        // This catches a mapped copy that was removed from the table.
        for (Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet()) {
          if (!payments.contains(entry.getValue())) {
            return true;
          }
        }
        return false;
      }
    }
  }

  @Override
  protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
    // Deletion only drops the copy from the table; the order is untouched until updateData runs
    // removeDeletedPayments.
    return true;
  }

  public boolean hasPayments() {
    return !payments.isEmpty();
  }

  /**
   * Returns true for an empty list. A payment method with no type counts as not a wire transfer.
   */
  public boolean hasOnlyWireTransferPayments() {
    for (Payment payment : payments) {
      PaymentMethodType type = payment.getPaymentMethod().getType();
      if (type == null || !type.equals(PaymentMethodType.WIRE_TRANSFER)) {
        return false;
      }
    }
    return true;
  }

  private static class MySuperTable extends JSuperTable {
      private OrderForm orderForm;
    private PaymentsForm paymentsForm;

    public MySuperTable(OrderForm orderForm) {
      // The static helper runs while the super constructor is being called, before any field is
      // set, and also sets the shared column index.
      super(getTableColumnProviders(orderForm instanceof SalesOrderForm));
      this.orderForm = orderForm;
    }

    @Override
    public void deleteSelectedObject() {
      // All three delete paths ask for confirmation first, so that none of them can bypass the
      // warning.
      if (confirmDelete()) {
        super.deleteSelectedObject();
      }
    }

    private boolean confirmDelete() {
      // The warning is shown only when the external invoicing plugin is enabled; otherwise
      // deletions proceed without a prompt.
      if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
        return MgOptionPane.showConfirmDialog(
          this,
          I18n.i18n(
            "PaymentsForm.ProtelDeletePaymentWarningMessage",
            "You are using Protel plugin. In this case we advise you not to delete payments manually. If you want to void this order, payments will be voided automatically. Do you still want to delete payment?"
          ),
          I18n.i18n("PaymentsForm.ProtelDeletePaymentWarningTitle", "Delete payment warning"),
          MgOptionPane.OptionType.YES_NO_OPTION
        ) == MgOptionPaneAnswer.YES;
      } else {
        return true;
      }
    }

    @Override
    public void deleteObject(Object object) {
      if (confirmDelete()) {
        super.deleteObject(object);
      }
    }

    @Override
    public void deleteObjects(List selectedObjects) {
      if (confirmDelete()) {
        super.deleteObjects(selectedObjects);
      }
    }

    @Override
    protected SummableFooterTableModel createSummableFooterTableModel() {
      return new SummableFooterTableModel(this) {
        @Override
        public int getRowCount() {
          // Row 0 is the base model's sum row; row 1 is the payment-due row added here.
          return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
          if (rowIndex == 1 && columnIndex == indexOfTotalAmountColumn) {
            // The due amount here is the gross total minus the amount paid, without the rounding
            // that the edit form's amount due applies.
            return orderForm.getOrderGrossTotal() == null ?
                    null :
                    orderForm.getOrderGrossTotal().subtract(paymentsForm.getAmountPaid());
          } else {
            return super.getValueAt(rowIndex, columnIndex);
          }
        }

        @Override
        public String getRowLabel(int rowIndex) {
          return rowIndex == 1 ?
                  I18n.i18n("PaymentsForm.PaymentDue", "Payment due:") :
                  super.getRowLabel(rowIndex);
        }
      };
    }

    /**
     * This must be called before the footer is rendered, otherwise the due row has no form to ask
     * for the amount paid.
     */
    public void setPaymentsForm(PaymentsForm paymentsForm) {
      this.paymentsForm = paymentsForm;
    }
  }

}
