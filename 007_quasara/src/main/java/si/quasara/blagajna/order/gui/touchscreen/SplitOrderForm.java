/*
 * Lets the user split one sales order into two on a touchscreen form. The original order's lines
 * are shown on the left, and a matching table of zero-quantity copies is shown on the right. Each
 * press on a row moves quantity, or a whole sub-order, from one side to the other. updateForm must
 * run first, because it opens the Hibernate session and loads the order that the print and confirm
 * actions use. Confirming saves both orders in one transaction, closes the session, forwards the
 * event and passes the new order to the Callback; cancel, both print buttons and removal from the
 * component tree also close the session.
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
import java.util.Collections;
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
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.PrintInformativeInvoiceActionHandler;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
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

public class SplitOrderForm extends JStackPanel implements BigPosForm {

	private OrderInfoAndLinesPanel originalOrderPanel;
	private OrderInfoAndLinesPanel newOrderPanel;
	private SalesOrder order;
	// this is only set after the split process is executed
	private SalesOrder newOrder;
	/**
	 * Opened by updateForm and reset to null by closeSession; order is loaded into this session,
	 * so the two must stay paired.
	 */
	protected Session session;
	private Callback callback;

	public SplitOrderForm(Callback callback) {
		this.callback = callback;
		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(mainPanel);

		// With the actions popup turned off, a press on a row only moves quantity; the press
		// handler reads the list's current selected index.
		originalOrderPanel = new OrderInfoAndLinesPanel(this, null, false);
		originalOrderPanel.getLinesTable().setActionsPopupEnabled(false);
		originalOrderPanel.getLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press on the left table moves quantity toward the new order; the matching
				// handler on the right table moves it back.
				moveAmount(originalOrderPanel.getLinesTable(), newOrderPanel.getLinesTable());
			}
		});
		originalOrderPanel.getRecurringChargeLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				moveAmount(originalOrderPanel.getRecurringChargeLinesTable(),
						newOrderPanel.getRecurringChargeLinesTable());
			}
		});

		newOrderPanel = new OrderInfoAndLinesPanel(this, null, false);
		newOrderPanel.getLinesTable().setActionsPopupEnabled(false);
		newOrderPanel.getLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				moveAmount(newOrderPanel.getLinesTable(), originalOrderPanel.getLinesTable());
			}
		});
		newOrderPanel.getRecurringChargeLinesTable().getList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				moveAmount(newOrderPanel.getRecurringChargeLinesTable(), originalOrderPanel.getRecurringChargeLinesTable());
			}
		});

		// share selection and scrolling so both tables show the same rows
		newOrderPanel.getLinesTable()
				.getList()
				.setSelectionModel(originalOrderPanel.getLinesTable().getList().getSelectionModel());
		// Row i of each right table is the copy of row i on the left (see createNewOrderLines), so
		// shared selection and scroll models keep each line level with its copy and let moveAmount
		// use one index for both tables.
		newOrderPanel.getLinesTable()
				.getScrollPane()
				.getVerticalScrollBar()
				.setModel(originalOrderPanel.getLinesTable().getScrollPane().getVerticalScrollBar().getModel());
		newOrderPanel.getRecurringChargeLinesTable()
				.getList()
				.setSelectionModel(originalOrderPanel.getRecurringChargeLinesTable().getList().getSelectionModel());
		newOrderPanel.getRecurringChargeLinesTable()
				.getScrollPane()
				.getVerticalScrollBar()
				.setModel(originalOrderPanel.getRecurringChargeLinesTable()
						.getScrollPane()
						.getVerticalScrollBar()
						.getModel());

		// Switching between main and recurring lines on either panel switches the other too, so
		// paired tables stay visible together; each button may be null, hence the guards.
		if (newOrderPanel.getShowRecurringOrderButton() != null) {
			newOrderPanel.getShowRecurringOrderButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					originalOrderPanel.showRecurringOrderLines();
				}
			});
		}
		if (originalOrderPanel.getShowRecurringOrderButton() != null) {
			originalOrderPanel.getShowRecurringOrderButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					newOrderPanel.showRecurringOrderLines();
				}
			});
		}
		if (newOrderPanel.getShowMainOrderButton() != null) {
			newOrderPanel.getShowMainOrderButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					originalOrderPanel.showMainOrderLines();
				}
			});
		}
		if (originalOrderPanel.getShowMainOrderButton() != null) {
			originalOrderPanel.getShowMainOrderButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					newOrderPanel.showMainOrderLines();
				}
			});
		}

		JPanel panel = new JPanel(new GridLayout(1, 2, 20, 0));
		panel.add(originalOrderPanel);
		panel.add(newOrderPanel);
		mainPanel.add(panel);

		MgButton printOrderButton =
				new MgButton(I18n.widgetI18n("SplitOrderForm.PrintOrderButton", "Print order", "Prints the order",
						"/icons16/Print_16x16.png"), Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE);
		printOrderButton.addActionListener(new PrintOrderActionListener());
		MgButton informativeInvoiceButton =
				new MgButton(I18n.widgetI18n("SplitOrderForm.InformativeInvoiceButton", "Inf. invoice",
						"Prints informative invoice", "/icons16/Print_16x16.png"),
						Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE);
		informativeInvoiceButton.addActionListener(new PrintInformativeInvoiceActionListener());
		// Hidden when Branding.isMicroPos() is true.
		informativeInvoiceButton.setVisible(!Branding.isMicroPos());
		MgButton issuePartialReceiptButton =
				new MgButton(I18n.widgetI18n("SplitOrderForm.IssuePartialReceiptButton", "Partial receipt",
						"Issues a partial receipt", "/icons16/Check_16x16.png"), Privilege.ISSUE_INVOICE);
		// Both confirm buttons run the same split; the flag only changes the comment handling in
		// performSplit and is passed on to the callback.
		issuePartialReceiptButton.addActionListener(new ConfirmActionListener(true));
		MgButton splitOrdersButton =
				new MgButton(I18n.widgetI18n("SplitOrderForm.SplitOrdersButton", "Split orders",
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
		// The transfer-by-amount button is added only when the default party passes one of these
		// two checks.
		if (Party.defaultParty().isCasinoLarix() || Party.defaultParty().isCibo()) {
			MgButton splitByAmountButton =
					new MgButton(I18n.widgetI18n("SplitOrderForm.TransferAmountButton", "Transfer amount"));
			splitByAmountButton.addActionListener(new SplitByAmountActionListener());
			bottomLeftPanel.add(splitByAmountButton);
		}
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(bottomLeftPanel, BorderLayout.BEFORE_LINE_BEGINS);
		bottomPanel.add(bottomRightPanel, BorderLayout.AFTER_LINE_ENDS);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * The session is closed before the event is handed on through ForwardingActionListener with
	 * this form as the source.
	 */
	private void closeSessionAndForwardEvent(ActionEvent e) {
		closeSession();
		ForwardingActionListener.forwardActionEvent(SplitOrderForm.this, e);
	}

	/**
	 * Returns true, after showing an error, when the split must not go ahead because either lines
	 * table is empty; otherwise it runs the sale-in-progress check and returns false.
	 */
	private boolean performBasicChecks() {
		if (originalOrderPanel.getLinesTable().isEmpty(false)) {
			MgOptionPane.showMessageDialog(SplitOrderForm.this,
					I18n.i18n("SplitOrderForm.OriginalOrderIsEmpty", "Original order has no lines!"),
					I18n.i18n("SplitOrderForm.EmptyOrderTitle", "Empty Order"), MgOptionPane.MessageType.ERROR_MESSAGE);
			return true;
		}
		if (newOrderPanel.getLinesTable().isEmpty(false)) {
			MgOptionPane.showMessageDialog(SplitOrderForm.this,
					I18n.i18n("SplitOrderForm.NewOrderIsEmpty", "New order has no lines!"),
					I18n.i18n("SplitOrderForm.EmptyOrderTitle", "Empty Order"), MgOptionPane.MessageType.ERROR_MESSAGE);
			return true;
		}
		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		return false;
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		closeSession();
	}

	/**
	 * Works in the session opened by updateForm. The order-line age check is disabled for the
	 * whole split and re-enabled in the finally block, even when a check or the save throws.
	 */
	private void performSplit(boolean issueReceipt) {
		SalesIntervalGuiUtils.checkIfSaleInProgress(this);
		TillUtils.checkIfTillWasAcquired(this);
		OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
		orderLineAgeCheck.disable();
		try {
			Transaction tx = session.beginTransaction();
			order.setAmendReason("Split order");

			// remove the sub orders that were moved to the new order
			order.removeSubOrders(newOrderPanel.getLinesTable().getSubOrders());
			originalOrderPanel.updateData(order);

			// The new order copies the type, vendor and sales agent of the original and takes the
			// sub-orders that were moved to the right table.
			newOrder = new SalesOrder(order.getSalesOrderType(), order.getVendor(), order.getSalesAgent());
			newOrder.addSubOrdersInternal(newOrderPanel.getLinesTable().getSubOrders());
			newOrderPanel.updateData(newOrder);
			splitGuests(order, newOrder);
			// For a receipt, the new order's comment is only turned from null into an empty
			// string; for a plain split, it gets the original order's comment.
			if (issueReceipt) {
				newOrder.setComment(StringUtils.emptyIfNull(newOrder.getComment()));
			} else {
				order.setComment(order.getComment());
				newOrder.setComment(order.getComment());
			}
			// Both orders are saved before either is prepared, and their pending preparation
			// events are cleared, all before the commit.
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
				MgOptionPane
						.showMessageDialog(
								SplitOrderForm.this,
								I18n.i18n(
										"SplitOrderForm.ConcurrentOrderModification.Text",
										"While you were editing the current order, the order was changed by another user.\nYour changes will not be saved and you will need to enter them again."),
								I18n.i18n("SplitOrderForm.ConcurrentOrderModification.Title", "Cannot perform action"),
								MgOptionPane.MessageType.ERROR_MESSAGE);
			}
		} finally {
			orderLineAgeCheck.enable();
		}
	}

	/**
	 * With 4 guests, the original keeps 3 and the new order is set to 1; with 1 guest or fewer,
	 * neither order is touched.
	 */
	private void splitGuests(SalesOrder originalOrder, SalesOrder newOrder) {
		int originalNumber = originalOrder.getNumberOfGuests();
		if (originalNumber > 1) {
			originalOrder.setNumberOfGuests(originalNumber - 1);
			newOrder.setNumberOfGuests(1);
		}
	}

	/**
	 * Moves enough quantity out of fromTable that only amountToRemain stays behind. Example: total
	 * 100, remain 30, so 70 is transferred; a first line of 50 moves completely, leaving 20; a
	 * second line of 40 with quantity 4 gets factor 0.500 and moves 2.000. An amount of zero does
	 * nothing, and an amount above the total throws UserException.
	 */
	private void transferAmount(Money amountToRemain, OrderLinesTable fromTable, OrderLinesTable toTable) {
		Money originalTotal = fromTable.getTotal();
		if (amountToRemain.compareTo(Money.ZERO) == 0) {
			return;
		} else if (amountToRemain.compareTo(originalTotal) > 0) {
			throw new UserException(I18n.i18n("SplitOrderForm.TransferAmount.AmountToBig.Exception",
					"Amount should be smaller than original order's total amount."));
		}
		Money amountToTransfer = originalTotal.subtract(amountToRemain);
		// Walks the rows in order and relies on row i of toTable being the copy of row i of
		// fromTable.
		for (int i = 0; i < fromTable.getList().getModel().getSize(); i++) {
			OrderLine fromOrderLine = fromTable.getList().getModel().getElementAt(i);
			OrderLine toOrderLine = toTable.getList().getModel().getElementAt(i);
			// The comparison is strict, so a line whose total equals the remaining amount takes
			// the partial branch with factor 1.000.
			boolean transferCompleteAmount = amountToTransfer.compareTo(fromOrderLine.getGrossTotalWithBothDiscounts()) > 0;
			if (transferCompleteAmount) {
				toOrderLine.setQuantity(toOrderLine.getQuantity().add(fromOrderLine.getQuantity()));
				amountToTransfer = amountToTransfer.subtract(fromOrderLine.getGrossTotalWithBothDiscounts());
				fromOrderLine.setQuantity(fromOrderLine.getQuantity().newAmount(BigDecimal.ZERO));
			} else {
				// The factor is the share of this line's gross total still to move, rounded to
				// three decimals with HALF_UP, so the moved quantity can differ slightly from the
				// exact amount.
				BigDecimal factor =
						amountToTransfer.getAmount()
								.divide(fromOrderLine.getGrossTotalWithBothDiscounts().getAmount(), 3, RoundingMode.HALF_UP);
				BigDecimal movedQuantity = fromOrderLine.getQuantity().getAmount().multiply(factor);
				toOrderLine.setQuantity(toOrderLine.getQuantity().add(movedQuantity));
				fromOrderLine.setQuantity(fromOrderLine.getQuantity().subtract(movedQuantity));
				amountToTransfer = Money.ZERO;
			}
			fromTable.orderLineChanged(fromOrderLine);
			toTable.orderLineChanged(toOrderLine);
			// The partial branch always sets Money.ZERO, which ends the loop after that line.
			if (amountToTransfer == Money.ZERO) {
				// interrupt
				break;
			}
		}
	}

	/**
	 * Does nothing when no row is selected. A sub-order line moves its whole sub-order; any other
	 * line moves quantity into the row with the same index in toTable.
	 */
	private void moveAmount(OrderLinesTable fromTable, OrderLinesTable toTable) {
		int selectedRow = fromTable.getList().getSelectedIndex();
		if (selectedRow != -1) {
			OrderLine fromOrderLine = fromTable.getList().getModel().getElementAt(selectedRow);
			OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
			orderLineAgeCheck.disable();
			try {
				if (fromTable.isSubOrderLine(fromOrderLine)) {
					fromTable.removeSubOrder(fromOrderLine.getOrder());
					toTable.addSubOrder(fromOrderLine.getOrder());
				} else {
					OrderLine toOrderLine = toTable.getList().getModel().getElementAt(selectedRow);
					// A quantity above ten asks how much to move; cancelling the dialog returns
					// without any change.
					if (fromOrderLine.getQuantity().getAmount().compareTo(BigDecimal.TEN) > 0) {
						InputDialogAnswer<BigDecimal> answer =
								NumberInputDialog
										.showDecimalInputDialog(
												this,
												I18n.i18n("SplitOrderForm.TransferQuantityDialog.Title",
														"Enter quantity to transfer"), null, 5, new NotNullValidator());
						if (answer == null) {
							// cancelled
							return;
						} else {
							// A negative value, or one above the line's quantity, throws
							// UserException before either line is changed.
							if (answer.getValue().signum() < 0
									|| answer.getValue().compareTo(fromOrderLine.getQuantity().getAmount()) > 0) {
								throw new UserException(I18n.i18n("SplitOrderForm.TransferQuantity.InvalidQuantity.Exception",
										"Quantity should be between zero and the line's quantity."));
							}
							toOrderLine.setQuantity(toOrderLine.getQuantity().add(answer.getValue()));
							fromOrderLine.setQuantity(fromOrderLine.getQuantity().subtract(answer.getValue()));
						}
					} else if (fromOrderLine.getQuantity().getAmount().compareTo(BigDecimal.ONE) < 0){
						toOrderLine.setQuantity(toOrderLine.getQuantity().add(fromOrderLine.getQuantity().getAmount()));
						fromOrderLine.setQuantity(fromOrderLine.getQuantity().newAmount(BigDecimal.ZERO));
					} else {
						// Otherwise one unit moves: 3 leaves 2 and moves 1, and exactly 10 also
						// moves one unit.
						toOrderLine.setQuantity(toOrderLine.getQuantity().add(BigDecimal.ONE));
						fromOrderLine.setQuantity(fromOrderLine.getQuantity().subtract(BigDecimal.ONE));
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
	 * Safe to call repeatedly, because the field is nulled after closing.
	 */
	private void closeSession() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	/**
	 * Closes any earlier session, opens a fresh one and reloads the given order in it; the
	 * parameter is reassigned to the loaded instance, which is what the form keeps.
	 */
	public void updateForm(SalesOrder order) {
		closeSession();
		session = HibernateUtils.createSession();
		order = HibernateUtils.loadInSession(session, order);
		this.order = order;
		OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
		orderLineAgeCheck.disable();
		try {
			originalOrderPanel.getLinesTable().getHeaderPanel().updateForm(order);
			originalOrderPanel.getLinesTable().setModificationOfOldLinesEnabled(true);
			originalOrderPanel.getLinesTable().updateForm(order.getOrderLines(), order.getSubOrders());
			originalOrderPanel.getRecurringChargeLinesTable().setModificationOfOldLinesEnabled(true);
			// Without a recurring charge, both recurring tables are filled with an empty list.
			originalOrderPanel.getRecurringChargeLinesTable().updateForm(
					order.getRecurringCharge() == null ? Collections.<OrderLine> emptyList() : order.getRecurringCharge()
							.getOrderLines());
			originalOrderPanel.getLinesTable().setOrderDescription(order.getDescription());
			newOrderPanel.getLinesTable().getHeaderPanel().updateForm(order);
			newOrderPanel.getLinesTable().setModificationOfOldLinesEnabled(true);
			// The right table starts empty and then receives zero-quantity copies in the same
			// order as the left lines, which is what keeps the row indexes paired.
			newOrderPanel.getLinesTable().updateForm(new ArrayList<OrderLine>());
			newOrderPanel.getLinesTable().addOrderLines(createNewOrderLines(order.getOrderLines()));
			newOrderPanel.getRecurringChargeLinesTable().setModificationOfOldLinesEnabled(true);
			newOrderPanel.getRecurringChargeLinesTable().updateForm(
					order.getRecurringCharge() == null ? Collections.<OrderLine> emptyList() : createNewOrderLines(order
							.getRecurringCharge().getOrderLines()));
		} finally {
			orderLineAgeCheck.enable();
		}
	}

	/**
	 * Returns a new list with one copy per input line, made by OrderLine.createFrom and set to
	 * quantity zero, in the same order; empty input gives an empty list.
	 */
	private static List<OrderLine> createNewOrderLines(List<OrderLine> orderLines) {
		List<OrderLine> newRecurringOrderLines = new ArrayList<>(orderLines.size());
		for (OrderLine orderLine : orderLines) {
			OrderLine newOrderLine = OrderLine.createFrom(orderLine);
			newOrderLine.setQuantity(orderLine.getQuantity().newAmount(new BigDecimal(0)));
			newRecurringOrderLines.add(newOrderLine);
		}
		return newRecurringOrderLines;
	}

	/**
	 * Handles both confirm buttons; issueReceipt is passed to performSplit and then to the
	 * callback.
	 */
	private class ConfirmActionListener implements ActionListener {
		private boolean issueReceipt;

		private ConfirmActionListener(boolean issueReceipt) {
			this.issueReceipt = issueReceipt;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A true result means a check failed, so nothing is split.
			if (performBasicChecks()) {
				return;
			}
			performSplit(issueReceipt);
			// The session is already closed when the callback runs, so it gets newOrder detached
			// from this form's session.
			closeSessionAndForwardEvent(e);
			callback.performAfterSplit(newOrder, issueReceipt);
		}
	}

	private class SplitByAmountActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog starts at zero; cancelling returns null and nothing is transferred.
			InputDialogAnswer<BigDecimal> answer =
					NumberInputDialog.showDecimalInputDialog(SplitOrderForm.this,
							I18n.i18n("SplitOrderForm.TransferAmountDialog.Title", "Amount to remain"), BigDecimal.ZERO, 5);
			if (answer != null) {
				// Only the main lines tables take part; recurring-charge lines are not touched by
				// the amount transfer.
				transferAmount(new Money(answer.getValue()), originalOrderPanel.getLinesTable(),
						newOrderPanel.getLinesTable());
			}
		}
	}

	private class PrintOrderActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The application is blocked before printing; afterwards the session is closed and the
			// event forwarded, so no split is made.
			ApplicationBlockedDialog.showFullyBlocked(SplitOrderForm.this);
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
			OrderPrintUtils.printInformativeInvoice(order, session);
			closeSessionAndForwardEvent(e);
		}
	}

	/**
	 * Listeners are kept in the component's inherited listenerList and called by
	 * fireActionPerformed.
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
	 * Null until a split has been saved.
	 */
	public SalesOrder getNewOrder() {
		return newOrder;
	}

	/**
	 * Passes this form, the session and the order to the base receipt process.
	 */
	public static class IssueReceiptProcess extends
			si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess {

		public IssueReceiptProcess(SplitOrderForm form, Session session, SalesOrder order) {
			super(form, session, order);
		}
	}

	/**
	 * Receives the outcome of a confirm: the saved new order, or null after a concurrent change,
	 * together with the receipt flag.
	 */
	public interface Callback {

		void performAfterSplit(SalesOrder newOrder, boolean issueReceipt);
	}
}
