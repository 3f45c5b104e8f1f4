/*
 * A Swing table for viewing and editing an order's lines, where add, edit and clone dialogs change
 * lines without saving them. It keeps two lists: the lines last fetched from the database, kept as
 * a baseline, and a working list that the table shows. updateTable seeds both lists. isModified
 * compares a fresh fetch against the working list, and updateData makes a fetched list match the
 * working list's members and order. While the form is displayed it listens to the barcode scanner
 * and adds a line for each scan. Pasted or dropped items become new lines through
 * OrderLinesImportHandler, and the form's enabled state controls every action and row moving.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AddAction;
import si.quasara.blagajna.common.gui.CloneAction;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.EditFormBundle;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.ImportHandler;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.TransferUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.Pair;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Table for modifying order lines.
 */
public abstract class OrderLinesForm<ORDER_FORM extends OrderForm> extends JTableAndEditForm<OrderLineForm, OrderLine> implements HasSetEnabled {

    /**
     * The owning order form. The constructor reads its type from the argument before storing it
     * here, to pick the columns.
     */
    private ORDER_FORM orderForm;

    // Order lines are always fetched directly from database, those are referred here to be distinguished from the ones,
    // which are added or removed of currently shown list.
    private List<OrderLine> orderLines;

    /**
     * The working list that is handed to the table. Its members and their order are what
     * isModified and updateData compare against the fetched lines.
     */
    private List<OrderLine> myOrderLines = new ArrayList<>();

    private Catalog catalog;

