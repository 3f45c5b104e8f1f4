/*
 * Lets the user pick a second open order to merge with the order selected in the order list.
 * initState requires that selection, builds mergeList from the open orders other than the selected
 * one, displays it and makes this the current state. processReply loads both orders from the
 * session, merges them through the server integration, and returns to the order chooser whether or
 * not a second order was chosen.
 */
package si.quasara.mobile.orderman.state;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.OrderList;
import si.quasara.mobile.orderman.gui.SimpleList;

/**
 * Zdruzevanje narocil.
 *
 */
public class OrderMergeOrdermanState extends OrdermanState {

	/**
	 * Null until initState runs. processReply treats a null list as no selection.
	 */
	public SimpleList mergeList;

	public OrderMergeOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}

	public void initState() {
		PosOrderTableEntry selectedOrder = OrderList.getList(getOrdermanID()).getSelectedOrder();
		// Fails with an exception instead of showing an empty list when no first order is
		// selected.
		if (selectedOrder == null) {
			throw new IllegalArgumentException("OrderMerge: first Order not selected!");
		}
		createMergeList(selectedOrder);
		ordermanStateMachine.gotoState(this);
	}

	private void createMergeList(PosOrderTableEntry selectedOrder) {
		mergeList = new SimpleList(I18n.i18n("Orderman.ChooseOtherTable", "Choose other table:"), getOrdermanID());
		for (PosOrderTableEntry pot : getOrders()) {
			if (pot.getId() == selectedOrder.getId()) {
				continue;
			}
			String servicePoints = pot.getServicePoints();
			// An empty service point string shows as "---". In the all-orders view, another
			// agent's name is appended. Names over 10 characters are cut to 9 plus ".", so a
			// 12-character name becomes 10 characters. Keys are "m" plus the id, and the row
			// itself is the reference processReply gets back.
			String tablename = servicePoints.isEmpty() ? "---" : servicePoints;
			if (OrderList.getList(getOrdermanID()).allorders && pot.getSalesAgentPartyId() != User.currentUser().getParty().getId().longValue()) {
				String aname = (pot.getSalesAgentName().length() > 10) ? pot.getSalesAgentName().substring(0, 9) + "." : pot.getSalesAgentName();
				tablename = tablename + " (" + aname + ")";
			}
			mergeList.add("m" + pot.getId(), tablename, pot);
		}
		mergeList.display("MergeOrder tableList display");
	}

	private List<PosOrderTableEntry> getOrders() {
		boolean forceShowAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();
		List<PosOrderTableEntry> orders;
		// All open orders are listed only when the all-orders flag is set and the user has the
		// privilege; otherwise only the current user's are listed. The VatChangeManager flag is
		// passed to either query.
		if (OrderList.getList(getOrdermanID()).allorders && User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)) {
			orders = SalesOrderDAO.getInstance(getSession()).findAllOpenOrders(forceShowAllOpenOrders);
		} else {
			orders = SalesOrderDAO.getInstance(getSession()).findOpenOrdersForUser(User.currentUser(), forceShowAllOpenOrders);
		}
		Collections.sort(orders, new Comparator<PosOrderTableEntry>() {
			@Override
			public int compare(PosOrderTableEntry o1, PosOrderTableEntry o2) {
				Collator collator = Collator.getInstance();
				collator.setStrength(Collator.PRIMARY);
				// Orders are sorted by service area followed by service points. PRIMARY strength
				// makes the order ignore case and accent differences.
				return collator.compare(o1.getServiceArea() + o1.getServicePoints(), o2.getServiceArea() + o2.getServicePoints());
			}
		});
		return orders;
	}

    @Override
	public void processReply(InputCommand commandIn) {
		PosOrderTableEntry sel = mergeList == null ? null : (PosOrderTableEntry) mergeList.getSelectedReference(commandIn);
		// The first order is loaded by the current list selection even when no second order was
		// picked. The merge itself runs only for a non-null selection.
		SalesOrder first = (SalesOrder) getSession().get(SalesOrder.class, OrderList.getList(getOrdermanID()).getSelectedOrder().getId());
		if (sel != null) {
			SalesOrder second = (SalesOrder) getSession().get(SalesOrder.class, sel.getId());
			OrdermanServerIntegration.mergeOrders(first, second);
		}
		ordermanStateMachine.disableButtonsAndInitOrderChooser();
	}
}
