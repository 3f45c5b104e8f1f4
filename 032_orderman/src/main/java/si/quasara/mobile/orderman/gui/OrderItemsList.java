/*
 * Keeps one editable list of order lines per orderman device for a single sales order, and turns
 * the user's edits into saved order changes. init and reloadData load an existing order by
 * orderID, or create a new unsaved order for tableID, and wrap each OrderLine in an OrderLineDTO.
 * The quantity keys either change an unsaved DTO in place or append a new DTO for a persisted
 * line. closeAndSave applies every dirty DTO to copies of the order's lines and, only if something
 * changed, replaces the originals, saves, commits and prints preparation events. draw rebuilds
 * course divider rows and row text before delegating to MultiList; orderID is updated after each
 * save.
 */
package si.quasara.mobile.orderman.gui;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.OrdermanException;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.GuiCommand;

/**
 * A list of order lines for a selected order
 *
 */
public class OrderItemsList extends MultiList {

    /**
     * Set by pageUp and pageDown so the next draw does not restore the previous selection; draw
     * clears it again.
     */
    private boolean pageChanged;

    /**
     * The DTO from the most recent successful addOrderLine; removeLastlyAddedLine deletes the row
     * holding this reference, and the field is never cleared.
     */
    private OrderLineDTO lastAdded;

    /**
     * Orders display rows by their DTO's course. Collections.sort is stable, so rows with the same
     * course keep their order: courses 2, 1, 2 become 1, 2, 2, with the two course-2 rows in their
     * earlier relative order.
     */
    private static Comparator<MultiList.Line> LINE_COMPARATOR = new Comparator<MultiList.Line>() {

        @Override
        public int compare(MultiList.Line o1, MultiList.Line o2) {
            Integer course1 = ((OrderLineDTO) o1.savedobject).getCourse();
            Integer course2 = ((OrderLineDTO) o2.savedobject).getCourse();
            return course1.compareTo(course2);
        }
    };

    /**
     * Same course ordering for the OrderLine copies, so the copies written back to the order
     * follow the same sequence as the displayed rows.
     */
    private static Comparator<OrderLine> ORDERLINE_COMPARATOR = new Comparator<OrderLine>() {

        @Override
        public int compare(OrderLine o1, OrderLine o2) {
            Integer course1 = o1.getCourse();
            Integer course2 = o2.getCourse();
            return course1.compareTo(course2);
        }
    };

    /**
     * Used only when orderID is 0, to create a new order for this table.
     */
    private Long tableID;
    private long orderID;
    /**
     * Put between the quantity and the name in row text: savedSeparator for unchanged rows,
     * changedSeparator for dirty ones.
     */
    private String savedSeparator = "*";
    private String changedSeparator = "x";
    /**
     * Both flags are re-read from the current user's privileges on every reloadData and only gate
     * decreaseOrderLineQty.
     */
    private boolean canChangeOpenOrder;
    private boolean canEnterNegativeQty;

    /**
     * Caches one list per orderman number under "OrderItemsList-<n>" in the shared listmap, so
     * repeated calls for the same device return the same instance and keep its state.
     */
    public static OrderItemsList getList(int orderman) {
        String key = "OrderItemsList-" + orderman;
        OrderItemsList list = (OrderItemsList) listmap.get(key);
        if (list == null) {
            list = new OrderItemsList(orderman);
            listmap.put(key, list);
        }
        return list;
    }

    protected OrderItemsList(int orderman) {
        super(orderman);
        lcaption = I18n.i18n("OrderItemsList.OrderLines", "Order lines");
        int buttonProp = 1;
        int buttonMode = 24;
        addButton("exit", 0, 0, buttonProp, buttonMode, "", true, true, 0);
        addButton("txt", 0, 0, buttonProp, buttonMode, "", false, true, 3);
        addButton("+", 19, 0, buttonProp, buttonMode, "", true, false, 0);
        addButton(I18n.i18n("OrderItemsList.Save", "save"), 20, 0, buttonProp, buttonMode, "", true, false, 0);
        addButton("€", 17, 0, buttonProp, buttonMode, "", false, false, 0);
        addButton("F", 21, 0, buttonProp, buttonMode, "", false, false, 0);
        listName = "orderitemslist";
    }

