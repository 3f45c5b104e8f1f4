/*
 * Shows an order's payments in a table with an attached PaymentForm, working on copies so the
 * order itself stays unchanged until updateData. updateForm copies each order payment and records
 * each original against its copy in oriToNewPayments. updateData removes originals whose copies
 * are gone and writes back new or changed copies through order.replacePayment; isModified walks
 * the same two structures. Edit, clone and delete actions are enabled per selection according to
 * the method type's editability, the current user and the plugin status-unknown code. The table
 * footer adds a second row with the order gross total minus the amount paid.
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
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class PaymentsForm extends JTableAndEditForm<PaymentForm, Payment> {
	private List<Payment> payments = new ArrayList<>();
	private OrderForm orderForm;
	/**
	 * Maps each original order payment to its copy; payments added in the form have no entry, so a
	 * reverse lookup for them yields null.
	 */
	private Map<Payment, Payment> oriToNewPayments = new HashMap<Payment, Payment>();
	/**
	 * Static and written by getTableColumnProviders, then read by the footer model; the provider
	 * order is fixed, so it is always 4.
	 */
	private static int indexOfTotalAmountColumn;

	public PaymentsForm(OrderForm orderForm) {
		// The table is built before this object exists, so the back-reference the footer needs is
		// set right after super.
		super("", new MySuperTable(orderForm));
		this.orderForm = orderForm;
		((MySuperTable)getSuperTable()).setPaymentsForm(this);
	}

	@Override
	protected EditAction createEditAction() {
		// A single selected status-unknown plugin payment can always be edited but never cloned.
		// Otherwise, a non-editable method type blocks both edit and clone for users who are not
		// hardcoded, and the default rules apply in every other case.
		return new EditAction(this) {
			@Override
			public void tableSelectionChanged(JSuperTable table) {
				if (isSelectedPluginStatusUnknownPayment(table)) {
					getEditAction().setEnabled(true);
					getCloneAction().setEnabled(false);
				} else {
					if (isAnySelectedPaymentNonEditable(table) && !User.currentUser().isHardcoded()) {
						getEditAction().setEnabled(false);
						getCloneAction().setEnabled(false);
					} else {
						super.tableSelectionChanged(table);
					}
				}
			}
		};
	}

	@Override
	protected DeleteAction createDeleteAction() {
		// Unlike edit, delete is blocked for any non-editable method type whoever the user is.
		return new DeleteAction(this) {
			@Override
			public void tableSelectionChanged(JSuperTable table) {
				if (isAnySelectedPaymentNonEditable(table)) {
					getDeleteAction().setEnabled(false);
				} else {
					super.tableSelectionChanged(table);
				}
			}
		};
	}

	private boolean isAnySelectedPaymentNonEditable(JSuperTable table) {
		for (Object selectedObject : table.getSelectedObjects()) {
			Payment payment = (Payment) selectedObject;
			PaymentMethod paymentMethod = payment.getPaymentMethod();
			// Payments with a null method or a null type count as editable.
			if (paymentMethod != null && paymentMethod.getType() != null && !paymentMethod.getType().isEditable()) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelectedPluginStatusUnknownPayment(JSuperTable table) {
		List<?> selectedObjects = table.getSelectedObjects();
		// Only an exact single selection qualifies.
		if (selectedObjects.size() != 1) {
			return false;
		}
		Payment payment = (Payment) selectedObjects.get(0);
		PaymentMethod paymentMethod = payment.getPaymentMethod();
		return paymentMethod != null &&
				PaymentPluginMethodCodeHelper.getInstance().isStatusUnknownCode(paymentMethod.getCode());
	}

	@Override
	protected PaymentForm createEditForm() {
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
				// Example: a rounded total of 100.00 with 60.00 paid gives 40.00 due. With 120.00
				// paid it gives -20.00, which PaymentForm offers as an amount to return.
				Money orderTotal = orderForm.getOrderGrossTotal();
				editForm.setAmountDue(orderTotal == null ? null : orderTotal.round().subtract(getAmountPaid()));
			}
		};
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders(boolean isSalesOrder) {
		// The summable footer column totals moneyPaidInOrderCurrency, the value that updateData
		// recomputes.
		AbstractTableColumnProvider amountColumnProvider =
				new PropertyPathTableColumnProvider(
						I18n.i18n("PaymentsForm.AmountColumn", "Amount"),
						Money.class,
						"moneyPaidInOrderCurrency"
				).makeSummable();

		List<AbstractTableColumnProvider> list = Arrays.asList(
				new PropertyPathTableColumnProvider(
						I18n.i18n("PaymentsForm.PaymentDateColumn", "Payment Date"),
						Date.class,
						"timestamp",
						new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME))
				),
				new PropertyPathTableColumnProvider(
						I18n.i18n("PaymentsForm.PaymentMethodColumn", "Payment Method"),
						String.class,
						"paymentMethod.name"
				),
				new PropertyPathTableColumnProvider(
						isSalesOrder
						? I18n.i18n("PaymentsForm.AmountReceivedColumn", "Amount received")
						: I18n.i18n("PaymentsForm.AmountPaidColumn", "Amount paid"),
						Money.class,
						"moneyReceivedOrPaid"
				),
				new PropertyPathTableColumnProvider(
						I18n.i18n("PaymentsForm.AmountReturnedColumn", "Amount returned"),
						Money.class,
						"moneyReturned"
				),
				amountColumnProvider
		);
		// Recorded so the footer can place the payment-due value under this column.
		indexOfTotalAmountColumn = list.indexOf(amountColumnProvider);
		return list;
	}

	public Money getAmountPaid() {
		// Sums the working copies, so unsaved edits are included.
		return Payment.getAmountPaid(payments);
	}

	public void updateForm(Order order) {
		// A fresh list and a cleared map drop all copies from any previous order.
		payments = new ArrayList<Payment>();
		oriToNewPayments.clear();
		if (order != null) {

			// work on copies of the payments, remembering their originals
			for (Payment payment : order.getPayments()) {
				Payment copy = payment.createCopy();
				payments.add(copy);
				oriToNewPayments.put(payment, copy);
			}

		}
		updateTable(payments);
	}

	public void setSelectedPayment(Payment payment) {
		// Takes an original order payment and selects its copy; an unknown original selects null.
		setSelectedData(oriToNewPayments.get(payment));
	}

	private void removeDeletedPayments(Order order) {
		//noinspection unchecked
		List<Payment> currentPayments = new ArrayList<Payment>(order.getPayments());
		for (Payment payment : currentPayments) {
			if (!payments.contains(oriToNewPayments.get(payment))) {
				order.replacePayment(payment, null, getListSession());
			}
		}

	}

	/**
	 * Applies the edited payments to the order, replacing changed ones and removing deleted ones.
	 * @param order the order to update
	 */
	@SuppressWarnings({"unchecked"})
	public void updateData(Order order) {
		removeDeletedPayments(order);
		for (Payment payment : payments) {
			Payment originalPayment = null;
			// Reverse lookup by identity over the map values; it stays null for payments added in
			// the form.
			for (Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet()) {
				if (entry.getValue() == payment) {
					originalPayment = entry.getKey();
				}
			}
			// only update the payment if something changed
			if (originalPayment == null || !originalPayment.isEqualsAs(payment)) {
				if (order instanceof SalesOrder) {
					AcceptedPayment acceptedPayment = (AcceptedPayment) payment;
					// set defaults for new accepted payments here
					acceptedPayment.setWorkstation(order.getWorkstation());
					acceptedPayment.setInvoice(order.getValidInvoice());
					// The advance payment document moves from the original to the replacement: it
					// is cleared on the original before addPaymentWhenNeeded attaches the new
					// payment.
					if (originalPayment != null && originalPayment.getAdvancePaymentDocument() != null) {
						AdvancePaymentDocument advancePaymentDocument = originalPayment.getAdvancePaymentDocument();
						originalPayment.setAdvancePaymentDocument(null);
						advancePaymentDocument.addPaymentWhenNeeded(acceptedPayment);
					}
				}
				// A null original means the payment is added rather than replaced.
				order.replacePayment(originalPayment, payment, getListSession());
			}
			// Recomputed for every payment, changed or not, in the order's currency.
			payment.setMoneyPaidInOrderCurrency(payment.calculateMoneyPaid(order.getCurrency()));
		}
	}

	@SuppressWarnings({"unchecked"})
	public boolean isModified(Order order) {
		if (order == null) {
			// With no order, any payment at all counts as a change.
			return !payments.isEmpty();
		}
		Set<? extends Payment> currentPaymentEvents = order.getPayments();
		if (currentPaymentEvents.size() != payments.size()) {
			return true;
		}

		for (Payment payment : payments) {
			Payment original = null;
			for (Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet()) {
				if (entry.getValue() == payment) {
					original = entry.getKey();
				}
			}
			if (original == null || !original.isEqualsAs(payment)) {
				return true;
			}
		}

		// perhaps they removed a payment
		for (Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet()) {
			if (!payments.contains(entry.getValue())) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
		// Deletion only drops the row from the working list; the order changes later in
		// updateData.
		return true;
	}

	public boolean hasPayments() {
		return !payments.isEmpty();
	}

	/**
	 * Returns true for an empty list; each payment's method is dereferenced, so it must be
	 * non-null.
	 */
	public boolean hasOnlyWireTransferPayments() {
		for (Payment payment : payments) {
			PaymentMethodType type = payment.getPaymentMethod().getType();
			//noinspection ConstantConditions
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
			super(getTableColumnProviders(orderForm instanceof SalesOrderForm));
			this.orderForm = orderForm;
		}

		@Override
		public void deleteSelectedObject() {
			if (confirmDelete()) super.deleteSelectedObject();
		}

		private boolean confirmDelete() {
			// The confirmation dialog is shown only when the factory reports this invoicing plugin
			// enabled; otherwise deletion goes ahead without asking.
			if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
				return MgOptionPane.showConfirmDialog(this,
						I18n.i18n("PaymentsForm.ProtelDeletePaymentWarningMessage", "You are using Protel plugin. In this case we advise you not to delete payments manually. If you want to void this order, payments will be voided automatically. Do you still want to delete payment?"),
						I18n.i18n("PaymentsForm.ProtelDeletePaymentWarningTitle", "Delete payment warning"),
						MgOptionPane.OptionType.YES_NO_OPTION
				) == MgOptionPaneAnswer.YES;
			} else {
				return true;
			}
		}

		@Override
		public void deleteObject(Object object) {
			if (confirmDelete()) super.deleteObject(object);
		}

		@Override
		public void deleteObjects(List selectedObjects) {
			if (confirmDelete()) super.deleteObjects(selectedObjects);
		}

		@Override
		protected SummableFooterTableModel createSummableFooterTableModel() {
			return new SummableFooterTableModel(this) {
				@Override
				public int getRowCount() {
					// Adds a second footer row below the default sums row.
					return 2;
				}

				@Override
				public Object getValueAt(int rowIndex, int columnIndex) {
					// Row 1 of the amount column shows gross total minus amount paid, unrounded,
					// unlike the edit form's amount due. Example: 100.00 total with 60.00 paid
					// shows 40.00.
					if (rowIndex == 1 && columnIndex == indexOfTotalAmountColumn) {
						return orderForm.getOrderGrossTotal() == null ? null :
								orderForm.getOrderGrossTotal().subtract(paymentsForm.getAmountPaid());
					}
					return super.getValueAt(rowIndex, columnIndex);
				}

				@Override
				public String getRowLabel(int rowIndex) {
					return rowIndex == 1 ? I18n.i18n("PaymentsForm.PaymentDue", "Payment due:") :
							super.getRowLabel(rowIndex);
				}
			};
		}

		public void setPaymentsForm(PaymentsForm paymentsForm) {
			this.paymentsForm = paymentsForm;
		}
	}

}
