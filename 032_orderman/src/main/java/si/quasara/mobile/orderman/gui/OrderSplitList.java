/*
 * Shows the lines of one sales order as a list in which whole units can be moved between a source
 * count and a destination count, then saves the result as two orders. `start` stores the order id
 * and `reloadData` wraps each order line in a `SplitLineDTO`. `moveForth` and `moveBack` change
 * the counts of the selected row, and `draw` rebuilds each row's text; when courses are in use,
 * `draw` also sorts rows by course and inserts course header rows. `closeAndSave` gives the source
 * order the remaining quantities and creates a new order holding the moved quantities. One
 * instance is cached per orderman, so `orderID` and the rows carry over between calls for the same
 * device.
 */
package si.quasara.mobile.orderman.gui;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.command.output.GuiCommand;

public class OrderSplitList extends MultiList {

	/**
	 * Per-row state: an order line's quantity split into source and destination counts, or a
	 * course header row when built with the course constructor.
	 */
	public class SplitLineDTO {
		public OrderLine reference;
		public long cpid;
		public long id;
		public String name;
		public Money price;
		public BigDecimal sourceQty, destinationQty;
		public String comment;
		public boolean changed;
		public int course;
		public boolean marker;

		/**
		 * Moves only whole units, so a source of 0.5 stays where it is. For example, 3/0 becomes
		 * 2/1. `changed` stays true even if the row is later moved back to its starting counts.
		 */
		public void moveForth() {
			if (sourceQty.compareTo(BigDecimal.ONE) >= 0) {
				sourceQty = sourceQty.subtract(BigDecimal.ONE);
				destinationQty = destinationQty.add(BigDecimal.ONE);
				changed = true;
			}
		}

		public void moveBack() {
			if (destinationQty.compareTo(BigDecimal.ONE) >= 0) {
				sourceQty = sourceQty.add(BigDecimal.ONE);
				destinationQty = destinationQty.subtract(BigDecimal.ONE);
				changed = true;
			}
		}

		private SplitLineDTO(OrderLine line) {
			reference = line;
			cpid = 0;
			id = line.getId();
			name = line.getCatalogProduct() != null ? line.getCatalogProduct().getMobileName() : line.getProductName();
			price = line.getGrossUnitPrice();
			// Stripping trailing zeros makes 2.000 display as 2. However, 10.00 strips to 1E+1
			// with scale -1, so the next line resets the scale to 0 to display 10.
			sourceQty = line.getQuantity().getAmount().stripTrailingZeros();
			if (sourceQty.scale() < 0) sourceQty = sourceQty.setScale(0);
			destinationQty = BigDecimal.ZERO;
			comment = line.getComment();
			changed = false;
			course = line.getCourse();
		}

		/**
		 * Header rows have `marker` set and null quantities, so callers must check `marker` before
		 * touching `sourceQty` or `destinationQty`.
		 */
		public SplitLineDTO(int course) {
			marker = true;
			this.course = course;
		}
	}

	/**
	 * Id of the order being split; `closeAndSave` sets it to the saved source order's id, or to 0
	 * when that order is not persistent.
	 */
	public long orderID;

	/**
	 * Set by paging so the next `draw` does not restore the previous selection.
	 */
	private boolean pageChanged;

	protected OrderSplitList(int orderman) {
		super(orderman);
		// Placeholder caption until `reloadData` replaces it with the service point name.
		lcaption = "Razdeli";
		int buttonProp = 3;
		int buttonMode = 24;
		addButton("exit", 0, 0, buttonProp, buttonMode, "", true, true, 0);
		addButton(I18n.i18n("OrderItemsList.Save", "save"), 20, 0, buttonProp, buttonMode, "");
		listName = "splitlist";
	}

	/**
	 * Instances are cached in `listmap` under "OrderSplitList-" plus the orderman id, so repeated
	 * calls return the same list with its earlier rows and `orderID`.
	 */
	public static OrderSplitList getList(int orderman) {
		String listname = "OrderSplitList-";
		OrderSplitList list = (OrderSplitList) listmap.get(listname + orderman);
		if (list == null) {
			list = new OrderSplitList(orderman);
			listmap.put(listname + orderman, list);
		}
		return list;
	}

