/*
 * Shows an order's lines beside a zero-quantity copy of them, lets the user move quantities or
 * whole sub-orders between the two sides, and then saves both sides as two orders in one
 * transaction. updateForm opens a session, loads the order into it and fills both tables. A press
 * on either table calls moveAmount, and the optional transfer button calls transferAmount. The
 * confirm buttons run performBasicChecks, then performSplit, then close the session and forward
 * the event, and only then hand the new order to the Callback. The session field is shared by the
 * split, both print listeners and closeSession, so updateForm must run before any button is used.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.PrintInformativeInvoiceActionHandler;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderInfoAndLinesPanel;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.UserException;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Stack panel that forwards its button events to the ActionListeners registered on it, after
 * closing its session, and reports each confirmed split through its Callback.
 */
public class SplitOrderForm extends JStackPanel implements BigPosForm {
	private OrderInfoAndLinesPanel originalOrderPanel;
	private OrderInfoAndLinesPanel newOrderPanel;
	/**
	 * The order loaded into the session by updateForm; after a split it holds the lines left in
	 * the left table.
	 */
	private SalesOrder order;
	/**
	 * Set by performSplit and reset to null when the commit hits a stale object, so it is null
	 * before any split and after a failed one.
	 */
	private SalesOrder newOrder;
	/**
	 * Hibernate session owned by this form; closeSession closes and clears it on cancel, confirm,
	 * print and removal from the parent.
	 */
	protected Session session;
	private Callback callback;

