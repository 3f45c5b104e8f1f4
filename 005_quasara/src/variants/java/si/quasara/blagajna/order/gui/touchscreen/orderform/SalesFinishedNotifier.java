/*
 * Warns the logged-in cashier with an error dialog when a FINISH_SALES broadcast arrives for the
 * current organization unit. One shared instance exists; `enable` and `disable` add it to or
 * remove it from the broadcasting system's listeners.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;

class SalesFinishedNotifier implements BroadcastListener {

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static SalesFinishedNotifier instance = new SalesFinishedNotifier();

	@Override
	public void eventReceived(BroadcastEvent event) {
		// With no user logged in, every event is ignored and no dialog appears.
		if (User.currentUser().isNull()) {
			return;
		}

		// Events for other organization units and other event types are ignored.
		if (event.getType() == BroadcastEventType.FINISH_SALES
				&& Party.currentOrganizationUnit().equals(event.getOrganizationUnit())) {
			UserExceptionDialog.showError(I18n.i18n("TouchScreenSalesOrderForm.SalesFinishedNotification",
					"Selling has just been finished. You will not be able to issue a receipt or any other document!"));
		}
	}

	public static SalesFinishedNotifier getInstance() {
		return instance;
	}

	public void enable() {
		BroadcastingSystem.getInstance().addListener(getInstance());
	}

	public void disable() {
		BroadcastingSystem.getInstance().removeListener(getInstance());
	}
}
