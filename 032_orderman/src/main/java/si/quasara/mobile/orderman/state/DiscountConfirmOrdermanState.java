/*
 * Asks whether a discount that fits only some lines of an order should be applied to those lines.
 * init finds the discountable lines, stores their ids, the order id and the discount, shows a
 * confirmation box and turns on message-box reply handling. processReply then either replaces each
 * stored line with a discounted copy, returns to discount selection, or closes. The stored fields
 * are shared between the two calls, and resetStuff clears them once the reply is handled.
 */
package si.quasara.mobile.orderman.state;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.UserException;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public class DiscountConfirmOrdermanState extends OrdermanState {

    /**
     * Only ids are kept; the lines and order are loaded from the session again when the reply
     * arrives.
     */
    public List<Long> discountableLineIdList = null;
    public long discountableOrderId;
    public Discount discountToApply;

    public DiscountConfirmOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

//--------------------------------------------------------

    public void init(SalesOrder order, Discount discount) {

        // When nothing is discountable, the exception is thrown before any field is changed, so
        // earlier stored values stay as they were.
        final List<OrderLine> discountableLines = OrderLine.findDiscountableLines(discount, order.getOrderLines());

        if (discountableLines.isEmpty()) {
            throw new UserException(I18n.i18n(
                    "TouchScreenSalesOrderForm.NoOrderLineIsDiscountable", "None of the orderlines can have selected discount!"
            ));
        }

        this.discountableLineIdList = new ArrayList<>(discountableLines.size());
        for (OrderLine ol : discountableLines) {
            this.discountableLineIdList.add(ol.getId());
        }
        this.discountableOrderId = order.getId();
        this.discountToApply = discount;

        messageBox(
                I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesTitle"),
                I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesMessageOrderman", "Selected discount is not possible on some lines, apply to the rest?"),
                67
        );
        // Reply handling is enabled before the state switch, so the box's key reply reaches
        // processReply.
        ordermanStateMachine.setHandleMessageBoxResponse(true);
        ordermanStateMachine.gotoState(this);
    }

//--------------------------------------------------------

    @Override
    public void processReply(InputCommand inputCommand) {

        // 251: message box response; 1: yes, 4: cancel
        if (inputCommand.getKeyCodes(251).get(0) == 1) {
            // APPLY DISCOUNT TO REMAINING LINES
            SalesOrder order = (SalesOrder)getSession().load(SalesOrder.class, discountableOrderId);
            for (Long olId : discountableLineIdList) {
                try {
                    OrderLine ol = (OrderLine)getSession().load(OrderLine.class, olId);

                    // order is reassigned from each line, so after the loop it is the order of the
                    // last line processed.
                    order = (SalesOrder)ol.getOrder();

                    // replace the line with a discounted copy instead of changing it in place
                    OrderLine copy = OrderLine.createFrom(ol);
                    // The discount is set on a copy, and the copy takes the original line's place
                    // in the order's line collection.
                    copy.setDiscount(discountToApply);
                    order.setAmendReason("");
                    order.getOrderLines().replace(ol, copy);
                } catch (HibernateException thrown) {
                    // On a Hibernate error the transaction is rolled back and a fresh one begun,
                    // the order chooser is shown, and the loop stops; the code after the loop
                    // still runs.
                    getSession().getTransaction().rollback();
                    getSession().beginTransaction();
                    ordermanStateMachine.disableButtonsAndInitOrderChooser();
                    break;
                }
            }
            if (order != null) {
                // After the lines carry their own discount, the order-level discount is set to
                // zero.
                order.updateDiscount(new Discount(BigDecimal.ZERO));
            }
        }

        else if (inputCommand.getKeyCodes(251).get(0) == 4) {
            // SELECT DISCOUNT
            // discount selection
            resetStuff();
            ordermanStateMachine.orderDiscountEditState.initState();
            return;
        }

        // Reached after a yes or any code other than 4; the stored fields are cleared and the
        // order chooser is shown.
        resetStuff();
        ordermanStateMachine.disableButtonsAndInitOrderChooser();
    }

    /**
     * Clearing the fields keeps a later reply from reusing this order, its lines or the discount.
     */
    private void resetStuff() {
        this.discountableOrderId = 0L;
        this.discountableLineIdList = null;
        this.discountToApply = null;
    }
}
