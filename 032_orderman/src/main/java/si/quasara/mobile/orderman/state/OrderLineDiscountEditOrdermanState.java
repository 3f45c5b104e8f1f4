/*
 * Applies a percentage entered on the number pad as the discount of the order line selected in the
 * functions state. The discount is validated first against the current user's limit and the
 * product's limit, and combined with the order discount when a saved order exists. A failed check
 * shows a message and leaves the line unchanged. Every reply ends by returning to the edit state.
 */
package si.quasara.mobile.orderman.state;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.ProductDiscountExceededException;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.OrderLineDTO;

/**
 * StateMachine state responsible for changing order line discount;
 */
public class OrderLineDiscountEditOrdermanState extends AbstractDiscountEditOrdermanState {

    public OrderLineDiscountEditOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    @Override
    protected DiscountType getDiscountType() {
        return DiscountType.LINE;
    }

    @Override
    protected void handleNumericReply(InputCommand.NumericReply numericReply) {
        // Only a non-null reply whose command equals 3 applies a discount. Any other reply returns
        // without changes.
        if (numericReply != null && numericReply.command == 3) {
            BigDecimal percentage = numericReply.value;
            Discount lineDiscount = new Discount(percentage);
            try {
                OrderLineDTO orderLineDTO = ordermanStateMachine.orderEditFunctionsState.getSelectedLine();
                validateLineDiscount(orderLineDTO, lineDiscount);
                orderLineDTO.setDiscount(lineDiscount);
            } catch (UserException ex) {
                messageBox("Discount validation", ex.getLocalizedMessage());
            }
        }
        returnAction();
    }

    /**
     * No return value: each check signals failure by throwing, and handleNumericReply catches
     * UserException. Without a saved order, only the line discount is checked. With one, the line
     * and order discounts are combined and checked against the user. An unsaved line (no OrderLine
     * yet) is then checked against the product, and a saved line runs its own check.
     */
    private void validateLineDiscount(OrderLineDTO orderlineDto, Discount lineDiscount) {
        User user = User.currentUser();
        SalesOrder salesOrder = getSalesOrder();
        OrderLine orderLine = orderlineDto.getOrderLine();
        boolean isUnsavedLine = orderLine == null;

        if (salesOrder == null) {
            // check user max discount
            user.checkDiscount(lineDiscount);
            checkProductDiscount(lineDiscount, orderlineDto.getCatalogProductId());
        } else {
            Discount totalDiscount = Discount.calculateTotalDiscount(lineDiscount, salesOrder.getDiscount());
            user.checkDiscount(totalDiscount);
            if (isUnsavedLine) {
                checkProductDiscount(totalDiscount, orderlineDto.getCatalogProductId());
            } else {
                orderLine.checkOrderLineDiscount(user, lineDiscount, salesOrder.getDiscount());
            }
        }
    }

    /**
     * Fails when the product's limit rejects the given discount. The message names the product and
     * its maximum percentage.
     */
    private void checkProductDiscount(Discount totalDiscount, long catalogProductId) {
        CatalogProduct product = CatalogProductDAO.getInstance(getSession()).findById(catalogProductId, false);
        if (!product.canHaveDiscount(totalDiscount)) {
            throw new ProductDiscountExceededException(si.quasara.blagajna.common.I18n.i18n("OrderUtils.MaxProductOrderLineDiscountException",
                    "Maximum total discount for {0} is {1}%",
                    new Object[]{product.getName(), I18n.i18n(product.getMaxDiscount().getPercentage())}));
        }
    }

    /**
     * Returns null when no order is selected; otherwise it reloads the order from the DAO by id.
     */
    private SalesOrder getSalesOrder() {
        if (ordermanStateMachine.getSelectedOrder() != null) {
            long orderId = ordermanStateMachine.getSelectedOrder().getOrderId();
            return SalesOrderDAO.getInstance(getSession()).findById(orderId, false);
        }
        return null;
    }

    @Override
    protected void returnAction() {
        // Re-enters the edit state through initStatus(), which redraws without reloading the
        // order.
        ordermanStateMachine.editOrderState.initStatus();
    }

    @Override
    protected String getTitleText() {
        return I18n.i18n("Orderman.EnterLineDiscount", "Enter line discount (%)");
    }
}
