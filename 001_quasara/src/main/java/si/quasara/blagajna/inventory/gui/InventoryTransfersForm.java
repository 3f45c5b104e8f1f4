/*
 * Shows inventory transfers in a filterable table with an InventoryTransferForm editor, built on
 * JTableAndEditForm. Each row is an InventoryTransferSummary that caches display values taken from
 * an InventoryTransfer and keeps its id, so the full entity can be reloaded from a Hibernate
 * session when the caller needs it. Transfers whose destination inventory is AT_CONSIGNEE are
 * blocked in two places: the delete action stays disabled while any such row is selected, and the
 * summary's checkIfEditable throws. Adding a transfer is refused unless InventoryDAO counts at
 * least two inventories.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DataSummary;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryTransfersForm extends JTableAndEditForm<InventoryTransferForm, InventoryTransfersForm.InventoryTransferSummary> {

    /**
     * getTableColumnProviders has to be static because Java forbids calling instance methods in
     * the arguments of a super constructor call; the last flag is taken from User.currentUser() at
     * construction time.
     */
    public InventoryTransfersForm() {
        super(I18n.i18n("InventoryTransfersForm.Title", "Inventory transfers"), new JSuperTable(getTableColumnProviders()), new InventoryTransfersFilterForm(), true, true, true, User.currentUser().isHardcoded());
    }

    @Override
    protected DeleteAction createDeleteAction() {
        // Wraps the standard delete action so that every request to enable it is checked against
        // the current selection before being passed on.
        return new DeleteAction(this) {
            @Override
            public void setEnabled(boolean newValue) {
                // Only enabling is checked; a request to disable passes through unchanged.
                // Example: with three rows selected where the second goes to an AT_CONSIGNEE
                // inventory, the loop stops at that row, newValue becomes false and the action
                // stays disabled.
                if (newValue) {
                    for (Object selected : InventoryTransfersForm.this.superTable.getSelectedObjects()) {
                        InventoryTransferSummary summary = (InventoryTransferSummary) selected;
                        if (summary.getToInventoryType() == InventoryType.AT_CONSIGNEE) {
                            newValue = false;
                            break;
                        }
                    }
                }
                super.setEnabled(newValue);
            }
        };
    }

    /**
     * Each provider pairs a column key and localized header with a property path on
     * InventoryTransferSummary. For example, "fromName" is read through getFromName, and
     * "transferValue" is read through getTransferValue, which returns Money rather than the stored
     * BigDecimal; that column is the only one marked summable.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[]{
                new PropertyPathTableColumnProvider("number", I18n.i18n("InventoryTransfersForm.NumberColumn", "Number"), DocumentNumber.class, "number"),
                new PropertyPathTableColumnProvider("from", I18n.i18n("InventoryTransfersForm.FromColumn", "From"), String.class, "fromName"),
                new PropertyPathTableColumnProvider("to", I18n.i18n("InventoryTransfersForm.ToColumn", "To"), String.class, "toName"),
                new PropertyPathTableColumnProvider("dispatcher", I18n.i18n("InventoryTransfersForm.DispatcherColumn", "Dispatcher"), String.class, "dispatcherName"),
                new PropertyPathTableColumnProvider("receiver", I18n.i18n("InventoryTransfersForm.ReceiverColumn", "Receiver"), String.class, "receiverName"),
                new PropertyPathTableColumnProvider("description", I18n.i18n("InventoryTransfersForm.DescriptionColumn", "Description"), String.class, "description"),
                new PropertyPathTableColumnProvider("timestamp", I18n.i18n("InventoryTransfersForm.DateColumn", "Date"), Date.class, "timestamp"),
                new PropertyPathTableColumnProvider("transferValue", I18n.i18n("InventoryTransfersForm.TransferValueColumn", "TransferValue"), Money.class, "transferValue").makeSummable()
        });
    }

    @Override
    protected InventoryTransferForm createEditForm() {
        return new InventoryTransferForm();
    }

    /**
     * Filters the list in place, keeping only price lists referenced by at least one of the
     * product's prices. Removal goes through the iterator so the list is not modified during a
     * for-each. Example: lists [A, B, C] with prices on A and C leave [A, C]; a product with no
     * prices empties the list.
     */
    private void removeUnrelatedPricelists(List<PriceList> priceLists, CatalogProduct catalogProduct) {
        Iterator<PriceList> iter = priceLists.iterator();
        while (iter.hasNext()) {
            PriceList priceList = iter.next();
            boolean found = false;
            for (CatalogProductPrice price : catalogProduct.getPrices()) {
                if (priceList.equals(price.getPriceList())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                iter.remove();
            }
        }
    }

    @Override
    public void handleAdd() {
        // The session exists only for the count and is closed in finally, so it is released even
        // when the UserException below is thrown.
        Session session = HibernateUtils.createSession();
        try {
            // A count of 0 or 1 throws before super.handleAdd runs, so the edit form never opens;
            // a count of 2 or more continues to the normal add.
            if (InventoryDAO.getInstance(session).countAll() < 2) {
                throw new UserException(I18n.i18n("InventoryTransfersForm.OnlyOneInventory", "You have only 1 inventory. You cannot make a transfer."));
            }
        } finally {
            session.close();
        }
        super.handleAdd();
    }

    /**
     * Holds only the values the table shows plus the id; the entity itself is reloaded on demand
     * through getDataObject.
     */
    public static class InventoryTransferSummary implements DataSummary<InventoryTransfer>, ConditionallyUpdatable {
        private long id;
        private String fromName;
        private String toName;
        private String dispatcherName;
        private String receiverName;
        private String description;
        private java.util.Date timestamp;
        private InventoryType toInventoryType;
        private DocumentNumber number;
        private BigDecimal transferValue;

        /**
         * getFrom() and getTo() must be non-null, since their names and the destination type are
         * read directly. A missing dispatcher or receiver yields a null name, and names come from
         * getName.
         */
        public InventoryTransferSummary(InventoryTransfer inventoryTransfer) {
            this(
                    inventoryTransfer.getId(),
                    inventoryTransfer.getFrom().getName(),
                    inventoryTransfer.getTo().getName(),
                    inventoryTransfer.getDispatcher() == null ? null : inventoryTransfer.getDispatcher().getName(),
                    inventoryTransfer.getReceiver() == null ? null : inventoryTransfer.getReceiver().getName(),
                    inventoryTransfer.getDescription(),
                    inventoryTransfer.getTimestamp(),
                    inventoryTransfer.getTo().getInventoryType(),
                    inventoryTransfer.getNumber(),
                    inventoryTransfer.getTransferValueAmount()
            );
        }

        /**
         * Delegates to the private update so that both constructors set all ten fields the same
         * way.
         */
        public InventoryTransferSummary(long id, String fromName, String toName, String dispatcherName, String receiverName, String description, java.util.Date timestamp, InventoryType toInventoryType, DocumentNumber number, BigDecimal transferValue) {
            update(id, fromName, toName, dispatcherName, receiverName, description, timestamp, toInventoryType, number, transferValue);
        }

        private void update(long id, String fromName, String toName, String dispatcherName, String receiverName, String description, Date timestamp, InventoryType toInventoryType, DocumentNumber number, BigDecimal transferValue) {
            this.id = id;
            this.fromName = fromName;
            this.toName = toName;
            this.dispatcherName = dispatcherName;
            this.receiverName = receiverName;
            this.description = description;
            this.timestamp = timestamp;
            this.toInventoryType = toInventoryType;
            this.number = number;
            this.transferValue = transferValue;
        }

        public long getId() {
            return id;
        }

        public DocumentNumber getNumber() {
            return number;
        }

        public String getFromName() {
            return fromName;
        }

        public String getToName() {
            return toName;
        }

        public java.util.Date getTimestamp() {
            return timestamp;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }

        public void setToName(String toName) {
            this.toName = toName;
        }

        public void setTimestamp(java.util.Date timestamp) {
            this.timestamp = timestamp;
        }

        public String getDispatcherName() {
            return dispatcherName;
        }

        public void setDispatcherName(String dispatcherName) {
            this.dispatcherName = dispatcherName;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public void setReceiverName(String receiverName) {
            this.receiverName = receiverName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public InventoryTransfer getDataObject(Session session) {
            // Loads the transfer by the cached id in the caller's session; Hibernate's get returns
            // null if no row with that id exists any more.
            return (InventoryTransfer) session.get(InventoryTransfer.class, id);
        }

        public Class<InventoryTransfer> getDataClass() {
            return InventoryTransfer.class;
        }

        public Money getTransferValue() {
            // A null amount gives a null Money; otherwise a new Money is built on each call from
            // the stored BigDecimal.
            return transferValue == null ? null : new Money(transferValue);
        }

        @Override
        public void update(InventoryTransfer inventoryTransfer) {
            PartySummary dispatcher = inventoryTransfer.getDispatcher();
            PartySummary receiver = inventoryTransfer.getReceiver();
            update(inventoryTransfer.getId(),
                    inventoryTransfer.getFrom().getName(),
                    inventoryTransfer.getTo().getName(),
                    dispatcher == null ? "" : dispatcher.getFormattedName(),
                    receiver == null ? "" : receiver.getFormattedName(),
                    inventoryTransfer.getDescription(),
                    inventoryTransfer.getTimestamp(),
                    inventoryTransfer.getTo().getInventoryType(),
                    inventoryTransfer.getNumber(),
                    inventoryTransfer.getTransferValueAmount()
            );
        }

        public InventoryType getToInventoryType() {
            return toInventoryType;
        }

        @Override
        public void checkIfEditable() {
            if (toInventoryType == InventoryType.AT_CONSIGNEE) {
                throw new NotEditableException("Can't update consignment transfer directly");
            }
        }
    }

    /**
     * Returns null when nothing is selected; otherwise the entity is attached to the given
     * session, which the caller opens and closes.
     */
    public InventoryTransfer getSelectedInventoryTransfer(Session session) {
        InventoryTransferSummary summary = (InventoryTransferSummary) superTable.getSelectedObject();
        if (summary == null) return null;
        return summary.getDataObject(session);
    }

    public List<InventoryTransfer> getSelectedInventoryTransfers(Session session) {
        // The cast assumes every selected row is an InventoryTransferSummary. Each row is loaded
        // with its own session.get, so the result has one entry per selected row in selection
        // order, and a row whose id no longer exists adds a null entry.
        List<InventoryTransferSummary> summaries = (List<InventoryTransferSummary>) superTable.getSelectedObjects();
        List<InventoryTransfer> transfers = new ArrayList<InventoryTransfer>(summaries.size());
        for (InventoryTransferSummary summary : summaries) {
            transfers.add(summary.getDataObject(session));
        }
        return transfers;
    }
}