    /**
     * A scan adds a line only when the add action is enabled and the frame holding this form is
     * selected, so a scan made while another window is active adds nothing here.
     */
    private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            if (getAddAction().isEnabled() && MgWidgetUtils.isAncestorFrameSelected(OrderLinesForm.this)) {
                // The decorator sets the product from the barcode after the new line's edit form
                // has been updated, so the scanned product is applied on top of the form's initial
                // state.
                handleAdd(new EditFormDecoratorAdapter<OrderLineForm>() {
                    @Override
                    public void decorateAfterUpdateForm(OrderLineForm orderLineForm) {
                        orderLineForm.setProductFromBarcode(event.getBarcode());
                    }
                });
            }
        }
    };

    private JPanel bottomLeftPanel;

    public OrderLinesForm(ORDER_FORM orderForm) {
        super(I18n.i18n("OrderLinesForm.Title", "Order lines"),
                null, true, true, true, true);
        // Uses the constructor argument here because the orderForm field is assigned on the next
        // line.
        getSuperTable().setTableColumnProviders(getTableColumnProviders(orderForm instanceof SalesOrderForm));
        this.orderForm = orderForm;
        // Lets the user drag rows to reorder them; isSortOrderModified reports such a reorder.
        getSuperTable().setRowMovingEnabled(true);
        disableExportingAndPrinting();
        getSuperTable().setImportHandler(new OrderLinesImportHandler());

        ((MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);

        // A 5-pixel horizontal gap between regions. setBottomLeftComponent fills the WEST region,
        // and subclasses can use the other regions through getBottomLeftPanel.
        bottomLeftPanel = new JPanel(new BorderLayout(5, 0));
        getSuperTable().setBottomLeftComponent(bottomLeftPanel);
        setNavigationPanelVisible(false);
    }

    /**
     * Changes the default edit form bundle so that it doesn't save.
     */
    @Override
    protected EditFormBundle<OrderLineForm, OrderLine> createEditFormBundle(JComponent owner, boolean modal) {
        EditFormBundle<OrderLineForm, OrderLine> editFormBundle = super.createEditFormBundle(owner, modal);
        // Edits made in the line dialog stay on the line objects and are not saved by the dialog
        // itself.
        editFormBundle.disableSave();
        return editFormBundle;
    }

    public void setBottomLeftComponent(JComponent bottomLeftComponent) {
        bottomLeftPanel.add(bottomLeftComponent, BorderLayout.WEST);
    }

    protected JPanel getBottomLeftPanel() {
        return bottomLeftPanel;
    }

    @Override
    protected JSuperTable createSuperTable() {
        return new JSuperTable();
    }

    public JComponent getTableFooter() {
        return getSuperTable().getTableFooter();
    }

    /**
     * Deletes the order line and notifies the voucher plugin about the removed product.
     */
    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        // The line is deleted in the list's session and the voucher plugin is then told about the
        // removed product. The method returns true without any check, so the deletion is always
        // reported as done.
        OrderLine orderLine = (OrderLine) deletable;
        orderLine.delete(getListSession());
        VoucherPluginFactory.getPlugin().onProductRemove(orderLine, this);
        return true;
    }

    public ORDER_FORM getOrderForm() {
        return orderForm;
    }

    protected Catalog getCatalog() {
        return catalog;
    }

    /**
     * Adding barcode scanner listener, when showing this form.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // The listener is registered only while the form is in a displayed hierarchy, and
        // removeNotify unregisters it. Without the removal, a hidden form would keep reacting to
        // scans.
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    /**
     * Removing barcode scanner listener, when hiding this form.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    public static List<? extends TableColumnProvider> getTableColumnProviders(boolean isSalesOrder) {
        // Barcodes are shown for every non-sales order, and for a sales order only if the unit
        // uses barcodes. Tax columns are hidden only for a sales order whose default party is not
        // VAT liable. The service agent column appears only on sales orders with that module
        // enabled. For example, on a sales order whose party is not VAT liable, tax percentage,
        // gross unit price, tax total and gross total all become null.
        boolean showBarcode = !isSalesOrder || OrganizationUnitSettings.getInstance().isUseBarcode();
        boolean showDeliveryReceiver = OrganizationUnitSettings.getInstance().isUseDeliveryReceiverOnSalesOrderLine();
        boolean showTaxColumns = !isSalesOrder || Party.defaultParty().isVatLiable();
        boolean showServiceAgentName = isSalesOrder && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE_AGENTS);

        // Hidden columns appear as null entries, and Arrays.asList gives a fixed-size list.
        return Arrays.asList(OrderLineColumns.productNameColumn(),
                ProductTypeForm.isCodeFieldVisible() ? OrderLineColumns.productCodeColumn() : null,
                showBarcode ? OrderLineColumns.productBarCodeColumn() : null,
                OrderLineColumns.descriptionColumn(),
                OrderLineColumns.quantityAmountColumn(),
                OrderLineColumns.pointsColumn(),
                OrderLineColumns.netUnitPriceColumn(),
                showTaxColumns ? OrderLineColumns.taxPercentageColumn() : null,
                showTaxColumns ? OrderLineColumns.grossUnitPriceColumn() : null,
                OrderLineColumns.expectedDeliveryDateColumn(),
                showDeliveryReceiver ? OrderLineColumns.deliveryReceiverColumn() : null,
                OrderLineColumns.inventoryColumn(),
                OrderLineColumns.commentColumn(),
                OrderLineColumns.discountColumn(),
                OrderLineColumns.netTotalWithOnlyOrderLineDiscountColumn(),
                showTaxColumns ? OrderLineColumns.taxTotalColumn() : null,
                showTaxColumns ? OrderLineColumns.grossTotalColumn() : null,
                showServiceAgentName ? OrderLineColumns.serviceAgentName() : null);
    }

    /**
     * Updates the order lines shown in a table.
     */
    public void updateTable(List<OrderLine> orderLines) {
        // Keeps the fetched list as the baseline. The same working list instance is refilled
        // rather than replaced, so a reference taken earlier from getOrderLines still points at
        // the shown lines.
        this.orderLines = orderLines;
        myOrderLines.clear();
        myOrderLines.addAll(orderLines);

        super.updateTable(myOrderLines);
    }

    /**
     * Tests if order lines list or their sort order have changed.
     *
     * @param orderLines order lines which have been just fetched from database
     * @return true if order lines or their sort order have changed
     */
    public boolean isModified(List<OrderLine> orderLines) {
        // The checks stop at the first true result. The sort check compares against the stored
        // baseline, not against the argument.
        return isLinesWereRemoved(orderLines) || isLinesWereAdded(orderLines) || isSortOrderModified();
    }

    /**
     * Tests, if any order lines were removed.
     *
     * @param orderLines order lines which have been just fetched from database
     * @return true, if any were removed
     */
    private boolean isLinesWereRemoved(List<OrderLine> orderLines) {
        // List.contains compares with equals. A fetched line that is absent from the working list
        // was removed by the user.
        for (OrderLine orderLine : orderLines) {
            if (!myOrderLines.contains(orderLine)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests, if any order lines were added.
     *
     * @param orderLines order lines which have been just fetched from database
     * @return true, if any were added
     */
    public boolean isLinesWereAdded(List<OrderLine> orderLines) {
        // The reverse check: a working line that is absent from the fetch was added in the table.
        for (OrderLine myOrderLine : myOrderLines) {
            if (!orderLines.contains(myOrderLine)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes or adds order lines in the given list, which were just fetched from database, and sorts them
     * in the order shown in the table.
     *
     * @param orderLines order lines which have been just fetched from database
     */
    public void updateData(Order order, List<OrderLine> orderLines) {
        // removing deleted lines
        Iterator<OrderLine> iterator = orderLines.iterator();
        while (iterator.hasNext()) {
            OrderLine orderLine = iterator.next();
            if (!myOrderLines.contains(orderLine)) {
                iterator.remove();
            }
        }

        // adding lines, which have been added to my list
        for (OrderLine myOrderLine : myOrderLines) {
            if (!orderLines.contains(myOrderLine)) {
                orderLines.add(myOrderLine);
            }
        }

        // sorting order lines
        Collections.sort(orderLines, new Comparator<OrderLine>() {
            @Override
            public int compare(OrderLine o1, OrderLine o2) {
                // Positions are found by identity (==), and indexOf then gives the first position
                // with an equal element. The comparator relies on every element of the list being
                // present in myOrderLines, which the two steps above establish.
                Integer i1 = null;
                Integer i2 = null;

                for (OrderLine myOrderLine : myOrderLines) {
                    if (myOrderLine == o1) {
                        i1 = myOrderLines.indexOf(myOrderLine);
                    }
                    if (myOrderLine == o2) {
                        i2 = myOrderLines.indexOf(myOrderLine);
                    }
                }

                return i1.compareTo(i2);
            }
        });
    }

    /**
     * Detects if the sort order of order lines has been modified.
     *
     * @return true if so
     */
    protected boolean isSortOrderModified() {
        // Compares each working line's position with its position in the baseline fetch. Lines in
        // only one list are skipped here because the add and remove checks cover them. Example:
        // baseline [A,B] and working [B,A] give A at 1 against 0, so the result is true.
        for (OrderLine myOrderLine : myOrderLines) {
            if (orderLines.contains(myOrderLine)) {
                if (orderLines.indexOf(myOrderLine) != myOrderLines.indexOf(myOrderLine)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each subclass computes the order's money totals as a pair.
     */
    public abstract Pair<Money, Money> getTotal();

    /**
     * Tests if there are no order lines shown.
     */
    public boolean isEmpty() {
        return myOrderLines.isEmpty();
    }

    protected List<OrderLine> getOrderLines() {
        // Returns the working list itself, so a caller who changes it also changes what isModified
        // and updateData see.
        return myOrderLines;
    }

    public MutableListModel getOrderLinesListModel() {
        return superTable.getSuperTableModel().getListModel();
    }

    @Override
    protected EditAction createEditAction() {
        // The same pattern is used for add, clone and delete. Each action is enabled only when
        // this form is enabled and the base condition also holds.
        return new EditAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    protected AddAction createAddAction() {
        return new AddAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    protected CloneAction createCloneAction() {
        return new CloneAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    protected DeleteAction createDeleteAction() {
        return new DeleteAction(this) {
            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                return OrderLinesForm.this.isEnabled() && super.shouldBeEnabled(table);
            }
        };
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also sets each action's state directly and switches row moving, so a disabled form
        // cannot reorder lines either.
        super.setEnabled(enabled);
        getAddAction().setEnabled(enabled);
        getCloneAction().setEnabled(enabled);
        getEditAction().setEnabled(enabled);
        getDeleteAction().setEnabled(enabled);
        getSuperTable().setRowMovingEnabled(enabled);
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    protected class OrderLinesImportHandler implements ImportHandler {

        /**
         * When true, items that carry only a product type id are accepted, and so are order lines
         * without a catalog product. The no-argument constructor sets it to true.
         */
        private boolean mayImportOrderlinesWithProductTypeOnly;

        public OrderLinesImportHandler() {
            this(true);
        }

        public OrderLinesImportHandler(boolean mayImportOrderlinesWithProductTypeOnly) {
            this.mayImportOrderlinesWithProductTypeOnly = mayImportOrderlinesWithProductTypeOnly;
        }

        @Override
        public boolean canHandleImport(List list) {
            // A disabled form refuses any import.
            if (!isEnabled()) {
                return false;
            }
            // The answer comes from the first item that matches a known kind, and later items are
            // not examined. With the flag false, an order line is loaded in the list session and
            // accepted only if it has a catalog product.
            for (Object o : list) {
                if (TransferUtils.canExtractCatalogProductId(o) ||
                        (mayImportOrderlinesWithProductTypeOnly && TransferUtils.canExtractProductTypeId(o))) {
                    return true;
                } else if (TransferUtils.canExtractOrderLine(o)) {
                    if (mayImportOrderlinesWithProductTypeOnly) {
                        return true;
                    }

                    Session session = getListSession();
                    OrderLine orderLine = HibernateUtils.loadInSession(session, TransferUtils.extractOrderLine(o));
                    return orderLine.getCatalogProduct() != null;
                }
            }
            return false;
        }

        @Override
        public boolean handleImport(List list) {
            // Rechecks acceptance first. For each item, a copy of an order line is preferred, with
            // a fallback to a catalog product or product type.
            if (!canHandleImport(list)) {
                return false;
            }
            Session session = getListSession();
            boolean success = false;
            for (Object o : list) {
                OrderLine orderLine = null;

                if (TransferUtils.canExtractOrderLine(o)) {
                    OrderLine sourceOrderLine = HibernateUtils.loadInSession(session, TransferUtils.extractOrderLine(o));
                    if (mayImportOrderlinesWithProductTypeOnly || sourceOrderLine.getCatalogProduct() != null) {
                        orderLine = createOrderLine(sourceOrderLine);
                    }
                }

                if (orderLine == null) {
                    // An item without a quantity gets an amount of zero.
                    BigDecimal amount = TransferUtils.canExtractQuantity(o) ? TransferUtils.extractQuantity(o).getAmount() : BigDecimal.ZERO;
                    if (TransferUtils.canExtractCatalogProductId(o)) {
                        // Hibernate's load can return a proxy, so a missing row may only surface
                        // when the product is first used.
                        CatalogProduct catalogProduct = (CatalogProduct) session.load(CatalogProduct.class,
                            TransferUtils.extractCatalogProductId(o));
                        orderLine = createOrderLine(catalogProduct, amount);
                    } else if (mayImportOrderlinesWithProductTypeOnly && TransferUtils.canExtractProductTypeId(o)) {
                        ProductType productType = (ProductType) session.load(ProductType.class,
                            TransferUtils.extractProductTypeId(o));
                        orderLine = createOrderLine(productType, amount);
                    }
                }

                if (orderLine != null) {
                    // The line is added through the table so that it appears in the list. The
                    // result is true if at least one item produced a line.
                    getSuperTable().addObject(orderLine);
                    success = true;
                }
            }

            return success;
        }

        /**
         * These factory methods are protected so that subclasses can change how imported lines are
         * built.
         */
        protected OrderLine createOrderLine(OrderLine originalOrderLine) {
            return OrderLine.createFrom(originalOrderLine);
        }

        protected OrderLine createOrderLine(ProductType productType, BigDecimal amount) {
            return new OrderLine(productType, amount, null, null);
        }

        protected OrderLine createOrderLine(CatalogProduct catalogProduct, BigDecimal amount) {
            return new OrderLine(catalogProduct, amount, null, null);
        }
    }

    private static class TaxTypeCellEditor extends DefaultCellEditor {

        private TaxTypeCellEditor() {
            super(new TaxTypeComboBox());
        }
    }
}
