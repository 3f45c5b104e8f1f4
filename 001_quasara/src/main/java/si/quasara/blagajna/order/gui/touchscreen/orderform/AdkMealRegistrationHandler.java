/*
 * Applies a meal-registration rule to an order: when the purchaser has a valid registration and
 * the order has exactly one payment, made contactless, each line of the registered product gets a
 * discount and the payment is reset to the order's gross total. The registration found is kept so
 * that saveMealRegistration can link it to the order and save it, which means the update method
 * has to run first.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;

public class AdkMealRegistrationHandler implements MealRegistrationHandler {

	/**
	 * Stays null until the update method finds a registration; saving does nothing while it is
	 * null.
	 */
	private MealRegistration mealRegistration; 
	private SalesOrder order;
	private Session session;
	
	public AdkMealRegistrationHandler(SalesOrder order, Session session) {
		this.order = order;
		this.session = session;
	}
	@Override
	public void updateDiscountAndGetMealRegistration(List<OrderLine> orderLines) {
		mealRegistration = RegistrationManager.getValidRegistration(order.getPurchaserParty(), true, session);
		if(mealRegistration != null) {
			for(OrderLine orderLine : orderLines) {
				if(orderLine.getCatalogProduct().equals(mealRegistration.getCatalogProduct())) {
					if(order.getPayments().size() == 1) {
						Payment payment = order.getPayments().iterator().next();
						if(payment.getPaymentMethod().getType().isContactless()) {
							orderLine.setDiscount(new Discount(new BigDecimal(3)));
							payment.setMoneyPaidInOrderCurrency(order.getGrossTotal());
							payment.setMoneyReceivedOrPaid(payment.getMoneyPaidInOrderCurrency());
						}
					}
				}
			}
		}
	}

	@Override
	public void saveMealRegistration() {
		if(mealRegistration != null) {
			mealRegistration.setOrder(order);
			mealRegistration.save(session);
		}
	}

}
