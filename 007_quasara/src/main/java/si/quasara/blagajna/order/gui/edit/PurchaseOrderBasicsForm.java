/*
 * Edits the header of a purchase order (type, vendor, parties, inventory, language, price list,
 * turnover type, description) and copies it to and from a PurchaseOrder. The constructor builds
 * the layout, hides fields based on organization-unit and global module settings, and wires
 * listeners that keep fields consistent and re-fire changes as named action commands
 * ("TypeChanged", "DeliveryReceiverChanged", "PurchaserChanged") for the owning PurchaseOrderForm.
 * updateForm loads an order, or defaults when it is null. updateData validates the fields and
 * writes them back, creating the order when none is given, then hands the result to the inherited
 * updateData. The owning form supplies the Hibernate session and the order-line list that
 * inventory changes are pushed into.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderTurnoverType;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.gui.JSupplierPriceListField;
import si.quasara.blagajna.order.gui.ReceiptDocumentOrderForm;
import si.quasara.blagajna.order.gui.ReceivedInvoiceOrderForm;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.Language;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Purchase-side variant of OrderBasicsForm: it exposes its widgets through the inherited getters
 * so the shared base logic can read them, while purchase-specific rules live in the overridden
 * updateForm, updateData and isModified.
 */
public class PurchaseOrderBasicsForm extends OrderBasicsForm<PurchaseOrder> {
    private JPanel mainPanel;
    /**
     * Holds the purchase agent despite its name; purchaseAgentLabel sits next to it, and both are
     * shown only when the setting for purchase agents is on.
     */
    private JPartySummaryField salesAgentPartySummaryField;
    private JPartySummaryField orderInitiatorPartySummaryField;
    private JPartySummaryField deliveryReceiverPartySummaryField;
    private JPartySummaryField purchaserPartySummaryField;
    private JPartySummaryField paymentReceiverPartySummaryField;
    private JPartySummaryField vendorPartySummaryField;
    private JTextField numberField;
    /**
     * Status of the order.
     */
    private OrderStatusComboBox statusComboBox;
    /**
     * A combo box of purchase channels, returned by getSalesChannelComboBox.
     */
    private SalesChannelComboBox salesChannelTextField;
    private MgTextArea commentTextArea;
    private JDateTimeChooser dateCreatedField;
    private MgLabel paymentReceiverLabel;
    private MgLabel orderInitiatorLabel;
    private MgLabel purchaseAgentLabel;
    /**
     * Default inventory for the order; changing its selection pushes that inventory into every
     * order line of the owning form.
     */
    private MgComboBox inventoryComboBox;
    private MgComboBox typeComboBox;
    /**
     * Contract/price list selector; its options are rebuilt from the vendor whenever the vendor
     * changes.
     */
    private JSupplierPriceListField supplierPriceListField;
    private JDateTimeChooser requestedDeliveryTimestampField;
    private MgComboBox languageComboBox;
    private MgTextArea descriptionTextArea;
    private MgComboBox turnoverTypeComboBox;
    private MgButton showVendorButton;
    /**
     * Owning editor; supplies the session and the order-lines list model, and is the parent for
     * the price-list expiry warning.
     */
    private PurchaseOrderForm purchaseOrderForm;

