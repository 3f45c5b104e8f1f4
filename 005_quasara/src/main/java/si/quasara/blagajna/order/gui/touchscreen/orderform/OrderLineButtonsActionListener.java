/*
 * Routes commands from the order-line action buttons to handlers that edit the line currently
 * selected in the sales form's order lines table. The constructor fills a map from command string
 * to an inner command object, and actionPerformed dispatches through it. Every inner command
 * reaches the form through the shared touchScreenSalesOrderForm field. The commands that change
 * quantity share a template that calls the card plugin's hooks before and after the change.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.PosUserSelectorForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.TextInputDialog;

class OrderLineButtonsActionListener implements ActionListener {

	/**
	 * Keys must match the buttons' action command strings exactly; a command with no entry is
	 * silently ignored by actionPerformed.
	 */
	private Map<String, ActionListener> commands = new HashMap<>();
	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	OrderLineButtonsActionListener(
			TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
		commands.put("EnterQuantity", new EnterQuantityCommand());
		commands.put("IncreaseQuantity", new IncreaseQuantityCommand());
		commands.put("DecreaseQuantity", new DecreaseQuantityCommand());
		commands.put("SplitOrderLine", new SplitOrderLineCommand());
		commands.put("EnterComment", new EnterCommentCommand());
		commands.put("EnterOrderLineDescription", new
				EnterOrderLineDescriptionCommand());
		commands.put("EnterPrice", new EnterPriceCommand());
		commands.put("EnterDiscount", new EnterDiscountCommand());
		commands.put("Remove", new RemoveSelectedOrderLineCommand());
		commands.put("SelectServiceAgent", new SelectServiceAgentCommand());
		commands.put("FinishTimeProduct", new FinishTimeProductCommand());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		OrderLine orderLine = getSelectedOrderLine();
		// No command runs without a selected line, so the inner commands can dereference
		// getSelectedOrderLine() without a null check.
		if (orderLine == null) return;
		String action = e.getActionCommand();
		// Course buttons carry their number in the command itself, so they bypass the map:
		// "Course.3" has the prefix removed and changeCourse(3) is called.
		if (action.startsWith("Course.")) {
			touchScreenSalesOrderForm.getCurrentOrderLinesTable().changeCourse
					(Integer.parseInt(action.substring("Course." .length())));
		} else {
			ActionListener command = commands.get(action);
			if (command != null) {
				command.actionPerformed(e);
			}
		}
	}

	private OrderLine getSelectedOrderLine() {
		return touchScreenSalesOrderForm.getCurrentOrderLinesTable().getSelectedOrderLine();
	}

	private class SelectServiceAgentCommand implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			OrderLine orderLine = getSelectedOrderLine();
			User serviceAgent = PosUserSelectorForm.showUserSelectorDialog(touchScreenSalesOrderForm,
					touchScreenSalesOrderForm.getSession());
			if(serviceAgent != null) {
				orderLine.setServiceAgent(serviceAgent);
			}
		}

	}

	private class RemoveSelectedOrderLineCommand implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			touchScreenSalesOrderForm.getCurrentOrderLinesTable().removeSelectedOrderLine();
		}
	}

	private class EnterDiscountCommand implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			closePopup();
			OrderLine selectedOrderLine = getSelectedOrderLine();
			touchScreenSalesOrderForm.getCardPlugin().preDiscountChange(selectedOrderLine,
					touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines());
			// The permission check runs before the dialog opens, using the line's current discount
			// and the order-level discount.
			User.currentUser().checkIfCanGiveDiscount(selectedOrderLine, selectedOrderLine.getDiscount(),
					touchScreenSalesOrderForm.getOrderLinesTable().getOrderDiscount(), true);
			touchScreenSalesOrderForm.showDiscountDialog(touchScreenSalesOrderForm.getOrderLinesTable()
					.getSelectedOrderLine());
		}
	}

	private class EnterPriceCommand implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			closePopup();
			OrderLine orderLine = getSelectedOrderLine();
			touchScreenSalesOrderForm.getCardPlugin().prePriceChange(orderLine);
			BigDecimal answer = touchScreenSalesOrderForm.showEnterPriceDialog(orderLine.getProductType(),
					orderLine.getGrossUnitPrice(),
					orderLine.getDiscount(), orderLine.getTaxType());
			// A null answer means the dialog was cancelled, and the price is left unchanged.
			if (answer != null) {
				// The new gross price keeps the currency of the line's net unit price, and
				// orderLineChanged then lets the table refresh its totals.
				orderLine.setGrossUnitPrice(new Money(answer, orderLine.getNetUnitPrice().getCurrency()));
				touchScreenSalesOrderForm.getCurrentOrderLinesTable().orderLineChanged(orderLine);
			}
		}

	}

	private class EnterOrderLineDescriptionCommand implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			OrderLine orderLine = getSelectedOrderLine();
			String description = TextInputDialog.showMultiLineTextInputDialog(touchScreenSalesOrderForm,
					I18n.i18n("TouchScreenSalesOrderForm.EnterDescriptionDialogTitle", "Description"), null,
					orderLine.getDescription());
			// Null means the dialog was cancelled, so the existing description is kept.
			if(description != null) {
				orderLine.setDescription(description);
			}
		}
	}

	private class EnterCommentCommand implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			closePopup();
			touchScreenSalesOrderForm.showEnterCommentForm();
		}

	}

	private void closePopup() {
		touchScreenSalesOrderForm.getOrderLinesTable().hideActionsPopup();
	}

	private class SplitOrderLineCommand implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			OrderLine orderLine = getSelectedOrderLine();
			BigDecimal amount = orderLine.getQuantity().getAmount();
			checkIfCanBeSplit(amount);
			// The original line keeps the fractional part, or one unit if there is none, and each
			// loop pass adds a copy with quantity one. For 3.5, the original becomes 0.5 and three
			// lines of 1 follow. For 3, the original becomes 1 and two lines of 1 follow.
			BigDecimal remainder = amount.remainder(BigDecimal.ONE);
			BigDecimal newAmount = remainder.compareTo(BigDecimal.ZERO) > 0 ?
					remainder : BigDecimal.ONE;
			orderLine.setQuantity(newAmount);
			// The remaining amount is reduced by the quantity read back from the line after
			// setting it, not by newAmount directly.
			amount = amount.subtract(orderLine.getQuantity().getAmount());
			do {
				OrderLine newOrderLine = OrderLine.createFrom(orderLine);
				newOrderLine.setQuantity(amount.compareTo(BigDecimal.ZERO) > 0 ?
						BigDecimal.ONE : BigDecimal.ZERO);
				amount = amount.subtract(newOrderLine.getQuantity().getAmount());
				touchScreenSalesOrderForm.getCurrentOrderLinesTable().addOrderLine(newOrderLine);
			} while (amount.compareTo(BigDecimal.ZERO) > 0);
		}

		private void checkIfCanBeSplit(BigDecimal amount) {
			// The upper bound is inclusive, so a line of exactly 100 can still be split into up to
			// 100 lines. Amounts of 1 or less, including negatives, are rejected by the second
			// check.
			if(amount.compareTo(new BigDecimal(100)) > 0) {
				throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.TooManyItemsExceptions", "Only lines with less than 100 items can be splitted."));
			}
			if(amount.compareTo(BigDecimal.ONE) <= 0) {
				throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.NotEnoughItemsExceptions", "Only lines with more than 1 item can be splitted."));
			}
		}
	}

	private class DecreaseQuantityCommand implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			touchScreenSalesOrderForm.getCurrentOrderLinesTable().decreaseQuantity();
		}
	}

	private class IncreaseQuantityCommand implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			touchScreenSalesOrderForm.getCurrentOrderLinesTable().increaseQuantity();
		}
	}

	private class FinishTimeProductCommand extends AbstractQuantityCommand {

		@Override
		protected BigDecimal getQuantity(OrderLine orderLine) {
			// The line is flagged as time-handled before the amount is calculated, so the flag
			// stays set even if the calculation returns null and no quantity change follows.
			orderLine.setTimeHandled(true);
			return TimeProductsHandler.getInstance().calculateAmount(orderLine, touchScreenSalesOrderForm.getCurrentOrderLinesTable());
		}
	}

	private class EnterQuantityCommand extends AbstractQuantityCommand {

		@Override
		protected BigDecimal getQuantity(OrderLine orderLine) {
			BigDecimal amount = touchScreenSalesOrderForm.getNetWeightFromScale(orderLine.getCatalogProduct(),
					orderLine.getGrossUnitPrice(), false);
			// If the scale gives no weight, the line's current quantity is offered as the proposed
			// value in the dialog.
			if(amount == null) {
				amount = orderLine.getQuantity().getAmount();
			}
			return touchScreenSalesOrderForm.showEnterQuantityDialog(orderLine.getProductType(),
					orderLine.getQuantity().getAmount(), amount);
		}
	}

	/**
	 * Template for quantity edits. It closes the popup, calls the pre-change hook, asks the
	 * subclass for a quantity, and applies it only if that quantity is not null. The post-change
	 * hook therefore runs only after an actual change.
	 */
	private abstract class AbstractQuantityCommand implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			closePopup();
			OrderLine orderLine = getSelectedOrderLine();
			touchScreenSalesOrderForm.getCardPlugin().preQuantityChange(orderLine);
			BigDecimal quantity = getQuantity(orderLine);
			if (quantity != null) {
				// The read-only check comes after the quantity has been obtained, so the dialog or
				// time calculation still runs before the UserException stops the change.
				if (orderLine.isReadOnly()) {
					throw new UserException(I18n.i18n("OrderLineButtonsActionListener.CanNotAlter", "You don't have privilege to alter order lines."));
				}
				orderLine.setQuantity(quantity);
				touchScreenSalesOrderForm.getCurrentOrderLinesTable().orderLineChanged(orderLine);
				touchScreenSalesOrderForm.getCardPlugin().postQuantityChange(orderLine);
			}
		}

		protected abstract BigDecimal getQuantity(OrderLine orderLine);

	}

}