	/**
	 * Rejects a zero id, loads the order's lines as rows and selects the first row.
	 */
	public void start(Session session, String username, int orderman, long orderID) {
		if (orderID == 0) {
			throw new IllegalArgumentException("OrderID must not be zero!");
		}
		this.orderID = orderID;
		reloadData(session, orderman, username);
		selectIndex(0);
	}

	@SuppressWarnings("unchecked")
	public void reloadData(Session s, int ordermanID, String username) {
		// Clears existing rows first so that a reload does not duplicate them.
		clearLines();
		SalesOrder order = SalesOrderDAO.getInstance(s).findById(orderID, false, true);
		if (order == null) { throw new IllegalArgumentException("OrderID must not be and ID of an existing SalesOrder!"); }
		// The caption is the first service point's name, or "---" when the order has none.
		lcaption = order.getServicePoints().isEmpty() ? "---" : order.getServicePoints().iterator().next().getName();
		OrderLineList lines = order.getOrderLines();
		for (OrderLine orderLine : lines) {
			SplitLineDTO dto = new SplitLineDTO(orderLine);
			addLine(dto, "", "");
		}
	}

	/**
	 * Edits work on copies. Only lines flagged as changed with a moved quantity get the remaining quantity on the source
	 * side and a new copied line with the moved quantity on the destination side. Neither order is
	 * saved unless at least one line changed.
	 */
	public void closeAndSave(Session session, String ordermanID, String username) {
		boolean changes = false;
		SalesOrder sourceOrder = SalesOrderDAO.getInstance(session).findById(orderID, false, true);
		ServerIntegration.checkOrder(sourceOrder);
		sourceOrder.setAmendReason("Split order");

		SalesOrder destOrder = OrdermanServerIntegration.createSalesOrder(session, 0l);
		destOrder.setAmendReason("");
		// The second order gets the same service points as the source.
		destOrder.changeServicePoints(sourceOrder.getServicePoints());

		OrderLineList sourceList = sourceOrder.getOrderLines();
		OrderLineCopyList sourceCopies = sourceList.createCopies();

		OrderLineList destList = destOrder.getOrderLines();
		OrderLineCopyList destCopies = destList.createCopies();

		// roll through the lines and left only the remains in the left list
		for (Line line : lineItems) {
			SplitLineDTO item = (SplitLineDTO) line.savedobject;
			// search this item in the copies
			if (item.changed && item.destinationQty.compareTo(BigDecimal.ZERO) != 0) {
				changes = true;
				// The source copy keeps the remainder and a new destination copy gets the moved
				// amount; for example, 3 units with 1 moved become 2 and 1.
				OrderLine ref = sourceCopies.getCopy(item.id);
				ref.setQuantity(ref.getQuantity().newAmount(item.sourceQty));
				destCopies.add(OrdermanServerIntegration.createOrderLineCopy(session, item.id, item.destinationQty));
			}
		}

		if (changes) {
			// The source order is saved and prepared first; the destination then takes the
			// source's sales agent before it is saved and prepared the same way.
			sourceCopies.replaceOriginalsWithCopies(sourceList);
			sourceOrder.setComment(sourceOrder.getDescription() + I18n.i18n("OrdermanOrderSplitList.FirstPart", "(1.part)"));
			sourceOrder.save(session);
			sourceOrder.prepare(session);
			sourceOrder.clearPendingPreparationEvents();
			destCopies.replaceOriginalsWithCopies(destList);
			destOrder.setComment(destOrder.getDescription() + I18n.i18n("OrdermanOrderSplitList.SecondPart", "(2.part)"));
			destOrder.setSalesAgent(sourceOrder.getSalesAgent());
			destOrder.save(session);
			destOrder.prepare(session);
			destOrder.clearPendingPreparationEvents();
		}

		// Lets callers tell from `orderID` whether a saved source order still exists, with 0
		// meaning it does not.
		if (HibernateUtils.isPersistent(sourceOrder)) {
			orderID = sourceOrder.getId();
		} else {
			orderID = 0;
		}
	}

	public GuiCommand draw() {
		return draw(null);
	}

