/*
 * Lists open sales orders on a full-screen form and sends the user's actions on them to other
 * forms. Each time the form is shown or refreshed, refreshOrders updates preloaded data and then
 * fills the list from SalesOrderDAO. It loads either every open order or only the current user's,
 * depending on the allOrders flag and the EDIT_OTHER_USERS_ORDERS privilege. The row renderer
 * reads the same flag when it builds each row's text. Buttons, taps and gestures pass the selected
 * order to OrderForm, the receipt flow or the functions menu, and selection changes turn the edit
 * and receipt buttons on or off.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.hibernate.HibernateProxyHelper;
import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.Gesture;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;

public class OrderListForm extends Form {

	private Label title;
	private Panel menuPanel	;
	private Button captionButton;
	private Button refreshButton;
	private Button thirdButton;
	private Button dropDownMenu;

	private ListBox<PosOrderTableEntry> list;

	private Panel actionPanel;
	private Button newOrder;
	private Button receiptButton;
	private Button logout;
	private Button editButton;

	/**
	 * Requested all-users mode. It only widens the query when the user also holds
	 * EDIT_OTHER_USERS_ORDERS, and the renderer passes it on to each row's text.
	 */
	private boolean allOrders;


	public boolean isAllOrders() {
		return allOrders;
	}

	@Override
	public void onShow() {
		refreshOrders();
	}

	/**
	 * The id is not used; the whole list is reloaded.
	 */
	public void refreshOrder(long idOrder) {
		refreshOrders();
	}

	public void refreshOrders() {
		OrdermanSolStateMachine.getInstance().getSolPreloader().updatePreloadedDataIfNeeded();
		// The list is cleared before the query, so a failed query leaves it empty rather than
		// stale.
		list.clear();

		// Example: allOrders is true but the privilege is missing, so allOpenOrders is false and
		// only the user's own orders load, with the username as caption.
		boolean allOpenOrders = allOrders && User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS);

		// The caption is either the translated "All" padded with a space on each side or the
		// username passed through StringUtils.trunc with a limit of 10.
		String caption = allOpenOrders ? " "+I18n.i18n("OrderList.All", "All")+" " : StringUtils.trunc(User.currentUser().getUsername(), 10);
		captionButton.setText(caption);

		// This flag goes to both queries, whichever branch runs.
		boolean forceShowAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();

		List<PosOrderTableEntry> orders =
				allOpenOrders ?
						SalesOrderDAO.getInstance(getSession()).findAllOpenOrders(forceShowAllOpenOrders) :
						SalesOrderDAO.getInstance(getSession()).findOpenOrdersForUser(User.currentUser(), forceShowAllOpenOrders);

		for (PosOrderTableEntry o : orders) {
			list.add(o);
		}
	}

	@Override
	protected void createFormAndComponents() {

		createFullScreenForm();
		createTitle(title);
		create4ButtonMenuBar(menuPanel, captionButton, refreshButton, thirdButton, dropDownMenu);


		createFullScreenList(list);
		// Rows follow the ORDERS definition; the renderer below fills three columns: icon, left
		// text and gross total.
		list.setRecordDefinition(RecordDefinition.ORDERS);

		create4ButtonActionBar(actionPanel, logout, receiptButton, editButton, newOrder);
	}

	@Override
	protected void initFormAndComponents() {
		title.setText(I18n.i18n("OrderListForm.Title", "Open orders"));

		// This initial caption is replaced by refreshOrders each time the form is shown.
		captionButton.setText(I18n.i18n("OrderListForm.All", "All"));
		refreshButton.setIcon(Icon.REFRESH);
		newOrder.setIcon(Icon.ADD);
		editButton.setIcon(Icon.FOLDER);
		receiptButton.setIcon(Icon.EURO);
		logout.setIcon(Icon.CANCEL);
		dropDownMenu.setIcon(Icon.DOWN);

		captionButton.addListener(new ToggleAllOrdersAction());
		refreshButton.addListener(new RefreshAction());
		newOrder.addListener(new NewOrderAction());
		receiptButton.addListener(new IssueReceiptAction());
		logout.addListener(new LogoutAction());
		editButton.addListener(new EditOrderAction());

		list.setRenderer(new PosOrderTableEntryRecordRenderer());
		list.addListener(new MyListEventListener());
		dropDownMenu.addListener(new ButtonListener() {

			@Override
			public void clicked() {
				PosOrderTableEntry selectedOrder = getSelectedOrder();
				OrderListFunctionsMenu menu = getForm(OrderListFunctionsMenu.class);
				// The menu receives the selected entry's id, or null when nothing is selected.
				menu.show(
						selectedOrder==null ? null : selectedOrder.getId(),
						150,	56
				);
			}
		});
	}

	/**
	 * Edit and receipt both need a selected order, so they are enabled only while one exists.
	 */
	private void enableOrDisableButtons(PosOrderTableEntry selectedOrder) {
		editButton.setEnabled(selectedOrder!=null);
		receiptButton.setEnabled(selectedOrder!=null);
	}

	private OrderForm getOrderForm() {
		return getForm(OrderForm.class);
	}

	public PosOrderTableEntry getSelectedOrder() {
		return list.getSelectedRecord();
	}

	public void toggleAllOrders() {
		// Only switching on is checked; switching back to own orders is always allowed. After the
		// message the list is refreshed with the flag unchanged.
		if (!allOrders && !User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)) {
			OrdermanSolStateMachine.getInstance().messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("OrderListFunctionsOrdermanState.UserDoesntHavePrivilegeToEditOtherUsersOrders", "User doesn't have the privilege to edit other user's order."));
			this.refreshOrders();
			return;
		}

		allOrders = !allOrders;
		refreshOrders();
	}

	private void assertOrderValid() {
	}

	public void refreshOrdersAndShow() {
		refreshOrders();
		show();
	}

	private class PosOrderTableEntryRecordRenderer implements RecordRenderer<PosOrderTableEntry> {

		@Override
		public Object[] render(PosOrderTableEntry tableEntry) {
			// The party id is read from the proxy without loading the party, then passed with the
			// username and allOrders to build the row text.
			long currentUserPartyId = HibernateProxyHelper.getIdWithoutInitializingProxy(User.currentUser().getParty());
			return new Object[] {
					Icon.ORDER,
					tableEntry.getOrdermanLeftText(User.currentUser().getUsername(), currentUserPartyId, allOrders),
					tableEntry.getGrossTotal().toLocalizedString()
			};
		}
	}

	private class LogoutAction implements ButtonListener {

		@Override
		public void clicked() {
			hide();
			OrdermanSolStateMachine.getInstance().logout();
		}
	}

	private class EditOrderAction implements ButtonListener {

		@Override
		public void clicked() {
			if(getSelectedOrder()==null) return;
			// Editing uses getOrderId, while the receipt and the menu use getId.
			getOrderForm().editOrder(getSelectedOrder().getOrderId());

		}
	}

	private class NewOrderAction implements ButtonListener {

		@Override
		public void clicked() {
			// The selling check runs first; the order is created only in the callback once a
			// service point is picked.
			OrdermanSolStateMachine.getInstance().checkSellingInProgress2();

			SelectServicePointForm form = getForm(SelectServicePointForm.class);
			form.show(new CallBack<ServicePoint>() {
				@Override
				public void process(ServicePoint servicePoint) {
					getForm(OrderForm.class).newOrder(servicePoint);
				}
			});
		}
	}

	private class IssueReceiptAction implements ButtonListener {

		@Override
		public void clicked() {
			if(getSelectedOrder()==null) return;
			// The selling check runs before the receipt is issued for the selected entry's id.
			OrdermanSolStateMachine.getInstance().checkSellingInProgress2();
			OrdermanSolStateMachine.getInstance().issueReceipt(getSelectedOrder().getId(), true);
		}
	}

	private class MyListEventListener implements ListEventListener<PosOrderTableEntry> {

		@Override
		public void cellClick(CellEvent<PosOrderTableEntry> e) {
			// Cell 0 is the icon column from the renderer; a tap there opens the order, and taps
			// on other cells do nothing in this listener.
			if (e.getCell() == 0) {
				getOrderForm().editOrder(e.getRecord().getOrderId());
			}
		}

		@Override
		public void cellGesture(CellEvent<PosOrderTableEntry> e) {
			// A right swipe on any row also opens that order for editing.
			if(e.getGesture() == Gesture.RIGHT) {
				getOrderForm().editOrder(e.getRecord().getOrderId());
			}
		}

		@Override
		public void selectionChanged(PosOrderTableEntry previousSelectedElement, PosOrderTableEntry selectedElement) {
			// Runs with null when the selection is cleared, which disables both buttons.
			enableOrDisableButtons(selectedElement);
		}
	}

	private class ToggleAllOrdersAction implements ButtonListener {

		@Override
		public void clicked() {
			toggleAllOrders();
		}
	}

	private class RefreshAction implements ButtonListener {

		@Override
		public void clicked() {
			refreshOrders();
		}
	}
}
