package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;

/**
 * Factory to get the MealRegistrationHandler
 */
public class MealRegistrationHandlerFactory {

	/**
	 * This is a dummy, which does nothing
	 */
	public static final MealRegistrationHandler DUMMY = new MealRegistrationHandler() {
		@Override
		public void updateDiscountAndGetMealRegistration(List<OrderLine> orderLines) {
			// Do nothing
		}

		@Override
		public void saveMealRegistration() {
			// Do nothing
		}
	};

	/**
	 * Returns the proper handler depending on the default party.
	 * Currently only AdkMealRegistrationHandler.
	 *
	 * @param order from which data should be collected
	 * @param session the DB session
	 * @return the handler, or {@link #DUMMY} if none applies
	 */
	public static MealRegistrationHandler getHandler(SalesOrder order, Session session) {
		// The ADK handler is created per call, only when the default party is flagged isMenzaADK.
		// Every other party gets the shared no-op DUMMY.
		if (Party.defaultParty().isMenzaADK()) {
			return new AdkMealRegistrationHandler(order, session);
		} else {
			return DUMMY;
		}
	}
}
