/*
 * Dispatches the order-line action buttons of the touch-screen sales form. The action command of
 * each event selects a course change when it starts with "Course.", or otherwise one of the
 * command objects registered by name in the constructor. Nothing runs when no line is selected,
 * and unknown command names are ignored. Quantity edits share AbstractQuantityCommand, which tells
 * the card plugin about a change before and after it is applied.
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
     * Maps action command strings to handlers; it is filled once in the constructor and never
     * changed afterwards.
     */
    private Map<String, ActionListener> commands = new HashMap<>();
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

    OrderLineButtonsActionListener(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;

        // Keys must match the buttons' action commands exactly, because a command with no entry is
        // ignored.
        commands.put("EnterQuantity", new EnterQuantityCommand());
        commands.put("IncreaseQuantity", new IncreaseQuantityCommand());
        commands.put("DecreaseQuantity", new DecreaseQuantityCommand());
        commands.put("SplitOrderLine", new SplitOrderLineCommand());
        commands.put("EnterComment", new EnterCommentCommand());
        commands.put("EnterOrderLineDescription", new EnterOrderLineDescriptionCommand());
        commands.put("EnterPrice", new EnterPriceCommand());
        commands.put("EnterDiscount", new EnterDiscountCommand());
        commands.put("Remove", new RemoveSelectedOrderLineCommand());
        commands.put("SelectServiceAgent", new SelectServiceAgentCommand());
        commands.put("FinishTimeProduct", new FinishTimeProductCommand());
    }

    private class SelectServiceAgentCommand implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The outer actionPerformed has already returned when nothing is selected, so the line
            // here is not null.
            final OrderLine orderLine = getSelectedOrderLine();

            User serviceAgent = PosUserSelectorForm.showUserSelectorDialog(
                    OrderLineButtonsActionListener.this.touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession());
            // When the selector returns null, the line's service agent stays as it was.
            if (serviceAgent != null) {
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
            // The popup is hidden first. The card plugin is then notified and the user's discount
            // right checked before the discount dialog opens.
            closePopup();
            OrderLine selectedOrderLine = getSelectedOrderLine();
            touchScreenSalesOrderForm.getCardPlugin().preDiscountChange(selectedOrderLine, touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines());
            User.currentUser().checkIfCanGiveDiscount(touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines(), selectedOrderLine);
            touchScreenSalesOrderForm.showDiscountDialog(touchScreenSalesOrderForm.getOrderLinesTable().getSelectedOrderLine());
        }
    }

    private class EnterPriceCommand implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            closePopup();

            final OrderLine orderLine = getSelectedOrderLine();

            touchScreenSalesOrderForm.getCardPlugin().prePriceChange(orderLine);

            // A null answer leaves the price unchanged.
            BigDecimal answer = touchScreenSalesOrderForm.showEnterPriceDialog(
                    orderLine.getProductType(),
                    orderLine.getGrossUnitPrice(),
                    orderLine.getDiscount(),
                    orderLine.getTaxType()
            );
            if (answer != null) {
                // The new gross price takes the currency of the net unit price, and the table is
                // then notified of the changed line.
                orderLine.setGrossUnitPrice(new Money(answer, orderLine.getNetUnitPrice().getCurrency()));
                touchScreenSalesOrderForm.getCurrentOrderLinesTable().orderLineChanged(orderLine);
            }
        }
    }

    private class EnterOrderLineDescriptionCommand implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            final OrderLine orderLine = getSelectedOrderLine();

            String description = TextInputDialog.showMultiLineTextInputDialog(
                    touchScreenSalesOrderForm,
                    I18n.i18n("TouchScreenSalesOrderForm.EnterDescriptionDialogTitle", "Description"),
                    null,
                    orderLine.getDescription());
            // A null answer leaves the description as it was.
            if (description != null) {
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

    private class SplitOrderLineCommand implements ActionListener

    {

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderLine orderLine = getSelectedOrderLine();

            BigDecimal amount = orderLine.getQuantity().getAmount();

            checkIfCanBeSplit(amount);

            // the fractional part (or one whole item) stays on the original line, the rest goes to new lines of one item each
            BigDecimal remainder = amount.remainder(BigDecimal.ONE);
            // For 3.5 the original line keeps 0.5 and three new lines of 1 follow. For 3 it keeps
            // 1 and two new lines of 1 follow.
            BigDecimal newAmount = remainder.compareTo(BigDecimal.ZERO) > 0 ? remainder : BigDecimal.ONE;
            orderLine.setQuantity(newAmount);
            amount = amount.subtract(orderLine.getQuantity().getAmount());

            // Each pass copies the original line, takes one item off the rest and adds the copy to
            // the current table.
            do {
                OrderLine newOrderLine = OrderLine.createFrom(orderLine);
                newOrderLine.setQuantity(amount.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE : BigDecimal.ZERO);
                amount = amount.subtract(newOrderLine.getQuantity().getAmount());
                touchScreenSalesOrderForm.getCurrentOrderLinesTable().addOrderLine(newOrderLine);
            } while (amount.compareTo(BigDecimal.ZERO) > 0);
        }

        private void checkIfCanBeSplit(BigDecimal amount) {
            // The code accepts amounts above 1 up to and including 100: 100 passes, 100.5 is
            // refused, and 1 or less is refused.
            if (amount.compareTo(new BigDecimal(100)) > 0) {
                throw new UserException(I18n.i18n(
                        "TouchScreenSalesOrderForm.TooManyItemsExceptions",
                        "Only lines with less than 100 items can be splitted."));
            }

            if (amount.compareTo(BigDecimal.ONE) <= 0) {
                throw new UserException(I18n.i18n(
                        "TouchScreenSalesOrderForm.NotEnoughItemsExceptions",
                        "Only lines with more than 1 item can be splitted."));
            }
        }
    }

    private class DecreaseQuantityCommand implements ActionListener

    {

        @Override
        public void actionPerformed(ActionEvent e) {
            touchScreenSalesOrderForm.getCurrentOrderLinesTable().decreaseQuantity();
        }
    }

    private class IncreaseQuantityCommand implements ActionListener

    {

        @Override
        public void actionPerformed(ActionEvent e) {
            touchScreenSalesOrderForm.getCurrentOrderLinesTable().increaseQuantity();
        }
    }

    private class FinishTimeProductCommand extends AbstractQuantityCommand {

        @Override
        protected BigDecimal getQuantity(OrderLine orderLine) {
            // The line is marked as time-handled before the amount is computed, and it stays
            // marked even when the amount is null and nothing else changes.
            orderLine.setTimeHandled(true);
            return TimeProductsHandler.getInstance().calculateAmount(orderLine, touchScreenSalesOrderForm.getCurrentOrderLinesTable());
        }
    }

    private class EnterQuantityCommand extends AbstractQuantityCommand {

        @Override
        protected BigDecimal getQuantity(OrderLine orderLine) {
            BigDecimal amount;
            // Products sold by weighing are read from the scale first, and the manual weight
            // dialog opens only when the scale gives no weight. Other products use the quantity
            // dialog, seeded with the current quantity.
            if (orderLine.getCatalogProduct() != null && orderLine.getCatalogProduct().isSoldByWeighing()) {
                amount = touchScreenSalesOrderForm.getNetWeightFromScale(orderLine.getCatalogProduct(), orderLine.getGrossUnitPrice(), false);
                if (amount == null) {
                    amount = touchScreenSalesOrderForm.showEnterWeightDialog(
                            orderLine.getCatalogProduct(), orderLine.getProductType(), orderLine.getQuantity().getAmount());
                }
            } else {
                amount = touchScreenSalesOrderForm.showEnterQuantityDialog(
                        orderLine.getProductType(), orderLine.getQuantity().getAmount(), orderLine.getQuantity().getAmount());
            }
            return amount;
        }

    }

    /**
     * Template for quantity edits: hide the popup, notify the card plugin, ask the subclass for a
     * quantity, then apply it and notify again.
     */
    private abstract class AbstractQuantityCommand implements ActionListener

    {

        @Override
        public void actionPerformed(ActionEvent e) {
            closePopup();
            final OrderLine orderLine = getSelectedOrderLine();
            touchScreenSalesOrderForm.getCardPlugin().preQuantityChange(orderLine);
            final BigDecimal quantity = getQuantity(orderLine);
            // A null quantity ends the command with the line unchanged, although preQuantityChange
            // has already run.
            if (quantity != null) {
                // The read-only check comes after the quantity has been obtained, so the dialog
                // shows first. The UserException then leaves the line unchanged.
                if (orderLine.isReadOnly()) {
                    throw new UserException(I18n.i18n("OrderLineButtonsActionListener.CanNotAlter", "You don't have privilege to alter order lines."));
                }
                orderLine.setQuantity(quantity);
                touchScreenSalesOrderForm.getOrderLinesTable().updateLineDescription(quantity, orderLine);
                touchScreenSalesOrderForm.getCurrentOrderLinesTable().orderLineChanged(orderLine);
                touchScreenSalesOrderForm.getCardPlugin().postQuantityChange(orderLine);
            }
        }

        protected abstract BigDecimal getQuantity(OrderLine orderLine);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        OrderLine orderLine = getSelectedOrderLine();
        if (orderLine == null) {
            return;
        }
        String action = e.getActionCommand();
        // For "Course.3" the text after the prefix, 3, is parsed and passed to changeCourse; a
        // suffix that is not a number throws NumberFormatException.
        if (action.startsWith("Course.")) {
            touchScreenSalesOrderForm.getCurrentOrderLinesTable().changeCourse(Integer.parseInt(action.substring("Course.".length())));
        } else {
            ActionListener command = commands.get(action);
            if (command != null) {
                command.actionPerformed(e);
            }
        }
    }

    /**
     * Reads the selection fresh on each call, so every command acts on the line selected at the
     * moment it runs.
     */
    private OrderLine getSelectedOrderLine() {
        return touchScreenSalesOrderForm.getCurrentOrderLinesTable().getSelectedOrderLine();
    }
}
