/*
 * Lists the open orders for an orderman device, either all open orders or only the current user's.
 * Each draw with a session reloads the orders from the DAO, sorts them by service area and service
 * points, and re-selects the order whose id matches selectedOrderID. reloadData then checks that
 * every loaded order produced a row, and throws if any did not. One instance per device is cached
 * in listmap.
 */
package si.quasara.mobile.orderman.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.hibernate.HibernateProxyHelper;
import si.quasara.common.util.StringUtils;
import si.quasara.mobile.orderman.command.output.GuiCommand;

/**
 * List of open orders in table part in mobile orderman.
 *
 */
public class OrderList extends MultiList {

    private static final Logger LOG = Logger.getLogger(OrderList.class);

    /**
     * flag if this instance should load all open orders or only for the current
     * user
     */
    public boolean allorders;

    /**
     * Compares the service area and service points joined into one string, so orders are grouped
     * by area first.
     */
    private static final Comparator<PosOrderTableEntry> ORDER_COMPARATOR = new Comparator<PosOrderTableEntry>() {

        @Override
        public int compare(PosOrderTableEntry o1, PosOrderTableEntry o2) {
            return StringUtils.compare(o1.getServiceArea() + o1.getServicePoints(), o2.getServiceArea() + o2.getServicePoints());
        }

    };

    /**
     * Caches one list per orderman number under "OrderList-<n>" in the shared listmap.
     */
    public static OrderList getList(int orderman) {
        String listname = "OrderList-";
        OrderList list = (OrderList) listmap.get(listname + orderman);
        if (list == null) {
            list = new OrderList(orderman);
            listmap.put(listname + orderman, list);
        }
        return list;
    }

    protected OrderList(int orderman) {
        super(orderman, true);
        lcaption = I18n.i18n("OrderList.Orders", "Orders");
        int buttonProp = 3;
        int buttonMode = 24;
        addButton(I18n.i18n("OrderList.Exit", "exit"), 0, 0, buttonProp, buttonMode, "", true, true, 0);
        addButton("+", 18, 0, buttonProp, buttonMode, "", true, false, -1);
        addButton(I18n.i18n("OrderList.Edit", "edit"), 19, 0, buttonProp, buttonMode, "");
        addButton("€", 17, 0, buttonProp, buttonMode, "", false, false, 0);
        addButton("F", 20, 0, buttonProp, buttonMode, "", true, false, 0);
        listName = "orderlist";
    }

    public void reloadData(Session session, String username, long selectedOrderID) {
        clearLines();

        boolean allOpenOrders = allorders && User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS);

        // The caption shows "All" when all open orders are listed, and otherwise the username cut
        // to 10 characters.
        lcaption = allOpenOrders ? (" " + I18n.i18n("OrderList.All", "All") + " ") : StringUtils.trunc(username, 10);

        // The VatChangeManager flag is passed to both queries.
        boolean forceShowAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();
        List<PosOrderTableEntry> orders = allOpenOrders
                ? SalesOrderDAO.getInstance(session).findAllOpenOrders(forceShowAllOpenOrders)
                : SalesOrderDAO.getInstance(session).findOpenOrdersForUser(User.currentUser(), forceShowAllOpenOrders);

        // Sorts the DAO's list in place.
        Collections.sort(orders, ORDER_COMPARATOR);

        boolean foundIndex = false;
        // Reads the party id without initializing the Hibernate proxy; each entry uses it to build
        // its row text.
        long currentUserPartyId = HibernateProxyHelper.getIdWithoutInitializingProxy(User.currentUser().getParty());
        for (PosOrderTableEntry tableEntry : orders) {
            String leftText = tableEntry.getOrdermanLeftText(username, currentUserPartyId, allorders);
            String rightText = tableEntry.getGrossTotal() == null ? "" : tableEntry.getGrossTotal().toLocalizedAmountString();
            int index = addLine(tableEntry, leftText.toString(), rightText);
            if (tableEntry.getId() == selectedOrderID) {
                selectIndex(index);
                foundIndex = true;
            }
        }
        // If no order has selectedOrderID, the selection is cleared. This happens with draw's
        // default id of 0.
        if (!foundIndex) {
            selectNone();
        }

        LOG.info("OrderList.reload() loaded:" + orders.size() + " displayed:" + lineItems.size());
        // Row and order counts must match. On a mismatch, both id lists are logged and an
        // IllegalStateException is thrown.
        if (lineItems.size() != orders.size()) {

            StringBuilder loadedorders = new StringBuilder();
            for (PosOrderTableEntry order : orders) {
                loadedorders.append(order.getId() + " ");
            }
            LOG.error("Loaded orders: " + loadedorders);

            StringBuilder displayedorders = new StringBuilder();
            for (Line lineItem : lineItems) {
                displayedorders.append(((PosOrderTableEntry) lineItem.savedobject).getId() + " ");
            }
            LOG.error("Displayed orders: " + displayedorders);

            throw new IllegalStateException("OrderList.reload() error - not all loaded items are displayed!");
        }
    }

    public PosOrderTableEntry getSelectedOrder() {
        return (PosOrderTableEntry) super.getSelectedReference();
    }

    /**
     * Reloads with no order selected.
     */
    public GuiCommand draw(GuiCommand gui, Session session, String username) {
        return draw(gui, session, username, 0);
    }

    public GuiCommand draw(GuiCommand gui, Session session, String username, long selectedOrderID) {
        // Reloads data before each draw, so the list always reflects the current open orders.
        reloadData(session, username, selectedOrderID);

        return draw(gui);
    }

    protected int getMacroNumber() {
        return 11;
    }

}
