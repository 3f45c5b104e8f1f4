/*
 * Adds discount handling and price-list selection to the order lines editor for sales orders. A
 * single discount field under the table mirrors the first discount in a shared OrderDiscountForm,
 * and a table action opens that form in a dialog for managing several discounts. Two flags stop
 * the field and the form from feeding changes back into each other. Table edits and discount
 * changes both recompute totals in SalesOrderLinesTable. Importing products first picks a price
 * list to price the new lines, and saving fills in missing line inventories and may reset them to
 * the order's default.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.InvalidDiscountException;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.data.DataProvider;
import si.quasara.common.data.Language;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.OkCancelDialog;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class SalesOrderLinesForm extends OrderLinesForm<SalesOrderForm> {

    /**
     * Holds the order's discount list and is shared by the base discount field, the discounts
     * dialog, the table's discount provider and the line editor; it is assigned in
     * createSuperTable rather than here, so every use depends on the table having been created.
     */
    private OrderDiscountForm discountsForm;

    private MgLabel totalDiscountLabel;

    private JDiscountField totalDiscountField;

    private boolean userIsModifyingDiscount;//ko se to doloci, ne sproziti updatanja discounta

    /**
     * True only while updateBaseDiscountField writes into the field, so the document listener does
     * not copy that value back into the discounts form.
     */
    private boolean configuringBaseDiscountField;

    public SalesOrderLinesForm(SalesOrderForm salesOrderForm) {
        super(salesOrderForm);
        // Replaces the default import handler with one that asks for a price list and prices
        // imported lines from it.
        getSuperTable().setImportHandler(new SalesOrderLinesImportHandler());
        getSuperTable().getTable().getModel().addTableModelListener(new TableModelListener() {
            
            @Override
            public void tableChanged(TableModelEvent e) {
                // Any model change, whether a row is added, edited or removed, recomputes the
                // totals shown with the table.
                getSalesOrderLinesTable().updateTotals();
            }

        });
        totalDiscountLabel = new MgLabel(I18n.widgetI18n("SalesOrderLinesForm.BasicDiscountLabel", "Discount:"));
        totalDiscountField = new JDiscountField();
        totalDiscountField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {

            @Override
            public void documentChanged(DocumentEvent e) {
                try {
                    // Ignores document events caused by updateBaseDiscountField itself.
                    if (configuringBaseDiscountField) {
                        return;
                    }
                    // The field is editable only when there is at most one discount, so typing
                    // edits the first discount; the flag makes any refresh triggered by that
                    // change return early instead of rewriting the text the user is typing.
                    if (totalDiscountField.isEditable()) {
                        userIsModifyingDiscount = true;
                        try {
                            discountsForm.getFirstDiscountField().setDiscount(totalDiscountField.getDiscount());
                        } finally {
                            userIsModifyingDiscount = false;
                        }
                    }
                } catch (InvalidDiscountException e1) {
                    //ignore
                }
            }
        });
        JPanel discountPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        discountPanel.add(totalDiscountLabel);
        discountPanel.add(totalDiscountField);
        getBottomLeftPanel().add(discountPanel);
    }
    
    /**
     * Only ever disables the field; nothing in this class re-enables it.
     */
    private void disableDiscountFieldIfNecessary() {
        if (!canAlterDiscount()) {
            totalDiscountField.setEnabled(false);
        }
    }
    
    private boolean canAlterDiscount() {
        // Example: a new order (null) or one without an invoice allows changes; an invoiced order
        // allows them only when the default party may change invoices with a revision.
        return getOrderForm().getSalesOrder() == null || !getOrderForm().getSalesOrder().hasInvoice()
                || Party.defaultParty().isCanChangeInvoiceWithRevision();
    }

    @Override
    public void updateTable(List<OrderLine> orderLines) {
        super.updateTable(orderLines);
        // The discount field is refreshed after the rows, and totals are recomputed last so they
        // reflect both.
        updateBaseDiscountField();
        getSalesOrderLinesTable().updateTotals();
    }

    private void updateBaseDiscountField() {
        if (userIsModifyingDiscount) {
            return;
        }
        configuringBaseDiscountField = true;
        try {
            // Example: with two discounts the field turns read-only, shows the combined discount
            // and is labelled "Total discount:"; with one or none it is editable and labelled
            // "Discount:".
            boolean multipleDiscounts = discountsForm.getDiscounts().size() > 1;
            totalDiscountField.setEditable(!multipleDiscounts);
            totalDiscountField.setDiscount(discountsForm.getDiscount());
            totalDiscountLabel.setWidgetI18n(multipleDiscounts ? 
                    I18n.widgetI18n("OrderDiscountForm.TotalDiscountLabel", "Total discount:")
                    : I18n.widgetI18n("SalesOrderLinesForm.BasicDiscountLabel", "Discount:"));
        } catch (InvalidDiscountException e) {
            //ignore
        } finally {
            // Cleared in finally so a failed update cannot leave the document listener permanently
            // muted.
            configuringBaseDiscountField = false;
        }
    }

    @Override
    protected JSuperTable createSuperTable() {
        discountsForm = new OrderDiscountForm();
        // Every discount change, from the field or the dialog, recomputes totals and refreshes the
        // base field.
        discountsForm.addPropertyChangeListener("discount", new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                getSalesOrderLinesTable().updateTotals();
                updateBaseDiscountField();
            }
        });
        // Both providers read live values from this form on each call instead of copying them.
        JSuperTable superTable = new SalesOrderLinesTable(new DispatchDateProvider(), getDiscountDataProvider());
        superTable.addTableAction(new ConfigureDiscountsAction());
        return superTable;
    }

    /**
     * Returns a new stateless wrapper each time; all wrappers read the same discountsForm.
     */
    public MyDiscountDataProvider getDiscountDataProvider() {
        return new MyDiscountDataProvider();
    }

    private SalesOrderLinesTable getSalesOrderLinesTable() {
        return (SalesOrderLinesTable) getSuperTable();
    }

    @Override
    public boolean isModified() {
        // Discount edits alone count as modifications even when no line changed.
        return super.isModified() || discountsForm.isModified();
    }

    @Override
    protected OrderLineForm createEditForm() {
        // The provider reads the order form on demand, so the line editor sees the current
        // dispatch date, purchaser, language and discount.
        return new SalesOrderLineForm(new OrderInfoProvider() {

            @Override
            public Date getDispatchDate() {
                return getOrderForm().getDispatchDate();
            }

            @Override
            public Discount getDiscount() {
                return discountsForm.getDiscount();
            }

            @Override
            public Party getPurchaser() {
                PartySummary purchaserSummary = getOrderForm().getPurchaser();
                // An order without a purchaser gives the line editor a null party.
                return purchaserSummary != null ? purchaserSummary.getParty() : null;
            }

            @Override
            public Language getLanguage() {
                return getOrderForm().getLanguage();
            }

            @Override
            public boolean isWriteOff() {
                return getOrderForm().getBasicsForm().isWriteOff();
            }

            @Override
            public Set<ServicePoint> getServicePoints() {
                return getOrderForm().getServicePoints();
            }
        }, getOrderForm());
    }

    public void updateDiscountsForm(SalesOrder order, boolean clone) {
        // Loads the order's discounts first so the base field and its enabled state are derived
        // from the new data.
        discountsForm.updateForm(order, clone);
        updateBaseDiscountField();
        disableDiscountFieldIfNecessary();
    }

    @Override
    public Pair<Money, Money> getTotal() {
        return getSalesOrderLinesTable().getTotal();
    }

    @Override
    public void updateData(Order order, List<OrderLine> orderLines) {
        totalDiscountField.getDiscount();
        // Lines without an inventory get the default first; if the default is null they stay null.
        for (OrderLine myOrderLine : getOrderLines()) {
            if (myOrderLine.getInventory() == null) {
                myOrderLine.setInventory(getOrderForm().getDefaultInventory());
            }
        }
        // Runs after the fill so only lines with an explicitly different inventory can trigger the
        // question.
        checkDefaultInventory();
        // Discounts are written to the order before the base class stores the lines.
        discountsForm.updateData(order);
        super.updateData(order, orderLines);
    }

    @Override
    protected EditFormDecorator<OrderLineForm> getEditFormDecorator() {
        return new EditFormDecoratorAdapter<OrderLineForm>() {

            @Override
            public void decorateBeforeUpdateForm(OrderLineForm editForm) {
                editForm.setCatalog(getCatalog());
                // With no lines the currency is left unset.
                if (getOrderLines().isEmpty()) {
                    editForm.setCurrency(null);
                } else {
                    // Otherwise the first line's net price currency is used, falling back to the
                    // organization unit's currency when that price is null.
                    editForm.setCurrency(getOrderLines().get(0).getNetUnitPrice() != null
                            ? getOrderLines().get(0).getNetUnitPrice().getCurrency() : OrganizationUnitSettings.getInstance().getCurrency());
                }
                editForm.setTaxTypeExpiryDate(getOrderForm().getDateCreated());
            }

        };
    }

    private void checkDefaultInventory() {
        Inventory inventory = getOrderForm().getDefaultInventory();
        if (inventory != null) {
            boolean ask = false;
            for (OrderLine myOrderLine : getOrderLines()) {
                // Calling equals on the default means a line with a null inventory also counts as
                // different.
                if (!inventory.equals(myOrderLine.getInventory())) {
                    ask = true;
                    break;
                }
            }
            if (ask) {
                // Modal question; any answer other than YES leaves all lines as they are.
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                        I18n.i18n("SalesOrderLinesForm.ChangeInventoryOnExistingOrderLinesMessage", 
                                "Some of the lines have inventory which is different from the default,\nchange them to default?"), 
                        I18n.i18n("SalesOrderLinesForm.ChangeInventoryOnExistingOrderLinesTitle", "Inventory change"), 
                        MgOptionPane.OptionType.YES_NO_OPTION, 
                        MgOptionPane.MessageType.QUESTION_MESSAGE);
                if (answer == MgOptionPaneAnswer.YES) {
                    // Overwrites every line, not only the differing ones.
                    for (OrderLine myOrderLine : getOrderLines()) {
                        myOrderLine.setInventory(inventory);
                    }
                }
            }
        }
    }

    private class SalesOrderLinesImportHandler extends OrderLinesImportHandler {

        /**
         * Chosen in handleImport and read by createOrderLine for each imported row, so it only
         * holds a meaningful value during an import.
         */
        private PriceList priceList;

        private SalesOrderLinesImportHandler() {
            super(false);
        }

        @Override
        public boolean handleImport(List list) {
            if (!canHandleImport(list)) {
                return false;
            }
            Session session = getListSession();
            List<PriceList> priceLists = new ArrayList<PriceList>();
            CatalogDAO dao = CatalogDAO.getInstance(session);
            // Price lists from all catalogs are offered together.
            for (Catalog catalog : dao.findAll()) {
                priceLists.addAll(dao.findPriceListsForCatalog(catalog));
            }
            // Reset each time so a choice from an earlier import is never reused.
            priceList = null;
            // Example: no price lists leaves it null and every imported line gets a zero price;
            // exactly one is used without asking; two or more open a chooser.
            if (priceLists.size() == 1) {
                priceList = priceLists.get(0);
            } else if (priceLists.size() > 1) {
                JPanel panel = new JPanel(new BorderLayout(5, 5));
                MgLabel label = new MgLabel(I18n.i18n("SalesOrderLinesForm.SelectPriceList", "Select the price list for item prices"));
                panel.add(label, BorderLayout.NORTH);
                MgComboBox combo = new MgComboBox();
                combo.setRenderer(MgListCellRenderer.createNameRenderer());
                combo.addItems(priceLists);
                panel.add(combo, BorderLayout.CENTER);
                JOkCancel okCancel = new JOkCancel();
                panel.add(okCancel, BorderLayout.SOUTH);
                final MgDialog dialog = new MgDialog(SalesOrderLinesForm.this, "", true, panel);
                // A one-element array lets the anonymous listener record the result, since it
                // cannot assign a local variable.
                final boolean[] okClicked = {false}; 
                okCancel.addActionListener(new ActionListener() {
                    
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                        if ("OK".equals(e.getActionCommand())) {
                            okClicked[0] = true;
                        }
                    }
                });
                // The dialog is modal, so this call returns only after the listener has disposed
                // it.
                dialog.setVisible(true);
                if (!okClicked[0]) {
                    // Closing or cancelling the chooser aborts the whole import and adds no lines.
                    return false;
                }
                priceList = (PriceList) combo.getSelectedItem();
            }
            return super.handleImport(list);
        }

        @Override
        protected OrderLine createOrderLine(ProductType productType, BigDecimal amount) {
            OrderLine orderLine = super.createOrderLine(productType, amount);
            CatalogProduct catalogProduct = orderLine.getCatalogProduct();
            CatalogProductPrice productPrice = catalogProduct.getPrice(priceList);
            // Lines without a price in the chosen list are priced at zero in the default currency
            // rather than left empty.
            if (priceList == null || productPrice == null) {
                orderLine.setGrossUnitPrice(new Money(BigDecimal.ZERO, Money.getDefaultCurrency()));
            } else {
                orderLine.setGrossUnitPrice(productPrice.getGrossPrice());
            }
            return orderLine;
        }

    }

    private class MyDiscountDataProvider implements SalesOrderLinesTable.DiscountDataProvider {

        @Override
        public Discount getDiscount() {
            return discountsForm.getDiscount();
        }

        @Override
        public List<Discount> getDiscounts() {
            return discountsForm.getDiscounts();
        }
    }

    private class ConfigureDiscountsAction extends SuperTableAction {

        public ConfigureDiscountsAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("SalesOrderLinesForm.SetDiscountsAction", "Set discounts"), true);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Refuses to open the dialog for invoiced orders unless revisions are allowed, with
            // the same rule that disables the base field.
            if (!canAlterDiscount()) {
                throw new BusinessException(
                        I18n.i18n("OrderDiscountForm.CanNotAlterDiscount", 
                                "Can not alter discount because invoice has been already issued on this order."));
            }
            // The dialog edits the shared discountsForm directly, so changes take effect as they
            // are made.
            final OkCancelDialog dialog = new OkCancelDialog(SalesOrderLinesForm.this, I18n.i18n("OrderDiscountForm.Title", "Order discounts"), discountsForm);
            // With Cancel hidden there is no way to discard edits made in the dialog.
            dialog.getOkCancel().setCancelVisible(false);
            dialog.setSizeAndPositionSaveable(false);
            // Repacks the dialog whenever the discounts change so it grows or shrinks with the
            // form's contents.
            final PropertyChangeListener resizeListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    dialog.pack();
                }
            };
            discountsForm.addPropertyChangeListener("discount", resizeListener);
            dialog.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    discountsForm.getDiscount();
                    dialog.dispose();
                    // Removing the listener on close keeps repeated openings from piling up
                    // listeners on the long-lived form.
                    discountsForm.removePropertyChangeListener("discount", resizeListener);
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * Gives every row the order form's dispatch date instead of a per-line value; writes through
     * setData are not stored.
     */
    private class DispatchDateProvider implements DataProvider<Date> {

        @Override
        public Date getData(Object object) {
            return getOrderForm().getDispatchDate();
        }

        @Override
        public void setData(Object object, Date date) {
        }
    }
}
