/*
 * Lets the user edit an order's payments as a table with an edit form, working on copies instead
 * of the order's own payment objects. updateForm copies each order payment and remembers which
 * original each copy came from. Edits, additions and deletions stay in the working list until
 * updateData writes them back to the order, and isModified compares the two sides. The table's
 * footer shows a summed amount column and a second row with the amount still due, and delete
 * actions ask for confirmation when an external invoicing plugin is enabled.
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

	public  static final String PP_PAYMENT_METHOD_CODE = "pp_adyen";

	private List<Payment>                   payments 	    = new ArrayList<>();
	private OrderForm                    	orderForm  		= null;
	/**
	 * Keys are the order's original payments and values are their working copies. Lookups from a
	 * copy back to its original compare by identity, and a payment added in the form has no entry.
	 */
	private Map<Payment, Payment>        	oriToNewPayments = new HashMap<>();
	/**
	 * Static and written on every table construction; both column layouts put the amount column
	 * last, so it is 4.
	 */
	private static int               	    indexOfTotalAmountColumn;

	/**
	 * The superclass needs the table before this object exists, so the table gets its back
	 * reference afterwards. The footer's due row reads through that reference.
	 */
	public PaymentsForm(OrderForm orderForm) {
		super("", new MySuperTable(orderForm));
		this.orderForm = orderForm;
		MySuperTable mySuperTable = (MySuperTable)getSuperTable();
		mySuperTable.setPaymentsForm(this);
	}

	@Override
	protected EditAction createEditAction() {
		return new EditAction(this) {
			@Override
			public void tableSelectionChanged(JSuperTable table) {
				// A single selected payment whose method code marks an unknown plugin status may
				// always be edited, even when its method type is not editable, but it may not be
				// cloned.
				if ( isSelectedPluginStatusUnknownPayment(table) ) {
					getEditAction().setEnabled(true);
					getCloneAction().setEnabled(false);
				} else if ( isAnySelectedPaymentNonEditable(table) && !User.currentUser().isHardcoded() ) {
					getEditAction().setEnabled(false);
					getCloneAction().setEnabled(false);
				} else {
					super.tableSelectionChanged(table);
				}
			}
		};
	}

	@Override
	protected DeleteAction createDeleteAction() {
		return new DeleteAction(this) {
			@Override
			public void tableSelectionChanged(JSuperTable table) {
				if ( isAnySelectedPaymentNonEditable(table) ) {
					getDeleteAction().setEnabled(false);
				} else {
					super.tableSelectionChanged(table);
				}
			}
		};
	}

	/**
	 * Returns true as soon as any selected payment is read only or has a method type that is not
	 * editable. An empty selection gives false.
	 */
	private boolean isAnySelectedPaymentNonEditable(JSuperTable table) {
		for ( Object selectedObject : table.getSelectedObjects() ) {
			Payment payment = (Payment)selectedObject;
			if ( payment.isReadOnly() ) {
				return true;
			}
			PaymentMethod paymentMethod = payment.getPaymentMethod();
			if ( paymentMethod != null && paymentMethod.getType() != null && !paymentMethod.getType().isEditable() ) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelectedPluginStatusUnknownPayment(JSuperTable table) {
		List<?> selectedObjects = table.getSelectedObjects();
		// Zero or several selected rows never count, so multi-selection falls through to the other
		// checks.
		if ( selectedObjects.size() != 1 ) {
			return false;
		}
		Payment payment = (Payment)selectedObjects.get(0);
		PaymentMethod paymentMethod = payment.getPaymentMethod();
		return paymentMethod != null && PaymentPluginMethodCodeHelper.getInstance().isStatusUnknownCode(paymentMethod.getCode());
	}

	@Override
	protected PaymentForm createEditForm() {
		// Sales orders record received payments, and all other orders record made payments.
		return orderForm instanceof SalesOrderForm ? new AcceptedPaymentForm(): new MadePaymentForm();
	}

	@Override
	protected EditFormDecorator<PaymentForm> getEditFormDecorator() {
		return new EditFormDecoratorAdapter<PaymentForm>() {
			@Override
			public void decorateBeforeUpdateForm(PaymentForm editForm) {
				Money orderTotal = orderForm.getOrderGrossTotal();
				// Amount due is the rounded gross total minus the current working payments. For
				// example, a total of 120 with 50 already paid shows 70 due; a missing total
				// leaves it null.
				editForm.setAmountDue(orderTotal == null ? null : orderTotal.round().subtract(getAmountPaid()));
			}
		};
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders(boolean isSalesOrder) {

		// Summable, so the footer's first row totals this column.
		AbstractTableColumnProvider amountColumnProvider = new PropertyPathTableColumnProvider(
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
				isSalesOrder ? I18n.i18n("PaymentsForm.AmountReceivedColumn", "Amount received") : I18n.i18n("PaymentsForm.AmountPaidColumn", "Amount paid"),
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
		// Stored for the footer model, which needs to know where to put the due amount.
		indexOfTotalAmountColumn = list.indexOf(amountColumnProvider);
		return list;
	}

	public Money getAmountPaid() {
		return Payment.getAmountPaid(payments);
	}

	public void updateForm(Order order) {
		// A new list, not a cleared one, so the previous working list is not changed.
		this.payments = new ArrayList<>();
		this.oriToNewPayments.clear();
		if ( order != null ) {
			for ( Payment payment : order.getPayments() ) {
				// The table edits only the copies; the order's own payments stay untouched until
				// updateData.
				Payment copy = payment.createCopy();
				this.payments.add(copy);
				oriToNewPayments.put(payment, copy);
			}
		}
		updateTable(payments);
	}

	public void setSelectedPayment(Payment payment) {
		// Translates an order payment into its working copy; a payment not loaded by updateForm
		// maps to null.
		setSelectedData(oriToNewPayments.get(payment));
	}

	private void removeDeletedPayments(Order order) {
		// Iterates over a copy because replacePayment changes the order's payment set during the
		// loop.
		List<Payment> originalPayments = new ArrayList<>(order.getPayments());
		for ( Payment originalPayment : originalPayments) {
			// An original whose copy is no longer in the working list was deleted in the form and
			// is replaced with null.
			if ( !payments.contains(oriToNewPayments.get(originalPayment)) ) {
				order.replacePayment(originalPayment, null, getListSession());
			}
		}
	}

	public void updateData(Order order) {
		// Deletions run first, so the loop below only adds or replaces payments that are still
		// listed.
		removeDeletedPayments(order);
		for ( Payment payment : payments ) {
			Payment originalPayment = null;
			// Reverse lookup by identity, since the map is keyed by the originals.
			for ( Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet() ) {
				if ( entry.getValue() == payment ) {
					originalPayment = entry.getKey();
				}
			}
			// Only payments that are new or differ from their original are written to the order.
			if ( originalPayment == null || !originalPayment.isEqualsAs(payment) ) {
				if ( order instanceof SalesOrder ) {
					AcceptedPayment acceptedPayment = (AcceptedPayment)payment;
					acceptedPayment.setWorkstation(order.getWorkstation());
					acceptedPayment.setInvoice(order.getValidInvoice());
					if ( originalPayment != null ) {
						AdvancePaymentDocument advanceDoc = originalPayment.getAdvancePaymentDocument();
						if ( advanceDoc != null ) {
							// A changed payment takes over its original's advance payment
							// document, which is first detached from the original.
							originalPayment.setAdvancePaymentDocument(null);
							advanceDoc.addPaymentWhenNeeded(acceptedPayment);
						}
					}
				}
				order.replacePayment(originalPayment, payment, getListSession());
			}
			// Runs for every payment, changed or not, so each amount is converted into the order's
			// currency.
			payment.setMoneyPaidInOrderCurrency(payment.calculateMoneyPaid(order.getCurrency()));
		}
	}

	public boolean isModified(Order order) {
		if ( order == null ) {
			// With no order, any listed payment counts as a change.
			return !payments.isEmpty();
		}
		Set<? extends Payment> currentPaymentEvents = order.getPayments();
		// Fast path for additions or deletions that change the count. Equal counts still need the
		// checks below, for example one deletion plus one addition.
		if ( currentPaymentEvents.size() != payments.size() ) return true;
		for ( Payment payment : payments ) {
			Payment originalPayment = null;
			for ( Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet() ) {
				if ( entry.getValue() == payment ) {
					originalPayment = entry.getKey();
				}
			}
			if ( originalPayment == null || !originalPayment.isEqualsAs(payment) ) {
				return true;
			}
		}
		// Catches originals whose copy was deleted, which the loop above cannot see.
		for ( Map.Entry<Payment, Payment> entry : oriToNewPayments.entrySet() ) {
			if ( !payments.contains(entry.getValue()) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes no change to persistent data; payments dropped from the working list reach the order
	 * through removeDeletedPayments in updateData.
	 */
	@Override
	protected boolean performDelete(Deletable entity, boolean deletePermanent) {
		return true;
	}

	public boolean hasPayments() {
		return !payments.isEmpty();
	}

	/**
	 * Returns true for an empty list and false for any payment without a method or type.
	 */
	public boolean hasOnlyWireTransferPayments() {
		for ( Payment payment : payments ) {
			PaymentMethodType type = payment.getPaymentMethod() == null ? null : payment.getPaymentMethod().getType();
			if ( type == null || !type.equals(PaymentMethodType.WIRE_TRANSFER) ) {
				return false;
			}
		}
		return true;
	}

	private static class MySuperTable extends JSuperTable {

		private OrderForm orderForm;
		private PaymentsForm paymentsForm;

		public MySuperTable(OrderForm orderForm) {
			super(PaymentsForm.getTableColumnProviders(orderForm instanceof SalesOrderForm));
			this.orderForm = orderForm;
		}

		@Override
		public void deleteSelectedObject() {
			// All three delete entry points go through the same confirmation before the superclass
			// deletes anything.
			if ( confirmDelete() ) {
				super.deleteSelectedObject();
			}
		}

		private boolean confirmDelete() {
			// Only when the external invoicing plugin is enabled does deletion need a YES answer;
			// otherwise it proceeds without asking.
			if ( ExternalInvoicingPluginFactory.isProtelPluginEnabled() ) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
					this,
					I18n.i18n(
						"PaymentsForm.ProtelDeletePaymentWarningMessage",
						"You are using Protel plugin." +
						" In this case we advise you not to delete payments manually. If you want to void this order," +
						" payments will be voided automatically. Do you still want to delete payment?"
					),
					I18n.i18n(
						"PaymentsForm.ProtelDeletePaymentWarningTitle",
						"Delete payment warning"
					),
					MgOptionPane.OptionType.YES_NO_OPTION
				);
				return answer == MgOptionPaneAnswer.YES;
			}
			return true;
		}

		@Override
		public void deleteObject(Object selectedObject) {
			if ( confirmDelete() ) {
				super.deleteObject(selectedObject);
			}
		}

		@Override
		public void deleteObjects(List selectedObjects) {
			if ( confirmDelete() ) {
				super.deleteObjects(selectedObjects);
			}
		}

		@Override
		protected SummableFooterTableModel createSummableFooterTableModel() {
			// Second footer row shows the amount still due on the order
			return new SummableFooterTableModel(this) {
				@Override
				public int getRowCount() {
					// Row 0 is the default sum row and row 1 is the payment due row.
					return 2;
				}
				@Override
				public Object getValueAt(int rowIndex, int columnIndex) {
					if ( rowIndex == 1 && columnIndex == indexOfTotalAmountColumn ) {
						// Gross total minus the amount paid, unrounded, shown only under the
						// amount column; the other columns of row 1 come from the default model.
						return orderForm.getOrderGrossTotal() == null ? null: orderForm.getOrderGrossTotal().subtract(paymentsForm.getAmountPaid());
					} else {
						return super.getValueAt(rowIndex, columnIndex);
					}
				}
				@Override
				public String getRowLabel(int rowIndex) {
					if ( rowIndex == 1 ) {
						return I18n.i18n("PaymentsForm.PaymentDue", "Payment due:");
					} else {
						return super.getRowLabel(rowIndex);
					}
				}
			};
		}

		public void setPaymentsForm(PaymentsForm paymentsForm) {
			this.paymentsForm = paymentsForm;
		}
	}
}