	/**
	 * Header rows are removed on every draw and re-inserted after sorting, so they never pile up
	 * across redraws.
	 */
	public GuiCommand draw(GuiCommand gui) {
		// reselect the needed item if needed
		SplitLineDTO saveSelected;
		if (pageChanged) {
			saveSelected = null;
			pageChanged = false;
		} else {
			saveSelected = getSelectedOrderLine();
		}
		// clean up markers
		int x;
		for (x = 0; x < lineItems.size(); x++) {
			Line line = lineItems.get(x);
			SplitLineDTO item = (SplitLineDTO) line.savedobject;
			if (item.marker) {
				// Stepping `x` back makes the loop check the row that shifts into the removed
				// slot.
				lineItems.remove(x);
				x--;
			}
		}
		if (RestaurantUtils.isUsingCourses()) {
			// sort by course
			Collections.sort(lineItems, new Comparator<Line>() {

				public int compare(Line o1, Line o2) {
					Integer n1 = ((SplitLineDTO) o1.savedobject).course;
					Integer n2 = ((SplitLineDTO) o2.savedobject).course;
					return n1.compareTo(n2);
				}
			});
			// insert markers and display quantities
			int n = 0;
			for (x = 0; x < lineItems.size(); x++) {
				Line line = lineItems.get(x);
				SplitLineDTO item = (SplitLineDTO) line.savedobject;
				// display quantities
				if (!item.marker) {
					line.left = item.name;
					line.right = item.sourceQty.toString() + "/" + item.destinationQty.toString();
				}
				// A header goes in front of the first row of each higher course. For courses 1,1,2
				// the headers land at index 0 and index 3, and `x++` skips past the shifted row.
				// Because `n` starts at 0, course 0 gets no header.
				if (n < item.course) {
					n = item.course;
					if (!item.marker) {
						addLine(new OrderSplitList.SplitLineDTO(n), "--- "
								+ I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", new Object[] { n }) + " ---", "", x);
						x++;
					}
				}
			}
		} else {
			// display quantities
			for (Line line : lineItems) {
				SplitLineDTO item = (SplitLineDTO) line.savedobject;
				if (!item.marker) {
					line.left = item.name;
					line.right = item.sourceQty.toString() + "/" + item.destinationQty.toString();
				}
			}
		}
		// The previous selection is found again by reference; if the selection ends on a header
		// row, it is cleared so header rows are never selectable.
		if (saveSelected != null) {
			selectReference(saveSelected);
		}
		if (isMarkerLineSelected()) {
			selectNone();
		}
		return super.draw(gui);
	}

	/**
	 * Marks the page change so `draw` does not restore the old selection.
	 */
	@Override
	public void pageUp() {
		pageChanged = true;
		super.pageUp();
	}

	@Override
	public void pageDown() {
		pageChanged = true;
		super.pageDown();
	}

	/**
	 * No selection counts as not a header row.
	 */
	public boolean isMarkerLineSelected() {
		if (getSelectedReference() == null) return false;
		return ((OrderSplitList.SplitLineDTO) getSelectedReference()).marker;
	}

	public SplitLineDTO getSelectedOrderLine() {
		return (SplitLineDTO) super.getSelectedReference();
	}

	/**
	 * Header rows are ignored; the new counts appear only after the next `draw`.
	 */
	public void moveForth() {
		if (!getSelectedOrderLine().marker) {
			getSelectedOrderLine().moveForth();
		}
	}

	public void moveBack() {
		if (!getSelectedOrderLine().marker) {
			getSelectedOrderLine().moveBack();
		}
	}

	/**
	 * True when every non-header row has a source count of zero, for example after all units are
	 * moved; an empty list also gives true. `destinationEmpty` checks the destination counts the
	 * same way.
	 */
	public boolean sourceEmpty() {
		boolean sourceEmpty = true;
		for (Line line : lineItems) {
			SplitLineDTO item = (SplitLineDTO) line.savedobject;
			if (!item.marker && item.sourceQty.compareTo(BigDecimal.ZERO) != 0) {
				sourceEmpty &= false;
			}
		}
		return sourceEmpty;
	}

	public boolean destinationEmpty() {
		boolean destEmpty = true;
		for (Line line : lineItems) {
			SplitLineDTO item = (SplitLineDTO) line.savedobject;
			if (!item.marker && item.destinationQty.compareTo(BigDecimal.ZERO) != 0) {
				destEmpty &= false;
			}
		}
		return destEmpty;
	}

}