    /**
     * The layout must be built first because every later step dereferences the widget fields it
     * creates.
     */
    public PurchaseOrderBasicsForm(final PurchaseOrderForm purchaseOrderForm) {
        $$$setupUI$$$();
        this.purchaseOrderForm = purchaseOrderForm;
        // Makes this panel supply its own focus order so that entering it focuses the vendor field
        // first rather than the first widget in layout order.
        setFocusTraversalPolicyProvider(true);
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public Component getDefaultComponent(Container aContainer) {
                return vendorPartySummaryField;
            }
        });

        // Creation date is shown for information only and cannot be changed here.
        dateCreatedField.setEnabled(false);

        // Payment receiver and its label are shown or hidden together from the same
        // organization-unit setting, so no label is left without its field.
        boolean usePaymentReceiverOnPurchaseOrders = OrganizationUnitSettings.getInstance().isUsePaymentReceiverOnPurchaseOrders();
        paymentReceiverLabel.setVisible(usePaymentReceiverOnPurchaseOrders);
        paymentReceiverPartySummaryField.setVisible(usePaymentReceiverOnPurchaseOrders);

        // Same pairing for the order initiator, driven by its own setting.
        boolean useInitiatorOnPurchaseOrders = OrganizationUnitSettings.getInstance().isUseOrderInitiatorOnPurchaseOrders();
        orderInitiatorLabel.setVisible(useInitiatorOnPurchaseOrders);
        orderInitiatorPartySummaryField.setVisible(useInitiatorOnPurchaseOrders);

        // POJASNILO: priprava ComboBoxa za izbiro jezikov
        languageComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());

        // Prepare dateTime Picker
        requestedDeliveryTimestampField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PURCHASE_ORDERS));

        // Purchaser stays hidden; updateForm still fills it for new orders and updateData copies
        // it into new orders.
        purchaserPartySummaryField.setVisible(false);
        purchaserPartySummaryField.addActionListener(new ActionListener() {
            @Override
             public void actionPerformed(ActionEvent e) {
                // Re-fires the purchaser's event from this form under the command
                // "PurchaserChanged" so listeners of this form can tell it apart from other
                // changes.
                fireActionPerformed(new ActionEvent(e.getSource(), e.getID(), "PurchaserChanged"));
            }
        });

        vendorPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only a real vendor change reloads the price-list options, since other events
                // from the field leave the vendor the same.
                if ("partySummaryChanged".equals(e.getActionCommand())) {
                    supplierPriceListField.setOptions(vendorPartySummaryField.getParty());
                }
                // The Show button is visible only while a vendor is set, on every event from the
                // field, including clearing it.
                showVendorButton.setVisible(vendorPartySummaryField.getPartySummary() != null);
            }
        });
        showVendorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Guarded so the edit dialog opens only for a vendor that resolves to a Party.
                if (getVendorPartySummaryField().getParty() != null) {
                    getVendorPartySummaryField().showEditDialog();
                }
            }
        });

        boolean showPurchaseAgent = OrganizationUnitSettings.getInstance().isUsePurchaseAgentOnPurchaseOrders();
        salesAgentPartySummaryField.setVisible(showPurchaseAgent);
        purchaseAgentLabel.setVisible(showPurchaseAgent);

        // Delivery receiver can only be an organization unit, as inventories are looked up per
        // organization unit.
        deliveryReceiverPartySummaryField.setFilter(PartyFilter.ORGANIZATION_UNITS_ONLY);
        deliveryReceiverPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On a new delivery receiver the language choices are refreshed before the
                // inventory list, and only then is "DeliveryReceiverChanged" fired, so listeners
                // see the refreshed inventory.
                if ("partySummaryChanged".equals(e.getActionCommand())) {
                    updateLanguageComboBox();
                    updateInventoryComboBox();
                    fireActionPerformed(new ActionEvent(e.getSource(), e.getID(), "DeliveryReceiverChanged"));
                }
            }
        });

        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // An item change fires once for the deselected item and once for the selected one;
                // filtering on SELECTED yields a single "TypeChanged" per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    fireActionPerformed(new ActionEvent(e.getSource(), e.getID(), "TypeChanged"));
                }
            }
        });

        // The renderer shows item names, and the given text is what it uses for the
        // multiple-inventories option.
        inventoryComboBox.setRenderer(MgListCellRenderer.createNameRenderer(
                I18n.i18n("InventoryComboBox.MultipleInventoriesOption", "<Multiple inventories>")));
        // Options are filled here and rebuilt in updateForm, since they depend on which enclosing
        // form holds this panel.
        initTypeComboBoxOptions();
        typeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Type decides which parties may be the vendor and whether a warehouse can be
                // chosen; a null selection leaves both unchanged.
                if (typeComboBox.getSelectedItem() != null) {
                    switch ((PurchaseOrderType) typeComboBox.getSelectedItem()) {
                        // Consignment invoice: vendor must be a consigner and the inventory is
                        // locked, which matches updateData not requiring an inventory for this
                        // type.
                        case CONSIGNMENT_INVOICE:
                            vendorPartySummaryField.setFilter(PartyFilter.CONSIGNERS_ONLY);
                            inventoryComboBox.setEnabled(false);
                            break;
                        // Consignment purchase: vendor must be a consigner, but a warehouse is
                        // still chosen.
                        case CONSIGNMENT_PURCHASE:
                            vendorPartySummaryField.setFilter(PartyFilter.CONSIGNERS_ONLY);
                            inventoryComboBox.setEnabled(true);
                            break;
                        // Every other type (for example PURCHASE) accepts organizations as
                        // vendors.
                        default:
                            vendorPartySummaryField.setFilter(PartyFilter.ORGANIZATIONS_ONLY);
                            inventoryComboBox.setEnabled(true);
                    }

                }
            }
        });

        inventoryComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Skipped when the selection is null, which happens while updateInventoryComboBox
                // clears the list, so lines are not reset to no inventory.
                if (getInventory() != null) {
                    // Each line of the owning form is overwritten with the new default, so
                    // per-line inventory choices made earlier are replaced.
                    for (OrderLine orderLine : (List<OrderLine>) purchaseOrderForm.getOrderLinesListModel().getList()) {
                        orderLine.setInventory(getInventory());
                    }
                }
            }
        });

        turnoverTypeComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
        // Turnover types come from the enum values; the box is shown only with the TURNOVER_TYPE
        // module, yet updateData always copies its selection.
        turnoverTypeComboBox.addItems(PurchaseOrderTurnoverType.values());
        turnoverTypeComboBox.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TURNOVER_TYPE));

        // 3. Prilepimo panel na Form
        add(mainPanel);

        // 4. Setup locking/graying out
        FormCustomizer formCustomizer = FormCustomizer.getInstance(this);
        // The requested delivery field is registered only when the purchase-orders module is on,
        // the same condition that makes it visible.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PURCHASE_ORDERS)) {
            formCustomizer.registerField("requestedDeliveryTimestamp", new JComponent[]{requestedDeliveryTimestampField});
        }
        formCustomizer.registerField("comment", new JComponent[]{commentTextArea});
        formCustomizer.registerField("description", new JComponent[]{descriptionTextArea});

        // Price-list field is shown only with the supplier price lists module.
        supplierPriceListField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SUPPLIER_PRICELISTS));

        supplierPriceListField.addActionListener(new ActionListener() {

            // Remembers the previous selection so the expiry warning appears once per newly chosen
            // list, not on every repeated event.
            public SupplierPriceList lastSelectedSupplierList;

            @Override
            public synchronized void actionPerformed(ActionEvent e) {
                if ("SupplierPriceListSelected".equals(e.getActionCommand())) {
                    SupplierPriceList supplierPriceList = supplierPriceListField.getSupplierPriceList();
                    // Selection counts as changed only for a non-null list unequal to the last
                    // one; choosing null resets the memory, so choosing the same list again after
                    // clearing warns again.
                    boolean selectionChanged = supplierPriceList != null && !supplierPriceList.equals(lastSelectedSupplierList);
                    lastSelectedSupplierList = supplierPriceList;
                    if (selectionChanged) {
                        DateInterval validityInterval = supplierPriceList.getValidityInterval();
                        // Warns when today is after the end date minus 30 days. Example: a list
                        // ending in 20 days has its threshold 10 days in the past, so it warns;
                        // one ending in 40 days has its threshold 10 days ahead, so it does not.
                        // Lists already expired also warn, and lists with no end date never do.
                        boolean invalidIn30DaysOrLess = validityInterval != null && validityInterval.getToDate() != null &&
                                new Date().after(DateUtils.addDays(validityInterval.getToDate(), -30));
                        if (invalidIn30DaysOrLess) {
                            MgOptionPane.showMessageDialog(purchaseOrderForm,
                                    I18n.i18n("PurchaseOrderBasicForm.SupplierPriceListValidityIsClosingToItsEnd", "Validity of this supplier price list ends in less than 30 days."));
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the inventory choices for the current delivery receiver; with no receiver the list
     * stays empty.
     */
    private void updateInventoryComboBox() {
        inventoryComboBox.removeAllItems();
        if (deliveryReceiverPartySummaryField.getPartySummary() != null) {
            List<Inventory> inventories = getPossibleInventories();
            inventoryComboBox.addItems(inventories);
            if (!inventories.isEmpty()) {
                // Default selection is left to the inherited getDefaultInventory, given no
                // preferred inventory and the candidate list.
                inventoryComboBox.setSelectedItem(getDefaultInventory(null, inventories));
            }
        }
        // Hidden unless there is a real choice: with one inventory it is still selected but not
        // shown, and with none it is hidden and updateData will reject the order for most types.
        inventoryComboBox.setVisible(inventoryComboBox.getItemCount() > 1);
    }

    /**
     * Requires a delivery receiver, because getPartySummary().getParty() is dereferenced without a
     * check.
     */
    private List<Inventory> getPossibleInventories() {
        InventoryDAO inventoryDAO = InventoryDAO.getInstance(MgWidgetUtils.getSession(this));
        Party party = deliveryReceiverPartySummaryField.getPartySummary().getParty();
        List<Inventory> inventories = inventoryDAO.findByOrganizationUnit(party);
        // Only when Party.defaultParty().isKamensek() holds and the receiver has no own
        // inventories does a fallback apply: inventories of its related organizations, or every
        // inventory when it has no related organizations.
        if (Party.defaultParty().isKamensek()) {
            if (inventories.isEmpty()) {
                List<Inventory> allInventories = inventoryDAO.findAll();
                Set<Party> relatedParties = party.getRelatedOrganizations();
                inventories = relatedParties.isEmpty() ? allInventories : inventoryDAO.findByOrganizationUnits(relatedParties);
            }
        }
        return inventories;
    }

    @Override
    protected MgComboBox getLanguageComboBox() {
        return languageComboBox;
    }

    /**
     * Starts from the types allowed by settings and removes the consignment type that does not fit
     * the enclosing form: receipt documents drop CONSIGNMENT_INVOICE, received invoices drop
     * CONSIGNMENT_PURCHASE, and any other host keeps both.
     */
    private void initTypeComboBoxOptions() {
        List<PurchaseOrderType> types = new ArrayList<>(Arrays.asList(PurchaseOrderType.getAvailableTypesBasedOnSettings()));
        if (isInsideReceiptDocumentOrderForm()) {
            types.remove(PurchaseOrderType.CONSIGNMENT_INVOICE);
        } else if (isInsideReceivedInvoiceOrderForm()) {
            types.remove(PurchaseOrderType.CONSIGNMENT_PURCHASE);
        }

        // Replacing the model discards any previous selection, so callers set the selected type
        // afterwards, as updateForm does.
        typeComboBox.setModel(new DefaultComboBoxModel(types.toArray()));

        // Hide the type selector when plain purchase is the only option.
        if ((typeComboBox.getItemCount() == 1) && (PurchaseOrderType.PURCHASE == typeComboBox.getItemAt(0))) {
            // Once hidden it is not shown again by later rebuilds, but the model still holds
            // PURCHASE, so getPurchaseOrderType and updateData keep working.
            typeComboBox.setVisible(false);
        }
    }

    /**
     * True when a ReceivedInvoiceOrderForm is found among this panel's ancestors, so it is only
     * meaningful after the panel has been placed in a container.
     */
    private boolean isInsideReceivedInvoiceOrderForm() {
        return MgWidgetUtils.getAncestorOfClass(ReceivedInvoiceOrderForm.class, this) != null;
    }

    /**
     * Same ancestor check for ReceiptDocumentOrderForm.
     */
    private boolean isInsideReceiptDocumentOrderForm() {
        return MgWidgetUtils.getAncestorOfClass(ReceiptDocumentOrderForm.class, this) != null;
    }

    @Override
    public void updateForm(PurchaseOrder data, boolean isClone) {
        // Base fields are loaded first; the purchase-specific fields below then overwrite or add
        // to them.
        super.updateForm(data, isClone);

        initTypeComboBoxOptions(); // available types depend on the enclosing form

        updateLanguageComboBox();

        // Replaces the "Sales Agent:" text set during layout with the purchase-agent title, which
        // subclasses can change by overriding getBusinessAgentTitle.
        purchaseAgentLabel.setText(getBusinessAgentTitle());

        // A null order means a new one: type PURCHASE, no vendor or payment receiver, the default
        // party as purchaser, the default language and LOCAL turnover.
        if (data == null) {
            typeComboBox.setSelectedItem(PurchaseOrderType.PURCHASE);
            typeComboBox.setEnabled(true);
            vendorPartySummaryField.setPartySummary(null);
            paymentReceiverPartySummaryField.setPartySummary(null);
            purchaserPartySummaryField.setPartySummary(PartySummary.create(Party.defaultParty()));
            // The current organization unit is preset as delivery receiver only when the user may
            // view its data; otherwise it stays empty and the user must choose one.
            deliveryReceiverPartySummaryField.setPartySummary(User.currentUser().canViewDataFrom(Party.currentOrganizationUnit()) ?
                    PartySummary.create(Party.currentOrganizationUnit()) : null);
            languageComboBox.setSelectedItem(OrganizationUnitSettings.getInstance().getDefaultLanguage());
            turnoverTypeComboBox.setSelectedItem(PurchaseOrderTurnoverType.LOCAL);
        } else {
            typeComboBox.setSelectedItem(data.getPurchaseOrderType(), true);
            // Type of an existing order can be changed only by a user for whom isHardcoded()
            // holds, and never for GROUP orders.
            typeComboBox.setEnabled((data.getPurchaseOrderType() != PurchaseOrderType.GROUP) && User.currentUser().isHardcoded());
            languageComboBox.setSelectedItem(data.getLanguage());
            Inventory inventory = data.getInventory();
            // A null inventory keeps whatever updateInventoryComboBox preselected for the delivery
            // receiver.
            if (inventory != null) {
                inventoryComboBox.setSelectedItem(inventory, true);
            }
            supplierPriceListField.setSupplierPriceList(data.getSupplierPriceList());
            descriptionTextArea.setText(data.getDescription());
            turnoverTypeComboBox.setSelectedItem(data.getPurchaseOrderTurnoverType());
        }
    }

    @Override
    public PurchaseOrder updateData(Session session, PurchaseOrder data) {

        // Because && binds tighter than ||, this reads: type is neither consignment type, or a
        // vendor is set and is a consigner. Example: CONSIGNMENT_PURCHASE with a non-consigner
        // vendor fails both parts and reaches the exception in the else branch; PURCHASE passes
        // whatever the vendor.
        if (typeComboBox.getSelectedItem() != PurchaseOrderType.CONSIGNMENT_INVOICE &&
                typeComboBox.getSelectedItem() != PurchaseOrderType.CONSIGNMENT_PURCHASE ||
                vendorPartySummaryField.getPartySummary() != null && vendorPartySummaryField.getPartySummary().getParty().isConsigner()) {

            // A warehouse is required for every type but CONSIGNMENT_INVOICE, for which the
            // inventory box is disabled.
            if (inventoryComboBox.getSelectedItem() == null && (typeComboBox.getSelectedItem() != PurchaseOrderType.CONSIGNMENT_INVOICE)) {
                throw new FieldValidationException(I18n.i18n("PurchaseOrderBasicsForm.InventoryNotSelected", "Please choose a warehouse!"), inventoryComboBox);
            }

            // The price list is read through the given session so the list stored on the order
            // belongs to the session used to save it.
            SupplierPriceList supplierPriceList = supplierPriceListField.getSupplierPriceList(session);
            if (supplierPriceList != null) {
                Party deliveryReceiverParty = deliveryReceiverPartySummaryField.getParty();
                // An empty organization-unit set means the list applies everywhere; otherwise it
                // must contain the delivery receiver, and with no receiver the message shows an
                // empty name.
                if (!supplierPriceList.getOrganizationUnits().isEmpty() && !supplierPriceList.getOrganizationUnits().contains(deliveryReceiverParty)) {
                    throw new FieldValidationException(I18n.i18n("PurchaseOrderBasicsForm.SupplierPriceListNotIntendedForTheSelectedOrganizationUnit",
                            "The selected contract/price list ({0} is not applicable to the selected organization unit {1}.", new Object[]{supplierPriceList.getContractNumber(), deliveryReceiverParty != null ? deliveryReceiverParty.getName() : ""}), supplierPriceListField);
                }
            }

            // Vendor, payment receiver and purchaser are written only when the order is created;
            // for an existing order these fields are not written back here.
            if (data == null) {
                data = new PurchaseOrder((PurchaseOrderType) typeComboBox.getSelectedItem());
                data.setVendor(vendorPartySummaryField.getPartySummary());
                data.setPaymentReceiver(paymentReceiverPartySummaryField.getPartySummary());
                data.setPurchaser(purchaserPartySummaryField.getPartySummary());
            } else {
                data.setPurchaseOrderType((PurchaseOrderType) typeComboBox.getSelectedItem());
                // For an existing order the amend reason from the base form is recorded along with
                // the possibly changed type.
                data.setAmendReason(getAmendReason());
            }

            data.setPurchaseOrderTurnoverType((PurchaseOrderTurnoverType) turnoverTypeComboBox.getSelectedItem());

            data.setLanguage((Language) languageComboBox.getSelectedItem());

            // The agent is written only if the field was edited or the order has none yet.
            if (salesAgentPartySummaryField.isModified() || data.getSalesAgent() == null) {
                // Keep the existing agent unless it was changed or is not set yet.
                data.setSalesAgent(salesAgentPartySummaryField.getPartySummary());
            }

            data.setSupplierPriceList(supplierPriceList);
            data.setDescription(descriptionTextArea.getText());

            // Base fields and validation are applied last, on the order already filled above.
            return super.updateData(session, data);
        } else {
            throw new FieldValidationException(I18n.i18n("PurchaseOrderBasicsForm.VendorIsNotConsigner", "Vendor should be consigner for selected order type!"), vendorPartySummaryField);
        }


    }


    @Override
    public boolean isModified(PurchaseOrder data) {
        // Base fields are checked first; beyond them only inventory and turnover type are
        // compared, and with no order there is nothing more to compare, so the answer is false.
        if (super.isModified(data)) {
            return true;
        }

        if (data == null) {
            return false;
        }

        return ObjectUtils.isDifferent(inventoryComboBox.getSelectedItem(), data.getInventory()) ||
                ObjectUtils.isDifferent(data.getPurchaseOrderTurnoverType(), turnoverTypeComboBox.getSelectedItem());
    }

    @Override
    protected Session getSession() {
        // The session belongs to the owning form, not to this panel.
        return purchaseOrderForm.getSession();
    }

    protected String getBusinessAgentTitle() {
        return I18n.i18n("PurchaseOrderBasicsForm.PurchaseAgentLabel", "Purchase Agent");
    }

    @Override
    public JPartySummaryField getOrderInitiatorPartySummaryField() {
        return orderInitiatorPartySummaryField;
    }

    @Override
    public JPartySummaryField getDeliveryReceiverPartySummaryField() {
        return deliveryReceiverPartySummaryField;
    }

    @Override
    public JPartySummaryField getSalesAgentPartySummaryField() {
        return salesAgentPartySummaryField;
    }

    @Override
    public JPartySummaryField getPurchaserPartySummaryField() {
        return purchaserPartySummaryField;
    }

    @Override
    public JPartySummaryField getPaymentReceiverPartySummaryField() {
        return paymentReceiverPartySummaryField;
    }

    @Override
    public JPartySummaryField getVendorPartySummaryField() {
        return vendorPartySummaryField;
    }

    @Override
    public JTextField getNumberField() {
        return numberField;
    }

    @Override
    public OrderStatusComboBox getStatusComboBox() {
        return statusComboBox;
    }

    @Override
    public MgTextArea getTermsAndConditionsTextArea() {
        // Purchase orders have no terms-and-conditions area here, so the base form receives null.
        return null;
    }

    @Override
    public MgTextArea getCommentTextArea() {
        return commentTextArea;
    }

    @Override
    public JPartySummaryField getMainPartnerField(){
        // Vendor is the main partner of a purchase order.
        return getVendorPartySummaryField();
    }

    public SalesChannelComboBox getSalesChannelComboBox() {
        return salesChannelTextField;
    }

    @Override
    public JDateTimeChooser getDateCreatedField() {
        return dateCreatedField;
    }

    /**
     * Reads the creation date from the disabled date field that updateForm fills.
     */
    public Date getDateCreated() {
        return dateCreatedField.getDate();
    }

    protected Inventory getInventory() {
        return (Inventory) inventoryComboBox.getSelectedItem();
    }

    /**
     * Returns every inventory currently offered for the delivery receiver, not only the selected
     * one.
     */
    protected Collection<Inventory> getInventories() {
        return inventoryComboBox.getAllItems();
    }

    /**
     * Reads the current selection from the field without passing a session, unlike updateData.
     */
    public SupplierPriceList getSelectedSupplierPriceList() {
        return supplierPriceListField.getSupplierPriceList();
    }

    @Override
    public JDateTimeChooser getRequestedDeliveryTimestampField() {
        return requestedDeliveryTimestampField;
    }

    @Override
    protected JPartySummaryField getOrganizationUnitPartySummaryField() {
        return deliveryReceiverPartySummaryField;
    }

    @Override
    public Language getLanguage() {
        return (Language) languageComboBox.getSelectedItem();
    }

    public PurchaseOrderType getPurchaseOrderType() {
        // Null when nothing is selected.
        return (PurchaseOrderType) typeComboBox.getSelectedItem();
    }

    /**
     * Sets the vendor from imported supplier data by finding the Party with the given VAT id in
     * the owning form's session; geographicAddress must not be null because its fields are read
     * unconditionally.
     */
    public void setSupplier(String supplierName, String supplierVatId, GeographicAddress geographicAddress) {
        Party supplier = PartyDAO.getInstance(purchaseOrderForm.getSession()).findByVatId(supplierVatId);
        // With no match, the import cannot continue and a BusinessException tells the user to
        // check or add the partner.
        if (supplier == null) {
            throw new BusinessException(I18n.i18n("PurchaseOrderBasicsForm.MissingSupplier.Message", "Purchaser: {0}\n" +
                    "with VAT number: {1} I don't find.\n" +
                    "Further import of receiving document is not possible. Close this windows, then click Cancel for closing receiving document.\n" +
                    "Then go to Partners-Buyers and purchasers and check, if VAT number is correct or insert new purchaser.",
                    new Object[]{supplierName, supplierVatId}));
        }
        // Summary is built from the found party but carries the imported address fields, name and
        // VAT id.
        vendorPartySummaryField.setPartySummary(PartySummary.create(supplier, geographicAddress.getFields(), supplierName, supplierVatId));
    }

    public Party getPurchaserParty() {
        // Party of the hidden purchaser field, which updateForm sets to the default party for new
        // orders.
        return getPurchaserPartySummaryField().getParty();
    }

    /**
     * Builds the form layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Lays the widgets on a 14-row, 5-column grid: rows 0 and 1 hold ID, type, creation date,
        // requested delivery and status; separators sit in rows 2, 6 and 11; vendor, payment
        // receiver, turnover type, purchaser, delivery receiver, agent and initiator follow;
        // comment and description take rows 12 and 13.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(14, 5, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("ID:");
        mgLabel1.setZz_i18n("PurchaseOrderBasicsForm.IdLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Type:");
        mgLabel2.setZz_i18n("PurchaseOrderBasicsForm.TypeLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Stacks the comment label over a small note in the first column of row 12.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        // Placed in row 12, column 0, beside the comment scroll pane that spans columns 1 to 4.
        mainPanel.add(panel1, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        // Note text is drawn in a 9-point version of the label's own font.
        mgLabel3.setFont(new Font(mgLabel3.getFont().getName(), mgLabel3.getFont().getStyle(), 9));
        mgLabel3.setText("(not shown on any documents)");
        mgLabel3.setVerticalAlignment(1);
        mgLabel3.setZz_i18n("PurchaseOrderBasicsForm.NotShownOnAnyDocumentsLabel");
        panel1.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Comment:");
        mgLabel4.setZz_i18n("PurchaseOrderBasicsForm.CommentLabel");
        panel1.add(mgLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // Comment area spans four columns and is the widget that grows with the panel.
        mainPanel.add(scrollPane1, new GridConstraints(12, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        commentTextArea = new MgTextArea();
        commentTextArea.setColumns(40);
        commentTextArea.setLineWrap(true);
        commentTextArea.setRows(2);
        commentTextArea.setWrapStyleWord(false);
        scrollPane1.setViewportView(commentTextArea);
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Vendor:");
        mgLabel5.setZz_i18n("PurchaseOrderBasicsForm.VendorLabel");
        mainPanel.add(mgLabel5, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vendorPartySummaryField = new JPartySummaryField();
        // Vendor field takes column 1 of row 3; the Show button is placed in column 2 of the same
        // row.
        mainPanel.add(vendorPartySummaryField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentReceiverLabel = new MgLabel();
        paymentReceiverLabel.setText("Payment Receiver:");
        paymentReceiverLabel.setZz_i18n("PurchaseOrderBasicsForm.PaymentReceiverLabel");
        mainPanel.add(paymentReceiverLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentReceiverPartySummaryField = new JPartySummaryField();
        mainPanel.add(paymentReceiverPartySummaryField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(11, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 4), null, 0, false));
        // Small grid placed across rows 0 and 1 of column 1, holding the ID field and type box on
        // the left and the creation date on the right.
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        numberField = new JTextField();
        numberField.setColumns(10);
        // The number field can be read but not edited or focused, so tabbing skips it.
        numberField.setEditable(false);
        numberField.setEnabled(true);
        numberField.setFocusable(false);
        panel2.add(numberField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        panel2.add(typeComboBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Date created:");
        mgLabel6.setZz_i18n("PurchaseOrderBasicsForm.DateCreatedLabel");
        panel2.add(mgLabel6, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        dateCreatedField = new JDateTimeChooser();
        dateCreatedField.setExcessiveDateOffsetWarningEnabled(true);
        panel2.add(dateCreatedField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Purchaser:");
        mgLabel7.setZz_i18n("PurchaseOrderBasicsForm.PurchaserLabel");
        mainPanel.add(mgLabel7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaserPartySummaryField = new JPartySummaryField();
        mainPanel.add(purchaserPartySummaryField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaseAgentLabel = new MgLabel();
        // This default text is replaced in updateForm by getBusinessAgentTitle.
        purchaseAgentLabel.setText("Sales Agent:");
        purchaseAgentLabel.setWrapStyleWord(false);
        mainPanel.add(purchaseAgentLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        salesAgentPartySummaryField = new JPartySummaryField();
        mainPanel.add(salesAgentPartySummaryField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderInitiatorLabel = new MgLabel();
        orderInitiatorLabel.setText("Order Initiator:");
        orderInitiatorLabel.setZz_i18n("PurchaseOrderBasicsForm.OrderInitiatorLabel");
        mainPanel.add(orderInitiatorLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orderInitiatorPartySummaryField = new JPartySummaryField();
        mainPanel.add(orderInitiatorPartySummaryField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator2 = new JSeparator();
        mainPanel.add(separator2, new GridConstraints(6, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 4), null, 0, false));
        final JSeparator separator3 = new JSeparator();
        mainPanel.add(separator3, new GridConstraints(2, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 4), null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Delivery Receiver:");
        mgLabel8.setZz_i18n("PurchaseOrderBasicsForm.DeliveryReceiverLabel");
        mainPanel.add(mgLabel8, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deliveryReceiverPartySummaryField = new JPartySummaryField();
        mainPanel.add(deliveryReceiverPartySummaryField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Default inventory:");
        mgLabel9.setZz_i18n("PurchaseOrderBasicsForm.InventoryLabel");
        // Warehouse label and box share row 8 with the delivery receiver, in columns 3 and 4,
        // since the choices depend on that receiver.
        mainPanel.add(mgLabel9, new GridConstraints(8, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null, 0, false));
        inventoryComboBox = new MgComboBox();
        mainPanel.add(inventoryComboBox, new GridConstraints(8, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        // Labels for purchase channel and price list, placed across rows 3 and 4 of column 3
        // beside the vendor and payment receiver.
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel3, new GridConstraints(3, 3, 2, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Purchase Channel:");
        mgLabel10.setZz_i18n("PurchaseOrderBasicsForm.PurchaseChannelLabel");
        panel3.add(mgLabel10, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Contract/Price list:");
        mgLabel11.setZz_i18n("PurchaseOrderBasicsForm.SupplierPriceListLabel");
        panel3.add(mgLabel11, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null, 0, false));
        // The matching panel in column 4 holds the purchase channel box and the price-list field
        // in the same two rows as their labels.
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel4, new GridConstraints(3, 4, 2, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        salesChannelTextField = new SalesChannelComboBox();
        // Purchase channel box is given a preferred width of 150 pixels with its height left to
        // the component.
        panel4.add(salesChannelTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(150, -1), null, 0, false));
        supplierPriceListField = new JSupplierPriceListField();
        panel4.add(supplierPriceListField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // Panel over rows 0 and 1 of columns 3 and 4 holding the requested delivery date and
        // status with their labels.
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel5, new GridConstraints(0, 3, 2, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        requestedDeliveryTimestampField = new JDateTimeChooser();
        requestedDeliveryTimestampField.setExcessiveDateOffsetWarningEnabled(true);
        panel5.add(requestedDeliveryTimestampField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel12 = new MgLabel();
        mgLabel12.setText("Requested delivery date:");
        mgLabel12.setZz_i18n("PurchaseOrderBasicsForm.RequestedDeliveryTimestampLabel");
        panel5.add(mgLabel12, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null, 0, false));
        final MgLabel mgLabel13 = new MgLabel();
        mgLabel13.setText("Status:");
        mgLabel13.setZz_i18n("PurchaseOrderBasicsForm.StatusLabel");
        panel5.add(mgLabel13, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null, 0, false));
        statusComboBox = new OrderStatusComboBox();
        panel5.add(statusComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        final MgLabel mgLabel14 = new MgLabel();
        mgLabel14.setText("Language:");
        mgLabel14.setVisible(true);
        // Label text comes from the sales-order key, shared with the sales-order form.
        mgLabel14.setZz_i18n("SalesOrderBasicsForm.LanguageLabel");
        mainPanel.add(mgLabel14, new GridConstraints(9, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        languageComboBox = new MgComboBox();
        mainPanel.add(languageComboBox, new GridConstraints(9, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        // Same label-and-note stack as the comment block, for the description in row 13.
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        mainPanel.add(panel6, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel15 = new MgLabel();
        mgLabel15.setFont(new Font(mgLabel15.getFont().getName(), mgLabel15.getFont().getStyle(), 9));
        mgLabel15.setText("(not shown on any documents)");
        mgLabel15.setVerticalAlignment(1);
        mgLabel15.setZz_i18n("PurchaseOrderBasicsForm.ShownOnAnyDocumentsLabel");
        panel6.add(mgLabel15, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel16 = new MgLabel();
        mgLabel16.setText("Description:");
        mgLabel16.setZz_i18n("PurchaseOrderBasicsForm.DescriptionLabel");
        panel6.add(mgLabel16, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        mainPanel.add(scrollPane2, new GridConstraints(13, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(40);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionTextArea.setWrapStyleWord(false);
        scrollPane2.setViewportView(descriptionTextArea);
        final MgLabel mgLabel17 = new MgLabel();
        mgLabel17.setText("Turnover type:");
        // Label text also uses the sales-order key.
        mgLabel17.setZz_i18n("SalesOrderBasicsForm.TurnoverTypeLabel");
        mainPanel.add(mgLabel17, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        turnoverTypeComboBox = new MgComboBox();
        mainPanel.add(turnoverTypeComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showVendorButton = new MgButton();
        showVendorButton.setText("Show");
        showVendorButton.setZz_i18n("PurchaseOrderBasicsForm.ShowVendorButton");
        mainPanel.add(showVendorButton, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its widget; both labels of the comment block and of the description
        // block point to the same text area.
        mgLabel1.setLabelFor(numberField);
        mgLabel2.setLabelFor(typeComboBox);
        mgLabel3.setLabelFor(commentTextArea);
        mgLabel4.setLabelFor(commentTextArea);
        mgLabel5.setLabelFor(vendorPartySummaryField);
        paymentReceiverLabel.setLabelFor(paymentReceiverPartySummaryField);
        mgLabel6.setLabelFor(dateCreatedField);
        mgLabel7.setLabelFor(purchaserPartySummaryField);
        purchaseAgentLabel.setLabelFor(salesAgentPartySummaryField);
        orderInitiatorLabel.setLabelFor(orderInitiatorPartySummaryField);
        mgLabel8.setLabelFor(deliveryReceiverPartySummaryField);
        mgLabel9.setLabelFor(inventoryComboBox);
        mgLabel10.setLabelFor(salesChannelTextField);
        mgLabel11.setLabelFor(supplierPriceListField);
        mgLabel12.setLabelFor(requestedDeliveryTimestampField);
        mgLabel13.setLabelFor(statusComboBox);
        mgLabel14.setLabelFor(languageComboBox);
        mgLabel15.setLabelFor(descriptionTextArea);
        mgLabel16.setLabelFor(descriptionTextArea);
        mgLabel17.setLabelFor(turnoverTypeComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Root panel that the constructor adds to this form.
        return mainPanel;
    }
}
