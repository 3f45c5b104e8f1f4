/*
 * Full-screen picker for choosing another open order to merge with. showMergeFor fills the list
 * and shows the form, and the choice goes to the caller's callback. Tapping a row hides the form
 * and passes that entry to the callback. Cancel hides it and passes null. The OK button is
 * disabled and has no listener, so tapping a row is the only way to pick an order.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.hibernate.HibernateProxyHelper;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;

public class MergeOrderForm extends Form {

    private Label label;
    private ListBox<PosOrderTableEntry> list;

    private Panel panel;
    private Button okButton;
    private Button cancelButton;

    /**
     * Replaced by each showMergeFor call and used by both the row listener and Cancel; it stays
     * null until the first call.
     */
    private CallBack<PosOrderTableEntry> callBack;

    @Override
    public void onShow() {
    }

    @Override
    protected void createFormAndComponents() {
        createFullScreenForm();
        createTitle(label);
        createFullScreenList(list);
        list.setRecordDefinition(RecordDefinition.ORDERS);
        create2ButtonActionBar(panel, cancelButton, okButton);
    }

    @Override
    protected void initFormAndComponents() {
        okButton.setIcon(Icon.OK);
        okButton.setEnabled(false);
        cancelButton.setIcon(Icon.CANCEL);
        cancelButton.addListener(new CancelAction());
        label.setText(I18n.i18n("Orderman.ChooseOtherTable", "Choose other table:"));
        list.addListener(new MyListEventListener());
    }

    public PosOrderTableEntry getSelectedOrder() {
        return list.getSelectedRecord();
    }

    private List<PosOrderTableEntry> getOrders(boolean showAllOrders) {

        // The flag from VatChangeManager is passed unchanged to whichever of the two queries runs.
        final boolean forceShowAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();

        List<PosOrderTableEntry> orders;

        // All open orders are listed only when the caller asks for them and the current user also
        // holds EDIT_OTHER_USERS_ORDERS. Otherwise only the current user's open orders appear,
        // even when showAllOrders is true.
        if (showAllOrders && User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)) {
            orders = SalesOrderDAO.getInstance(getSession()).findAllOpenOrders(forceShowAllOpenOrders);
        } else {
            orders = SalesOrderDAO.getInstance(getSession())
                    .findOpenOrdersForUser(User.currentUser(),
                            forceShowAllOpenOrders);
        }

        // sort table name
        Collections.sort(orders, new Comparator<PosOrderTableEntry>() {
            @Override
            public int compare(PosOrderTableEntry o1, PosOrderTableEntry o2) {
                // Orders sort by service area and service points joined as text, at primary
                // strength, so differences the collator treats as minor, such as letter case, are
                // ignored. Because the join is compared as text, "Bar10" sorts before "Bar2". A
                // new collator is built for every comparison.
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(o1.getServiceArea() + o1.getServicePoints(),
                        o2.getServiceArea() + o2.getServicePoints());
            }

        });

        return orders;
    }

    public void showMergeFor(SalesOrder salesOrder, boolean showAllOrders, CallBack<PosOrderTableEntry> callBack) {
        this.callBack = callBack;
        // The renderer is replaced on each call, so the flag it passes per row always follows this
        // call's showAllOrders value.
        list.setRenderer(new PosOrderTableEntryRecordRenderer(showAllOrders));
        // Clearing first keeps entries from a previous call out of the list.
        list.clear();
        for (PosOrderTableEntry entry : getOrders(showAllOrders)) {
            // Skips the order being merged, so it cannot be picked as its own merge target.
            if (entry.getId() == salesOrder.getId().longValue()) {
                continue;
            }
            list.add(entry);
        }
        show();
    }

    private class PosOrderTableEntryRecordRenderer implements RecordRenderer<PosOrderTableEntry> {

        /**
         * Passed to getOrdermanLeftText for every row this renderer draws.
         */
        private boolean showSalesAgentName;

        private PosOrderTableEntryRecordRenderer(boolean showSalesAgentName) {
            this.showSalesAgentName = showSalesAgentName;
        }

        @Override
        public Object[] render(PosOrderTableEntry entry) {
            // The party id is read without initializing the proxy. Together with the username, it
            // goes to the entry to build the left text. Each row has three cells: the order icon,
            // that text, and the localized gross total.
            long currentUserPartyId = HibernateProxyHelper.getIdWithoutInitializingProxy(User.currentUser().getParty());
            return new Object[] {Icon.ORDER,
                    entry.getOrdermanLeftText(User.currentUser().getUsername(), currentUserPartyId, showSalesAgentName),
                    entry.getGrossTotal().toLocalizedString()};
        }

    }

    private class MyListEventListener implements ListEventListener<PosOrderTableEntry> {

        @Override
        public void cellClick(CellEvent<PosOrderTableEntry> event) {
            // The form is hidden before the callback runs, so anything the callback shows comes
            // after the hide.
            hide();
            callBack.process(event.getRecord());
        }

        @Override
        public void cellGesture(CellEvent<PosOrderTableEntry> event) {
        }

        @Override
        public void selectionChanged(PosOrderTableEntry previousSelectedElement,
                PosOrderTableEntry selectedElement) {
        }

    }

    private class CancelAction implements ButtonListener {

        @Override
        public void clicked() {
            hide();
            // Null tells the callback that no order was chosen, so every callback passed to
            // showMergeFor has to handle it.
            callBack.process(null);
        }

    }

}