	public SplitOrderForm(Callback callback) {
		this.callback = callback;

		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(mainPanel);

		originalOrderPanel = new OrderInfoAndLinesPanel(this, null, false);
		originalOrderPanel.getLinesTable().setActionsPopupEnabled(false);
		// A press on a left row moves that row's sub-order, one unit, or an entered quantity into
		// the new order.
		originalOrderPanel.getLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				moveAmount(originalOrderPanel.getLinesTable(), newOrderPanel.getLinesTable());
			}
		});

		newOrderPanel = new OrderInfoAndLinesPanel(this, null, false);
		newOrderPanel.getLinesTable().setActionsPopupEnabled(false);
		// Same as the left table, but moves from the new order back to the original.
		newOrderPanel.getLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				moveAmount(newOrderPanel.getLinesTable(), originalOrderPanel.getLinesTable());
			}
		});
		// Both tables share selection and scrolling so that matching lines stay side by side
		newOrderPanel.getLinesTable().getList().setSelectionModel(
				originalOrderPanel.getLinesTable().getList().getSelectionModel());
		newOrderPanel.getLinesTable().getScrollPane().getVerticalScrollBar().setModel(
				originalOrderPanel.getLinesTable().getScrollPane().getVerticalScrollBar().getModel());

		JPanel panel = new JPanel(new GridLayout(1, 2, 20, 0));
		panel.add(originalOrderPanel);
		panel.add(newOrderPanel);
		mainPanel.add(panel);

		MgButton printOrderButton = new MgButton(I18n.widgetI18n("SplitOrderForm.PrintOrderButton", "Print order",
				"Prints the order", "/icons16/Print_16x16.png"),
				Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE);
		printOrderButton.addActionListener(new PrintOrderActionListener());

		MgButton informativeInvoiceButton = new MgButton(I18n.widgetI18n("SplitOrderForm.InformativeInvoiceButton",
				"Inf. invoice", "Prints informative invoice", "/icons16/Print_16x16.png"),
				Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE);
		informativeInvoiceButton.addActionListener(new PrintInformativeInvoiceActionListener());
		// The informative invoice button is hidden under micro POS branding.
		informativeInvoiceButton.setVisible(!Branding.isMicroPos());

		MgButton issuePartialReceiptButton = new MgButton(I18n.widgetI18n("SplitOrderForm.IssuePartialReceiptButton",
				"Partial receipt", "Issues a partial receipt", "/icons16/Check_16x16.png"),
				Privilege.ISSUE_INVOICE);
		// The same listener class serves both confirm buttons; the flag decides how comments are
		// copied in performSplit and is passed on to the callback.
		issuePartialReceiptButton.addActionListener(new ConfirmActionListener(true));

		MgButton splitOrdersButton = new MgButton(I18n.widgetI18n("SplitOrderForm.SplitOrdersButton", "Split orders",
				"Splits the order into two orders.", "/icons16/Check_16x16.png"), "OK");
		splitOrdersButton.addActionListener(new ConfirmActionListener(false));

		JCancel cancelButton = new JCancel();
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeSessionAndForwardEvent(e);
			}
		});

		JPanel bottomRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		bottomRightPanel.add(issuePartialReceiptButton);
		bottomRightPanel.add(splitOrdersButton);
		bottomRightPanel.add(cancelButton);

		JPanel bottomLeftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		bottomLeftPanel.add(printOrderButton);
		bottomLeftPanel.add(informativeInvoiceButton);

		// The amount transfer button is added only when the default party passes one of these two
		// checks.
		if (Party.defaultParty().isCasinoLarix() || Party.defaultParty().isCibo()) {
			MgButton splitByAmountButton = new MgButton(I18n.widgetI18n("SplitOrderForm.TransferAmountButton",
					"Transfer amount"));
			splitByAmountButton.addActionListener(new SplitByAmountActionListener());

			bottomLeftPanel.add(splitByAmountButton);
		}

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(bottomLeftPanel, BorderLayout.BEFORE_LINE_BEGINS);
		bottomPanel.add(bottomRightPanel, BorderLayout.AFTER_LINE_ENDS);

		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Closing before forwarding means listeners see the form with no open session; a later
	 * updateForm opens a fresh one.
	 */
	private void closeSessionAndForwardEvent(ActionEvent e) {
		closeSession();
		ForwardingActionListener.forwardActionEvent(this, e);
	}

	/**
	 * Returns true when the split must stop, after showing an error dialog because the left side
	 * or the right side has no lines.
	 */
	private boolean performBasicChecks() {
		if (originalOrderPanel.getLinesTable().isEmpty(false)) {
			MgOptionPane.showMessageDialog(this,
					I18n.i18n("SplitOrderForm.OriginalOrderIsEmpty", "Original order has no lines!"),
					I18n.i18n("SplitOrderForm.EmptyOrderTitle", "Empty Order"),
					MgOptionPane.MessageType.ERROR_MESSAGE);
			return true;
		} else if (newOrderPanel.getLinesTable().isEmpty(false)) {
			MgOptionPane.showMessageDialog(this,
					I18n.i18n("SplitOrderForm.NewOrderIsEmpty", "New order has no lines!"),
					I18n.i18n("SplitOrderForm.EmptyOrderTitle", "Empty Order"),
					MgOptionPane.MessageType.ERROR_MESSAGE);
			return true;
		}

		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		return false;
	}

	@Override
	public void removeNotify() {
		// Runs when the form leaves its container, so a session left open by any other way of
		// closing the form is still released.
		super.removeNotify();

		closeSession();
	}

	/**
	 * Rebuilds the loaded order and a new order from the two tables, inside one transaction on the
	 * form's session.
	 */
	private void performSplit(boolean issueReceipt) {
		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		TillUtils.checkIfTillWasAcquired(this);

		OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
		// Line age checks stay off for the whole split and are turned back on in finally, even if
		// a step throws.
		orderLineAgeCheck.disable();
		try {
			Transaction tx = session.beginTransaction();
			order.setAmendReason("Split order");

			// Sub-orders moved to the right table are taken off the original order before its
			// panel data is refreshed.
			order.removeSubOrders(newOrderPanel.getLinesTable().getSubOrders());
			originalOrderPanel.updateData(order);

			// The new order copies its type, vendor, sales agent and serving course from the
			// original.
			newOrder = new SalesOrder(order.getSalesOrderType(), order.getVendor(), order.getSalesAgent());
			newOrder.setServingCourse(order.getServingCourse());
			newOrder.addSubOrdersInternal(newOrderPanel.getLinesTable().getSubOrders());
			newOrderPanel.updateData(newOrder);

			splitGuests(order, newOrder);

			// With the external accommodation system on, payments are shared out, the description
			// is copied and each order's reservation flag is recomputed from its own lines.
			if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
				splitPayments(order, newOrder);
				newOrder.setDescription(order.getDescription());
				order.setAccommodationReservationActivated(order.hasExternallyCreatedLines() || order.hasAccommodationReservationUnit());
				newOrder.setAccommodationReservationActivated(newOrder.hasExternallyCreatedLines() || newOrder.hasAccommodationReservationUnit());
			}

			// For a partial receipt the new order keeps its own comment, with null turned into an
			// empty string; for a plain split it takes the original order's comment.
			if (issueReceipt) {
				newOrder.setComment(StringUtils.emptyIfNull(newOrder.getComment()));
			} else {
				order.setComment(order.getComment());
				newOrder.setComment(order.getComment());
			}

			// Both orders are saved, then prepared, then cleared of pending preparation events,
			// all before the commit.
			newOrder.open();
			order.save(session);
			newOrder.save(session);
			newOrder.prepare(session);
			order.prepare(session);
			newOrder.clearPendingPreparationEvents();
			order.clearPendingPreparationEvents();

			try {
				tx.commit();

			} catch (StaleObjectStateException e) {
				tx.rollback();
				newOrder = null;
				MgOptionPane.showMessageDialog(this,
						I18n.i18n("SplitOrderForm.ConcurrentOrderModification.Text",
								"While you were editing the current order, the order was changed by another user.\nYour changes will not be saved and you will need to enter them again."),
						I18n.i18n("SplitOrderForm.ConcurrentOrderModification.Title",
								"Cannot perform action"), MgOptionPane.MessageType.ERROR_MESSAGE);

			}

		} finally {
			orderLineAgeCheck.enable();
		}
	}

	/**
	 * Nothing is split when the original order has no paid total.
	 */
	private void splitPayments(SalesOrder originalOrder, SalesOrder newOrder) {
		if (originalOrder.getPaidTotal().isZero()) {
			return;
		}

		// Share of each payment that goes to the new order, proportional to its total
		BigDecimal paymentShare = newOrder.getGrossTotalWithBothDiscounts().getAmount().divide(
				newOrder.getGrossTotalWithBothDiscounts().getAmount().add(originalOrder.getGrossTotalWithBothDiscounts().getAmount()),
				8, RoundingMode.HALF_UP);

		// Each payment becomes a rounded share on the new order plus a replacement on the original
		// for the rest, so the two parts add back to the received amount; for example, with totals
		// of 30 new and 70 original the share is 0.3, and a payment of 15.50 gives 4.65, rounded
		// to 5, and 10.50.
		for (Payment payment : originalOrder.getPayments()) {
			AcceptedPayment newOrderPayment = newOrder.createPayment(payment.getPaymentMethod(),
					new Money(payment.getMoneyReceivedOrPaid().getAmount().multiply(paymentShare).setScale(0, RoundingMode.HALF_UP)),
					null);
			newOrderPayment.setReference(payment.getReference());
			newOrderPayment.setTimestamp(payment.getTimestamp());
			newOrder.addPayment(newOrderPayment, session, false);

			AcceptedPayment replaceOrderPayment = originalOrder.createPayment(payment.getPaymentMethod(),
					payment.getMoneyReceivedOrPaid().subtract(newOrderPayment.getMoneyReceivedOrPaid()), null);
			replaceOrderPayment.setReference(payment.getReference());
			replaceOrderPayment.setTimestamp(payment.getTimestamp());
			originalOrder.replacePayment(payment, replaceOrderPayment, session);
		}
	}

	/**
	 * Only an order with more than one guest gives one guest to the new order; otherwise neither
	 * count is changed, and the new order keeps the count it was created with.
	 */
	private void splitGuests(SalesOrder originalOrder, SalesOrder newOrder) {
		int originalNumber = originalOrder.getNumberOfGuests();
		if (originalNumber > 1) {
			originalOrder.setNumberOfGuests(originalNumber - 1);
			newOrder.setNumberOfGuests(1);
		}
	}

	/**
	 * Moves line quantities in table order from fromTable to the same rows of toTable until
	 * fromTable's total is down to amountToRemain; a zero amount returns without moving anything,
	 * and an amount above the total raises a UserException.
	 */
	private void transferAmount(Money amountToRemain, OrderLinesTable fromTable, OrderLinesTable toTable) {
		Money originalTotal = fromTable.getTotal();
		if (amountToRemain.compareTo(Money.ZERO) == 0) {
			return;
		} else if (amountToRemain.compareTo(originalTotal) > 0) {
			throw new UserException(I18n.i18n("SplitOrderForm.TransferAmount.AmountToBig.Exception",
					"Amount should be smaller than original order's total amount."));
		}

		// Example: a total of 50 with 20 to remain transfers 30; line A (gross 10, qty 2) moves
		// whole, leaving 20, and line B (gross 40, qty 4) gets a factor of 0.500 and moves 2,
		// keeping 2.
		Money amountToTransfer = originalTotal.subtract(amountToRemain);
		for (int i = 0; i < fromTable.getList().getModel().getSize(); i++) {
			OrderLine fromOrderLine = fromTable.getList().getModel().getElementAt(i);
			// Relies on row i being the same line in both tables, as createNewOrderLines builds
			// them.
			OrderLine toOrderLine = toTable.getList().getModel().getElementAt(i);

			// Strictly greater, so a line whose total equals the remaining amount goes to the
			// partial branch with a factor of 1.
			boolean transferCompleteAmount = amountToTransfer.compareTo(
					fromOrderLine.getGrossTotalWithBothDiscounts()) > 0;
			if (transferCompleteAmount) {
				toOrderLine.setQuantity(toOrderLine.getQuantity().add(fromOrderLine.getQuantity()));
				amountToTransfer = amountToTransfer.subtract(fromOrderLine.getGrossTotalWithBothDiscounts());
				fromOrderLine.getQuantity().setAmount(BigDecimal.ZERO);
			} else {
				// Only part of this line is needed to reach the amount to transfer
				BigDecimal factor = amountToTransfer.getAmount().divide(fromOrderLine.getGrossTotalWithBothDiscounts().getAmount(), 3, RoundingMode.HALF_UP);
				BigDecimal movedQuantity = fromOrderLine.getQuantity().getAmount().multiply(factor);
				toOrderLine.setQuantity(toOrderLine.getQuantity().add(movedQuantity));
				fromOrderLine.setQuantity(fromOrderLine.getQuantity().subtract(movedQuantity));
				amountToTransfer = Money.ZERO;
			}
			fromTable.orderLineChanged(fromOrderLine);
			toTable.orderLineChanged(toOrderLine);
			if (amountToTransfer == Money.ZERO) {
				break;
			}
		}
	}

	/**
	 * Acts on the row selected in fromTable and does nothing without a selection; because the
	 * selection model is shared, the same index picks the matching line in toTable.
	 */
	private void moveAmount(OrderLinesTable fromTable, OrderLinesTable toTable) {
		int selectedRow = fromTable.getList().getSelectedIndex();
		if (selectedRow != -1) {
			OrderLine fromOrderLine = fromTable.getList().getModel().getElementAt(selectedRow);

			OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
			orderLineAgeCheck.disable();
			try {
				// A sub-order line moves its whole sub-order rather than a quantity.
				if (fromTable.isSubOrderLine(fromOrderLine)) {
					fromTable.removeSubOrder(fromOrderLine.getOrder());
					toTable.addSubOrder(fromOrderLine.getOrder());
				} else {
					// Large quantities are entered by hand, fractions move whole, otherwise one piece moves
					var toOrderLine = toTable.getList().getModel().getElementAt(selectedRow);
					if (fromOrderLine.getQuantity().getAmount().compareTo(BigDecimal.TEN) > 0) {
						InputDialogAnswer<BigDecimal> answer = NumberInputDialog.showDecimalInputDialog(this,
								I18n.i18n("SplitOrderForm.TransferQuantityDialog.Title", "Enter quantity to transfer"),
								null, 5, new NotNullValidator());
						if (answer == null) {
							return;
						}
						// Both ends are allowed: zero moves nothing and the full quantity empties
						// the line.
						if (answer.getValue().signum() < 0
								|| answer.getValue().compareTo(fromOrderLine.getQuantity().getAmount()) > 0) {
							throw new UserException(I18n.i18n("SplitOrderForm.TransferQuantity.InvalidQuantity.Exception",
									"Quantity should be between zero and the line's quantity."));
						}
						toOrderLine.setQuantity(toOrderLine.getQuantity().add(answer.getValue()), false);
						fromOrderLine.setQuantity(fromOrderLine.getQuantity().subtract(answer.getValue()), false);
					} else if (fromOrderLine.getQuantity().getAmount().compareTo(BigDecimal.ONE) < 0) {
						toOrderLine.setQuantity(toOrderLine.getQuantity().add(fromOrderLine.getQuantity().getAmount()), false);
						fromOrderLine.setQuantity(fromOrderLine.getQuantity().newAmount(BigDecimal.ZERO), false);
					} else {
						toOrderLine.setQuantity(toOrderLine.getQuantity().add(BigDecimal.ONE), false);
						fromOrderLine.setQuantity(fromOrderLine.getQuantity().subtract(BigDecimal.ONE), false);
					}
					fromTable.orderLineChanged(fromOrderLine);
					toTable.orderLineChanged(toOrderLine);
				}
			} finally {
				orderLineAgeCheck.enable();
			}
		}
	}

	/**
	 * The null check and reset let cancel, confirm, print and removeNotify each call this in turn.
	 */
	private void closeSession() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	/**
	 * Any earlier session is closed first; the order is reloaded in the new session, so later
	 * changes and the save in performSplit go through it.
	 */
	public void updateForm(SalesOrder order) {
		closeSession();

		session = HibernateUtils.createSession();
		// The parameter is replaced by the session-bound instance, and that instance is what the
		// field keeps.
		order = HibernateUtils.loadInSession(session, order);
		this.order = order;

		OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
		orderLineAgeCheck.disable();
		try {
			originalOrderPanel.getLinesTable().getHeaderPanel().updateForm(order);
			originalOrderPanel.getLinesTable().setModificationOfOldLinesEnabled(true);
			originalOrderPanel.getLinesTable().updateForm(order.getOrderLines(), order.getSubOrders());
			originalOrderPanel.getLinesTable().setOrderDescription(order.getDescription());

			newOrderPanel.getLinesTable().getHeaderPanel().updateForm(order);
			newOrderPanel.getLinesTable().setModificationOfOldLinesEnabled(true);
			// The right table starts with no lines and no sub-orders, then gets a zero-quantity
			// copy of every line in the same order, so its row indexes match the left table.
			newOrderPanel.getLinesTable().updateForm(new ArrayList<OrderLine>());
			newOrderPanel.getLinesTable().setOrderDescription(order.getDescription());
			newOrderPanel.getLinesTable().addOrderLines(createNewOrderLines(order.getOrderLines()));
		} finally {
			orderLineAgeCheck.enable();
		}
	}

	/**
	 * Returns one copy per input line in input order; an empty list gives an empty list.
	 */
	private static List<OrderLine> createNewOrderLines(List<OrderLine> orderLines) {
		List<OrderLine> newRecurringOrderLines = new ArrayList<OrderLine>(orderLines.size());
		for (OrderLine orderLine : orderLines) {
			// Copy of the line with zero quantity, filled when amounts are moved over
			OrderLine newOrderLine = OrderLine.createFrom(orderLine);
			newOrderLine.setQuantity(orderLine.getQuantity().newAmount(new BigDecimal(0)));
			newRecurringOrderLines.add(newOrderLine);
		}
		return newRecurringOrderLines;
	}

	/**
	 * Listeners go into the component's own listener list, which fireActionPerformed iterates.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(ActionEvent event) {
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	/**
	 * Null before any split and after a split whose commit hit a stale object.
	 */
	public SalesOrder getNewOrder() {
		return newOrder;
	}

	/**
	 * Called after the confirm listener has split and closed the session; issueReceipt tells
	 * whether the partial receipt button was used.
	 */
	public interface Callback {
		public void performAfterSplit(SalesOrder newOrder, boolean issueReceipt);
	}

	/**
	 * Only passes the form, session and order on to the order form's receipt process.
	 */
	public static class IssueReceiptProcess extends si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess {
		public IssueReceiptProcess(SplitOrderForm form, Session session, SalesOrder order) {
			super(form, session, order);
		}
	}

	private class ConfirmActionListener implements ActionListener {
		private boolean issueReceipt;

		private ConfirmActionListener(boolean issueReceipt) {
			this.issueReceipt = issueReceipt;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (performBasicChecks()) {
				return;
			}

			// Split, close, then callback: the session is already closed when the callback runs,
			// newOrder may be null, and an exception from the split skips both later steps.
			performSplit(issueReceipt);
			closeSessionAndForwardEvent(e);
			callback.performAfterSplit(newOrder, issueReceipt);
		}
	}

	private class SplitByAmountActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Asks how much stays on the original order, starting at zero; cancelling the dialog
			// does nothing.
			InputDialogAnswer<BigDecimal> answer = NumberInputDialog.showDecimalInputDialog(SplitOrderForm.this,
					I18n.i18n("SplitOrderForm.TransferAmountDialog.Title", "Amount to remain"), BigDecimal.ZERO, 5);
			if (answer != null) {
				transferAmount(new Money(answer.getValue()), originalOrderPanel.getLinesTable(), newOrderPanel.getLinesTable());
			}
		}
	}

	private class PrintOrderActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The application is blocked before printing, and the session is closed after it.
			ApplicationBlockedDialog.showFullyBlocked(SplitOrderForm.this);

			// The handler is built with the form's order and session, and its performAction prints
			// the order through the POS print path.
			new PrintInformativeInvoiceActionHandler(order, session) {
				@Override
				protected void performAction() {
					OrderPrintUtils.printDocumentInPOSMode(SplitOrderForm.this, order, null, true, null);
				}
			}.execute();
			closeSessionAndForwardEvent(e);
		}
	}

	private class PrintInformativeInvoiceActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			ApplicationBlockedDialog.showFullyBlocked(SplitOrderForm.this);

			// Prints with the form's session, and closes that session only after printing.
			OrderPrintUtils.printInformativeInvoice(order, session);
			closeSessionAndForwardEvent(e);
		}
	}
}
