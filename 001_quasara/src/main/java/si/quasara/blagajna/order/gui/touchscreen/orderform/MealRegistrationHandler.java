/*
 * Two-step meal registration hook: IssueReceiptProcess first passes it the order lines, then tells
 * it to save.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.util.List;

import si.quasara.blagajna.order.data.OrderLine;

/**
 * Handles registration of meals.
 */
public interface MealRegistrationHandler {

    void updateDiscountAndGetMealRegistration(List<OrderLine> orderLines);

    void saveMealRegistration();
}
