/*
 * Lets a user split one sales order into two on a full-screen form. The order's lines appear in an
 * upper list, and swipe gestures move quantities between it and a lower list. Two maps, one per
 * list, hold how much of each line sits on each side; the renderers display them, the totals sum
 * them and the save step reads them. editOrder must run first to load the order and fill the upper
 * map. SaveAction then writes the upper quantities back to the order, builds a second order from
 * the lower ones and returns to the order list.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.Gesture;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;

public class SplitOrderForm extends Form {

	private Label formTitle;
	private Panel menuPanel;
	private Button totalLabel;
	private Button totalTextBox;
	private ListBox<OrderLine> origList;
	private Panel splitPanel;
	private Button button4;
	private Button backButton;
	private Button splitTotalLabel;
	private Button splitTotalTextBox;
	private ListBox<OrderLine> newList;
	private Panel actionPanel;
	private Button receiptButton;
	private Button saveButton;
	private Button button2;
	private Button closeButton;
	
	private SalesOrder order;
	
	/**
	 * Quantity of each line still kept in the original order; a line missing here has been moved
	 * to the split side entirely. The upper list's renderer holds this same map, so a change shows
	 * once the list row is updated.
	 */
	private Map<OrderLine, Quantity> oldQuantityMap=new HashMap<OrderLine, Quantity>();
	/**
	 * Quantity of each line moved to the new order; any line with an entry here is also shown in
	 * the lower list.
	 */
	private Map<OrderLine, Quantity> newQuantityMap=new HashMap<OrderLine, Quantity>();
	
	
	@Override
	protected void createFormAndComponents() {
		createFullScreenForm();
		
		createTitle(formTitle);
		create2ButtonMenuBar(menuPanel, totalLabel, totalTextBox);
		
		createTopList(origList);
		origList.setRecordDefinition(RecordDefinition.ORDERLINES);
		
		create4ButtonSplitBar(splitPanel, backButton, splitTotalLabel, splitTotalTextBox, button4);
		
		createChild(newList);
		newList.setRecordDefinition(RecordDefinition.ORDERLINES);
		// The lower list is created with createChild rather than a layout helper, so it is placed
		// and sized by hand below the split bar.
		newList.setPosition(0, 250);
		newList.setSize(272, 192);
		
		create4ButtonActionBar(actionPanel, closeButton, button2, receiptButton, saveButton);
	}

	
	@Override
	protected void initFormAndComponents() {
		
		totalLabel.setText(I18n.i18n("OrderLineForm.TotalLabel.Text", "Total:"));
		splitTotalLabel.setText(I18n.i18n("OrderLineForm.TotalLabel.Text", "Total:"));
		
		closeButton.setIcon(Icon.CANCEL);
		
		receiptButton.setIcon(Icon.EURO);
		saveButton.setIcon(Icon.OK);
		
		// Receipt and folder buttons start disabled, so only close and save respond on this form.
		receiptButton.setEnabled(false);
		button2.setEnabled(false);
		button2.setIcon(Icon.FOLDER);
		
		receiptButton.addListener(new IssueReceiptAction());
		
		saveButton.addListener(new SaveAction());
		closeButton.addListener(new CloseAction());
		
		// Each renderer gets the same map instance that the move methods change, so rows show the
		// quantity on that side rather than the line's stored quantity.
		origList.setRenderer(new MyOrderLineRenderer(oldQuantityMap));
		origList.addListener(new OrigListEventListener());
		
		newList.setRenderer(new MyOrderLineRenderer(newQuantityMap));
		newList.addListener(new NewListEventListener());
	}
	
	/**
	 * Both maps are reset before loading so nothing from an earlier split carries over. Every line
	 * starts fully on the original side with its stored quantity, while the lower list and its
	 * total start empty.
	 */
	public void editOrder(final long id) {
		oldQuantityMap.clear();
		newQuantityMap.clear();
		
		order=(SalesOrder) getSession().load(SalesOrder.class, id);
		
		OrderLineList orderLines=order.getOrderLines();
		
		for (OrderLine orderLine : orderLines) {
			oldQuantityMap.put(orderLine, orderLine.getQuantity());
		}
		origList.clear();
		origList.addAll(orderLines);
		newList.clear();
		
		formTitle.setText(I18n.i18n("OrderListFunctionsMenu.SplitOrder", "Split order")+": "+order.getServicePointsAsString());
		
		splitTotalTextBox.setText(I18n.i18n(new Money(BigDecimal.ZERO)));
		
		// Fills both totals from the maps, so the upper total starts at the whole order's gross
		// total.
		updateTotals();
		
		super.show();
	}
	
	private class CloseAction implements ButtonListener {

		@Override
		public void clicked() {
			SplitOrderForm.super.setVisible(false);
		}
	}
	
	
	private class IssueReceiptAction implements ButtonListener {

		@Override
		public void clicked() {
		}

		private void assertReceiptCanBeIssued() {
			
		}

		
		private void issueReceipt() {
			OrdermanSolStateMachine.getInstance().issueReceipt(order.getId(), true);
		}
		
		
	}
	
	private class SaveAction implements ButtonListener {

		@Override
		public void clicked() {
			saveOrder();
			showAndRefreshOrderList();
		}
	}
	
	
	/**
	 * Does nothing unless both sides hold at least one line, so neither resulting order is left
	 * empty. Changes are made on copies of each order's line list and swapped in afterwards, so
	 * the loop can walk the real lines while it removes or edits their copies.
	 */
	private void saveOrder() {
		if (oldQuantityMap.isEmpty()==false && newQuantityMap.isEmpty()==false) {
			order=HibernateUtils.loadInSession(getSession(), order);
			
			order.setAmendReason("");
			SalesOrder destOrder=OrdermanServerIntegration.createSalesOrder(getSession(), null);
			destOrder.setAmendReason("");
			
			destOrder.changeServicePoints(order.getServicePoints());
			
			OrderLineList sourceList=order.getOrderLines();
			OrderLineCopyList sourceCopies=sourceList.createCopies();
			
			OrderLineList destList=destOrder.getOrderLines();
			OrderLineCopyList destCopies=destList.createCopies();
			
			
			
			// Only lines with a quantity on the split side are touched. A fully moved line is
			// removed from the first order, and a partly moved one keeps its remaining quantity.
			// In both cases a new line with the moved quantity goes to the second order, and lines
			// never moved stay as they were.
			for (OrderLine orderLine : order.getOrderLines()) {
				Quantity newQuantity=newQuantityMap.get(orderLine);
				if (newQuantity!=null) {
					Quantity oldQuantity=oldQuantityMap.get(orderLine);
					OrderLine oldCopy=sourceCopies.getCopy(orderLine);
					if (oldQuantity==null) {
						sourceCopies.remove(oldCopy);
					} else {
						oldCopy.setQuantity(oldQuantity);
					}
					OrderLine newOrderline=OrderLine.createFrom(orderLine);
					newOrderline.setQuantity(newQuantity);
					destCopies.add(newOrderline);
				}
			}
			
			sourceCopies.replaceOriginalsWithCopies(sourceList);
			
			// The first order's comment is built from its description plus a part-one marker; the
			// second order gets a part-two marker below.
			order.setComment(order.getDescription()+I18n.i18n("OrdermanOrderSplitList.FirstPart", "(1.part)"));
			
			order.save(getSession());
			
			// Each order goes through the same save, prepare and clear-events sequence, and the
			// first order completes it before the second order's lines are swapped in.
			order.prepare(getSession());
			order.clearPendingPreparationEvents();
			
			destCopies.replaceOriginalsWithCopies(destList);
			
			destOrder.setComment(destOrder.getDescription()+I18n.i18n("OrdermanOrderSplitList.SecondPart", "(2.part)"));
			// The second order takes over the first order's sales agent here and its service
			// points above.
			destOrder.setSalesAgent(order.getSalesAgent());
			
			destOrder.save(getSession());
			destOrder.prepare(getSession());
			
			destOrder.clearPendingPreparationEvents();
		}
	}
	
	/**
	 * Hides this form and has the order list form reload, so the list shows the orders as saved.
	 */
	private void showAndRefreshOrderList() {
		super.setVisible(false);
		OrderListForm orderListForm=getForm(OrderListForm.class);
		orderListForm.refreshOrders();
	}
	
	
	
	
	public OrderLine getSelectedOrderLine() {
		return origList.getSelectedRecord();
	}
	
	
	public void updateSelectedOrderLine() {
		origList.update(getSelectedOrderLine());
	}
	
	private void moveDownSingleQuantity(OrderLine orderLine) {
		moveSingleQuantity(orderLine, oldQuantityMap, origList, newQuantityMap, newList);
	}
	
	private void moveDownCompletely(OrderLine orderLine) {
		moveCompletely(orderLine, oldQuantityMap, origList, newQuantityMap, newList);
	}

	private void moveUpSingleQuantity(OrderLine orderLine) {
		moveSingleQuantity(orderLine, newQuantityMap, newList, oldQuantityMap, origList);
	}
	
	private void moveUpCompletely(OrderLine orderLine) {
		moveCompletely(orderLine, newQuantityMap, newList, oldQuantityMap, origList);
	}
	
	/**
	 * Moves one unit of a line from one side to the other and ignores a line that is not on the
	 * source side. If the source holds one unit or less, the whole line moves instead. Example: a
	 * line of 3 on the upper side becomes 2 up and 1 down after one call, then 1 and 2 after a
	 * second call; a third call moves the line completely.
	 */
	private void moveSingleQuantity(OrderLine orderLine, Map<OrderLine, Quantity> from, ListBox<OrderLine> fromList, Map<OrderLine, Quantity> to, ListBox<OrderLine> toList) {
		Quantity fromQuantity=from.get(orderLine);
		if (fromQuantity==null) {
			return;
		}
		if (fromQuantity.getAmount().compareTo(BigDecimal.ONE)<=0) {
			moveCompletely(orderLine, from, fromList, to, toList);
		} else {
			Quantity toQuantity=to.get(orderLine);
			if (toQuantity==null) {
				// A line new to the destination starts from a zero amount built from the line's
				// own quantity, and one unit is added to it below.
				toQuantity=orderLine.getQuantity().newAmount(BigDecimal.ZERO);
			}
			
			fromQuantity=fromQuantity.subtract(BigDecimal.ONE);
			toQuantity=toQuantity.add(BigDecimal.ONE);
			
			from.put(orderLine, fromQuantity);
			to.put(orderLine, toQuantity);
			
			fromList.update(orderLine);
			
			// The destination list gets the line added only once; later moves just refresh its
			// row.
			if (toList.containsElement(orderLine)) {
				toList.update(orderLine);
			} else {
				toList.add(orderLine);
			}
		}
		
		updateTotals();
	}
	
	/**
	 * Removes the line from the source side and gives the destination the line's full stored
	 * quantity, whatever either side held before. In the example above, the lower side then shows
	 * 3.
	 */
	private void moveCompletely(OrderLine orderLine, Map<OrderLine, Quantity> from, ListBox<OrderLine> fromList, Map<OrderLine, Quantity> to, ListBox<OrderLine> toList) {
		from.remove(orderLine);
		to.put(orderLine, orderLine.getQuantity());

		if (fromList.containsElement(orderLine)) {
			fromList.remove(orderLine);
		}
		if (toList.containsElement(orderLine)) {
			toList.update(orderLine);
		} else {
			toList.add(orderLine);
		}
		updateTotals();

	}

	
	private void updateTotals() {
		updateTotal(totalTextBox, oldQuantityMap);
		updateTotal(splitTotalTextBox, newQuantityMap);
		
	}
	
	/**
	 * Adds up each line's gross total for the quantity held on this side, so an empty map yields
	 * zero.
	 */
	private void updateTotal(Button textBox, Map<OrderLine, Quantity> quantityMap) {
		Money total=new Money(BigDecimal.ZERO);
		
		for (Map.Entry<OrderLine, Quantity> entry : quantityMap.entrySet()) {
			
			OrderLine orderLine=entry.getKey();
			Quantity quantity=entry.getValue();
			
			total=total.add(orderLine.calculateGrossTotalForQuantity(true, true, quantity));
		}

		textBox.setText(I18n.i18n(total));
	}
	
	/**
	 * Answers getQuantity from one side's map, so the inherited renderer works with the quantity
	 * on that side.
	 */
	private class MyOrderLineRenderer extends OrderForm.OrderLineRenderer {
		
		private Map<OrderLine, Quantity> quantityMap;
		
		public MyOrderLineRenderer(Map<OrderLine, Quantity> quantityMap) {
			super();
			this.quantityMap=quantityMap;
		}



		@Override
		protected Quantity getQuantity(OrderLine orderLine) {
			return quantityMap.get(orderLine);
		}
	}
	
	private class OrigListEventListener implements ListEventListener {

		@Override
		public void cellClick(CellEvent cellEvent) {
		}

		@Override
		public void cellGesture(CellEvent cellEvent) {
			// On the upper list, DOWN moves one unit down and UP moves one unit from the lower
			// list back up. A sideways swipe moves the whole line down.
			OrderLine orderLine=(OrderLine)cellEvent.getRecord();
			
			if (cellEvent.getGesture()==Gesture.UP) {
				moveUpSingleQuantity(orderLine);
			} else if (cellEvent.getGesture()==Gesture.DOWN) {
				moveDownSingleQuantity(orderLine);
			} else if (cellEvent.getGesture()==Gesture.LEFT || cellEvent.getGesture()==Gesture.RIGHT) {
				moveDownCompletely(orderLine);
			}
			
		}

		@Override
		public void selectionChanged(Object previousSelectedElement, Object selectedElement) {
			
		}
	}
	
	private class NewListEventListener implements ListEventListener {

		@Override
		public void cellClick(CellEvent cellEvent) {
		}

		@Override
		public void cellGesture(CellEvent cellEvent) {
			// On the lower list, UP and DOWN act as they do on the upper list, while a sideways
			// swipe moves the whole line back up.
			OrderLine orderLine=(OrderLine)cellEvent.getRecord();
			
			if (cellEvent.getGesture()==Gesture.UP) {
				moveUpSingleQuantity(orderLine);
			} else if (cellEvent.getGesture()==Gesture.DOWN) {
				moveDownSingleQuantity(orderLine);
			} else if (cellEvent.getGesture()==Gesture.LEFT || cellEvent.getGesture()==Gesture.RIGHT) {
				moveUpCompletely(orderLine);
			}
			
		}

		@Override
		public void selectionChanged(Object previousSelectedElement, Object selectedElement) {
			
		}
	}
}