    /**
     * Both IDs must be set before reloadData, which uses orderID if it is non-zero and otherwise
     * tableID.
     */
    public void init(Session session, long orderID, long tableID) {
        this.orderID = orderID;
        this.tableID = tableID;

        reloadData(session);
        selectIndex(0);
    }

    public void reloadData(Session session) {
        // Privileges are refreshed here so each reload reflects the current user.
        canEnterNegativeQty = User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE);
        canChangeOpenOrder = User.currentUser().hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER);

        clearLines();

        SalesOrder order;
        // A non-zero orderID loads and checks the persisted order. Otherwise a new, unsaved order
        // is built for the table. If both IDs are 0, nothing is loaded and an
        // IllegalArgumentException is thrown.
        if (orderID != 0) {
            order = SalesOrderDAO.getInstance(session).findById(orderID, false, true);
            ServerIntegration.checkOrder(order);
        } else if (tableID != 0) {
            order = OrdermanServerIntegration.createSalesOrder(session, tableID);
            order.setAmendReason("");
        } else {
            throw new IllegalArgumentException("Error: OrderID and TableID are both 0. Either one of them has to be non-zero.");
        }
        // The caption shows the button name of the order's first service point, or "---" when the
        // order has none.
        lcaption = order.getServicePoints().isEmpty() ? "---" : order.getServicePoints().iterator().next().getNameForButton();
        OrderLineList lines = order.getOrderLines();

        // Each persisted line becomes a clean DTO with empty text; the visible text is filled in
        // later by updateLine during draw.
        for (OrderLine orderLine : lines) {
            OrderLineDTO dto = new OrderLineDTO(orderLine);
            addLine(dto, "", "");
        }
    }

    /**
     * Marker rows are never changed. Persisted lines can only be decreased with
     * canChangeOpenOrder, while unsaved lines can always be decreased. Going below 1 needs
     * canEnterNegativeQty. A repaint is queued either way.
     */
    public void decreaseOrderLineQty() {
        OrderLineDTO line = getSelectedOrderLine();

        if (!line.isMarker()) {
            if (canChangeOpenOrder || line.getOrderLine() == null) {
                // intValue truncates, so a quantity of 0.5 counts as 0 here and needs the
                // negative-quantity privilege. qtyDecrease would then take it to ceil(0.5) - 1 =
                // 0.
                if (line.getQuantity().intValue() >= 1 || canEnterNegativeQty) {
                    line.qtyDecrease();
                }
            }
        }

        CommandQueue.sendOutput(repaintSelectedLine(), "repaintSelectedLine");
    }

    /**
     * This is called when + key is pressed. It will either increase or create
     * the new entry in the list, depending you are in the persisted order or
     * just added this article to the new order
     *
     * @param session
     */
    public void increaseOrderLineQty(Session session) {
        // Unsaved lines are increased in place. A persisted line is never changed here: a new
        // quantity-1 DTO cloned from it is appended and selected, so additions to saved lines
        // become separate lines.
        OrderLineDTO line = getSelectedOrderLine();
        if (!line.isMarker()) {
            if (line.getOrderLine() == null) {
                line.qtyIncrease();
            } else {
                // The clone has no OrderLine but keeps the source id and a catalogProductId of 0.
                // closeAndSave therefore creates it through createOrderLineCopy from that id.
                addLine(new OrderLineDTO(session, line, BigDecimal.ONE), "", "");
                selectLastIndex();
            }
        }
        CommandQueue.sendOutput(repaintSelectedLine(), "repaintSelectedLine");
    }

    /**
     * Follows the same split as increaseOrderLineQty, but the appended DTO is not selected and no
     * repaint is queued here.
     */
    public void setOrderLineQty(Session session, BigDecimal value) {
        OrderLineDTO line = getSelectedOrderLine();
        if (!line.isMarker()) {
            if (line.getOrderLine() == null) {
                line.setQuantity(value.stripTrailingZeros());
            } else {
                addLine(new OrderLineDTO(session, line, value), "", "");
            }
        }
    }

    /**
     * Save the new order or changes made in the old one.
     *
     * This method will make changes to the SalesOrder object in three possible
     * steps:
     * <ul>
     * <li>if OrderID==0 then create new SalesOrder</li>
     * <li>change the quantity of the existing OrderLines</li>
     * <li>add the new OrderLines for the new OrderLine items </li>
     * </ul>
     *
     * @param session
     */
    public void closeAndSave(Session session) {

        // When orderID is 0, this creates a fresh order for the table; it is not the unsaved order
        // built in reloadData.
        SalesOrder salesOrder = getOrCreateOrder(session);

        salesOrder.setAmendReason("");

        // Loads all catalog products needed by new lines in one query, so they are already in the
        // session when new order lines are created below.
        loadAllNecessaryCatalogProductsToSessionCache(session);

        OrderLineList originalList = salesOrder.getOrderLines();
        // All edits are applied to copies, so the order's own lines stay untouched unless
        // processChanges reports a change.
        OrderLineCopyList lineCopies = originalList.createCopies();

        boolean changes = processChanges(session, lineCopies);

        if (changes) {
            lineCopies.replaceOriginalsWithCopies(originalList);
            salesOrder.prepare(session);
            salesOrder.save(session);
            // Commits the save, then starts a new transaction so the session still has an open
            // transaction afterwards.
            session.getTransaction().commit();
            session.beginTransaction();

            // Preparation events are printed only after the commit succeeded.
            OrderPreparationPrintUtils.printPreparationEvents(salesOrder);
        }

        // If nothing changed on a new order, it is never saved and orderID stays 0. For example,
        // opening a table and saving without adding anything leaves orderID at 0.
        if (HibernateUtils.isPersistent(salesOrder)) {
            orderID = salesOrder.getId();
        } else {
            orderID = 0;
        }
    }

    /**
     * Only dirty, non-marker rows are applied. When courses are enabled and something changed, the
     * rows and the copies are both re-sorted by course so the replaced lines follow course order.
     */
    private boolean processChanges(Session session, OrderLineCopyList lineCopies) {
        boolean changes = false;
        for (Line line : lineItems) {
            OrderLineDTO orderLineDto = (OrderLineDTO) line.savedobject;

            if (orderLineDto.isDirty() && !orderLineDto.isMarker()) {
                changes = true;
                processChangedOrderLine(session, lineCopies, orderLineDto);
            }
        }

        // sort lines and copies by course
        if (changes && RestaurantUtils.isUsingCourses()) {
            Collections.sort(lineItems, LINE_COMPARATOR);
            Collections.sort(lineCopies, ORDERLINE_COMPARATOR);
        }
        return changes;
    }

    /**
     * A DTO without an OrderLine is new. A catalogProductId of 0 means it was cloned from a
     * persisted line, so a copy of that line id is made. Otherwise a new line is made for the
     * catalog product. A DTO with an OrderLine updates its existing copy, and the call fails if
     * that copy is no longer in the order.
     */
    private void processChangedOrderLine(Session session, OrderLineCopyList lineCopies, OrderLineDTO orderLineDto) {
        OrderLine orderLine;

        if (orderLineDto.getOrderLine() == null) {
            if (orderLineDto.getCatalogProductId() == 0) {
                // line copies do not need a price here.
                orderLine = OrdermanServerIntegration.createOrderLineCopy(session, orderLineDto.getId(), orderLineDto.getQuantity());
            } else {
                orderLine = OrdermanServerIntegration.createNewOrderLine(session, orderLineDto.getCatalogProductId(), orderLineDto.getQuantity());
            }
            lineCopies.add(orderLine);
        } else {
            orderLine = lineCopies.getCopy(orderLineDto.getId());

            if (orderLine == null) {
                throw new OrdermanException(I18n.i18n("OrderItemsList.ConcurrentModificationException", "Someone else has modified the order while you were editing it. You need to edit it again."));
            }

            // The copy's quantity is rebuilt from its current quantity object with the DTO's
            // amount.
            orderLine.setQuantity(orderLine.getQuantity().newAmount(orderLineDto.getQuantity()));
        }

        if (orderLineDto.getComment() != null) {
            // The comment is cut to at most 250 characters.
            orderLine.setComment(StringUtils.trunc(orderLineDto.getComment(), 250));
        }

        // A null or zero discount leaves whatever discount the line already has.
        if (orderLineDto.getDiscount() != null && orderLineDto.getDiscount().isNotZero()) {
            orderLine.setDiscount(orderLineDto.getDiscount());
        }
        orderLine.setCourse(orderLineDto.getCourse());
        // go back from the copy list and update the orderline so we see the new entries on panel.
        orderLineDto.setOrderLine(orderLine);
    }

    /**
     * Collects the distinct product IDs of unsaved catalog-product rows. The query is skipped when
     * there are none, and its result is discarded because only the loading into the session
     * matters.
     */
    private void loadAllNecessaryCatalogProductsToSessionCache(Session session) {
        Set<Long> catalogProductIds = new HashSet<>();
        for (Line line : lineItems) {
            OrderLineDTO item = (OrderLineDTO) line.savedobject;
            if (item.getOrderLine() == null && item.getCatalogProductId() != 0) {
                catalogProductIds.add(item.getCatalogProductId());
            }
        }
        if (!catalogProductIds.isEmpty()) {
            session.createQuery("SELECT cp, cp.productType, cp.prices FROM CatalogProduct cp WHERE cp.id IN " + HqlUtils.buildInClause(catalogProductIds))
                    .list();
        }
    }

    private SalesOrder getOrCreateOrder(Session session) {
        SalesOrder salesOrder;
        if (orderID == 0) {
            salesOrder = OrdermanServerIntegration.createSalesOrder(session, tableID);
        } else {
            salesOrder = SalesOrderDAO.getInstance(session).findById(orderID, false, true);
            ServerIntegration.checkOrder(salesOrder);
        }
        return salesOrder;
    }

    /**
     * Determine if all the non-marker lines have zero quantity, so the order
     * is empty.
     *
     * @return
     */
    public boolean orderEmpty() {
        // Returns true for an empty list, a list of only marker rows, or one where every quantity
        // is zero. With quantities 0 and -1 it returns false, because -1 is non-zero.
        boolean orderEmpty = true;
        for (Line line : lineItems) {
            OrderLineDTO item = (OrderLineDTO) line.savedobject;
            if (!item.isMarker() && item.getQuantity().compareTo(BigDecimal.ZERO) != 0) {
                orderEmpty &= false;
            }
        }
        return orderEmpty;
    }

    /**
     * Get currently selected OrderLine object
     *
     * @return
     */
    public OrderLineDTO getSelectedOrderLine() {
        return (OrderLineDTO) super.getSelectedReference();
    }

    /**
     * The selection moves back one row after the delete.
     */
    public void removeLastlyAddedLine() {
        super.deleteLineByReference(lastAdded);
        super.selectPrevious();
    }

    /**
     * Null-safe, so it returns false when no row is selected.
     */
    public boolean isMarkerLineSelected() {
        return getSelectedReference() != null && ((OrderLineDTO) getSelectedReference()).isMarker();
    }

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

    public GuiCommand draw() {
        return draw(null);
    }

    /**
     * Sorts order items by course so that similar courses are displayed
     * together, and adds divider lines to denote each course, if enabled in the
     * administration.
     *
     * @param gui
     * @return
     */
    @Override
    public GuiCommand draw(GuiCommand gui) {

        // The selected DTO is remembered by reference, so it can be found again after rows move
        // during sorting.
        OrderLineDTO saveSelected;
        // after a manual page change the selected item is not kept
        if (pageChanged) {
            saveSelected = null;
            pageChanged = false;
        } else {
            saveSelected = getSelectedOrderLine();
        }
        // remove existing marker lines
        Iterator<MultiList.Line> iterator = lineItems.iterator();
        while (iterator.hasNext()) {
            MultiList.Line line = iterator.next();
            OrderLineDTO item = (OrderLineDTO) line.savedobject;
            if (item.isMarker()) {
                iterator.remove();
            }
        }

        // After the stable sort, a divider is inserted before the first row of each course greater
        // than the previous one. Course 0 and negative courses get no divider because
        // currentCourse starts at 0. For example, courses 0, 1, 1, 3 give: row, "1. course", row,
        // row, "3. course", row.
        if (RestaurantUtils.isUsingCourses()) {

            Collections.sort(lineItems, LINE_COMPARATOR);

            int currentCourse = 0;

            for (int x = 0; x < lineItems.size(); x++) {
                Line line = lineItems.get(x);
                updateLine(line);
                OrderLineDTO item = (OrderLineDTO) line.savedobject;

                if (currentCourse < item.getCourse()) {
                    currentCourse = item.getCourse();
                    if (!item.isMarker()) {
                        super.addLine(new OrderLineDTO(currentCourse),
                                "--- " + si.quasara.common.i18n.I18n.i18n("OrdermanOrderItemsList.Course", "{0}. course", currentCourse) + " ---",
                                "", x);
                        // The insert pushed the current row to x+1; this step points x at it again
                        // so the loop continues with the next row.
                        x++;
                    }
                }
            }
        } else {
            //draw all lines, if sorting is disabled
            for (Line line : lineItems) {
                updateLine(line);
            }
        }

        // A selection that would land on a divider is cleared, because dividers are not editable.
        if (saveSelected != null) {
            selectReference(saveSelected);
        }
        if (isMarkerLineSelected()) {
            selectNone();
        }

        return super.draw(gui);
    }

    @Override
    public GuiCommand repaintSelectedLine() {
        // indexSelected may be out of range, for example when nothing is selected, so the row text
        // is refreshed only for a valid index.
        if (indexSelected >= 0 && indexSelected < lineItems.size()) {
            Line line = lineItems.get(indexSelected);
            updateLine(line);
        }
        return super.repaintSelectedLine();
    }

    /**
     * Builds the row text as quantity, separator, name and an optional comment in parentheses. For
     * example, a dirty row with quantity 2, name Soup and comment "no salt" gives 2xSoup (no
     * salt), with the number formatted by I18n.
     */
    private void updateLine(Line line) {
        OrderLineDTO item = (OrderLineDTO) line.savedobject;
        if (!item.isMarker()) {
            String sep = item.isDirty() ? changedSeparator : savedSeparator;
            String cmt = item.getComment().trim().isEmpty() ? "" : " (" + item.getComment() + ")";
            line.left = si.quasara.common.i18n.I18n.i18n(item.getQuantity(), 0) + sep + item.getName() + cmt;
            line.right = "";
        }
    }

    /**
     * Returns null on success, or the localized UserException message when the product cannot be
     * sold or priced. In that case no row is added and lastAdded is unchanged.
     */
    public String addOrderLine(Session session, CatalogProduct product, int quantity) {
        try {
            OrdermanServerIntegration.assertCanBeSold(product);
            Money grossPrice = OrdermanServerIntegration.getGrossPrice(product);
            OrderLineDTO dto = new OrderLineDTO(product, quantity, grossPrice);
            lastAdded = dto;
            addLine(dto, "", "");
            return null;
        } catch (UserException e) {
            return e.getLocalizedMessage();
        }
    }

    public long getOrderID() {
        return orderID;
    }

}
