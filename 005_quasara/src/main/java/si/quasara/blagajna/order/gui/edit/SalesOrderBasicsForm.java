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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Language;
import si.quasara.common.gui.CaseHyperLink;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.crm.data.common.Case;

public class SalesOrderBasicsForm extends OrderBasicsForm<SalesOrder> {
    private static final String TURNOVER_TYPE_FORM_CUSTOMIZER_KEY = "turnoverType";
    private static final String DELIVERY_RECEIVER_FORM_CUSTOMIZER_KEY = "deliveryReceiver";
    private static final String CUSTOMER_PURCHASE_ORDER_REFERENCE_FORM_CUSTOMIZER_KEY = "customerPurchaseOrderReference";
    private static final String PAYMENT_RECEIVER_FORM_CUSTOMIZER_KEY = "paymentReceiver";
    private static final String ORDER_INITIATOR_FORM_CUSTOMIZER_KEY = "orderInitiator";
    private static final String REQUESTED_DELIVERY_TIMESTAMP_FORM_CUSTOMIZER_KEY = "requestedDeliveryTimestamp";
    private JPanel mainPanel;
    private JPartySummaryField orderInitiatorPartySummaryField;
    private JPartySummaryField deliveryReceiverPartySummaryField;
    private JPartySummaryField salesAgentPartySummaryField;
    private JPartySummaryField purchaserPartySummaryField;
    private JPartySummaryField paymentReceiverPartySummaryField;
    private JPartySummaryField vendorPartySummaryField;
    private MgTextArea deliveryInstructionsTextArea;
    private JTextField numberField;
    private OrderStatusComboBox statusComboBox;
    private JDateTimeChooser dateCreatedField;
    private MgTextField customerPurchaseOrderReferenceTextField;
    private JDateTimeChooser dateReceivedDateChooser;
    private MgComboBox turnoverTypeComboBox;
    private MgLabel salesOrPurchaseAgentLabel;
    private MgComboBox typeComboBox;
    private JDateTimeChooser consignmentTransferDateField;
    private MgLabel consignmentTransferDateLabel;
    private MgLabel purchaserLabel;
    private MgLabel dateReceivedLabel;
    private MgComboBox languageComboBox;
    private JScrollPane deliveryInstructionsScrollPane;
    private MgComboBox inventoryComboBox;
    private MgTextField servicePointsTextField;
    private JDateTimeChooser requestedDeliveryTimestampField;
    private MgTextArea commentTextArea;
    private MgTextArea descriptionTextArea;
    private JSeparator separator1;
    private JSeparator separator2;
    private JPanel additionalPanel;
    private MgIntegerField numberOfGuestsField;
    private MgLabel statusLabel;
    private MgButton updateFromPartiesButton;
    private SalesChannelComboBox salesCodeCheckbox;
    private CaseHyperLink linkedCaseField;
    private MgLabel linkedCaseLabel;
    private FormCustomizer formCustomizer;
    private SalesOrderForm salesOrderForm;

    private static final Inventory MULTIPLE_INVENTORIES = new Inventory(); //Just some dummy instance
    private Inventory dataInventory = null;

    public SalesOrderBasicsForm(SalesOrderForm salesOrderForm) {
        $$$setupUI$$$();
        formCustomizer = FormCustomizer.getInstance(this);
        requestedDeliveryTimestampField.setVisible(Party.defaultParty().isMNZ());
        this.salesOrderForm = salesOrderForm;
        setFocusTraversalPolicyProvider(true);
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public Component getDefaultComponent(Container aContainer) {
                return purchaserPartySummaryField.isShowing() ? purchaserPartySummaryField : super.getDefaultComponent(aContainer);
            }
        });

        purchaserPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                customerPurchaseOrderReferenceTextField.setEnabled(purchaserPartySummaryField.getPartySummary() != null);
            }
        });

        if (OrganizationUnitSettings.getInstance().isUsePaymentReceiverOnSalesOrders()) {
            formCustomizer.registerField(PAYMENT_RECEIVER_FORM_CUSTOMIZER_KEY, paymentReceiverPartySummaryField);
        }
        else {
            paymentReceiverPartySummaryField.setVisible(false);
        }

        if (OrganizationUnitSettings.getInstance().isUseOrderInitiatorOnSalesOrders()) {
            formCustomizer.registerField(ORDER_INITIATOR_FORM_CUSTOMIZER_KEY, orderInitiatorPartySummaryField);
        }
        else {
            orderInitiatorPartySummaryField.setVisible(false);
        }

        vendorPartySummaryField.setEnabled(!Party.isDefaultPartyInSlovenia());
        vendorPartySummaryField.setFilter(PartyFilter.ORGANIZATION_UNITS_ONLY);
        salesAgentPartySummaryField.setFilter(PartyFilter.USERS_ONLY);
        salesAgentPartySummaryField.setEnabled(!OrganizationUnitSettings.getInstance().isRegisteredToFurs());

        if (OrganizationUnitSettings.getInstance().isUsePaymentReceiverOnSalesOrders()) {
            paymentReceiverPartySummaryField.setFilter(PartyFilter.ORGANIZATION_UNITS_ONLY);
        }

        languageComboBox.setRenderer(MgListCellRenderer.<Language>createLocalizedRenderer());

        numberOfGuestsField.setVisible(OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible());
        salesCodeCheckbox.setVisible(OrganizationUnitSettings.getInstance().isSalesCodeVisible());

	    turnoverTypeComboBox.setRenderer(MgListCellRenderer.<SalesOrderTurnoverType>createLocalizedRenderer());
	    turnoverTypeComboBox.addItems(SalesOrderTurnoverType.values());

        deliveryReceiverPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("partySummaryChanged".equals(e.getActionCommand())) {
                    final boolean deliveryReceiverSelected = deliveryReceiverPartySummaryField.getPartySummary() != null;
                    deliveryInstructionsTextArea.setEnabled(deliveryReceiverSelected);
                    if (!deliveryReceiverSelected) {
                        deliveryInstructionsTextArea.setText("");
                    }
                }
            }
        });

        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    adjustFormBasedOnType();
                    SalesOrderBasicsForm.this.fireActionPerformed(new ActionEvent(e.getSource(), e.getID(), "TypeChanged"));
                    updateInventoryComboBox();
                }
            }
        });

        inventoryComboBox.setRenderer(MgListCellRenderer.<Inventory>createNameRenderer());
        vendorPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateLanguageComboBox();
                SalesOrderBasicsForm.this.fireActionPerformed(new ActionEvent(e.getSource(), e.getID(), "VendorChanged"));
                updateInventoryComboBox();
            }
        });

        deliveryReceiverPartySummaryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateInventoryComboBox();
                updatePurchaserComboBox();
            }
        });

        updateFromPartiesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updatePurchaserPartySummary();
            }
        });

        add(mainPanel);

        formCustomizer.registerField(CUSTOMER_PURCHASE_ORDER_REFERENCE_FORM_CUSTOMIZER_KEY, customerPurchaseOrderReferenceTextField);
        formCustomizer.registerField(TURNOVER_TYPE_FORM_CUSTOMIZER_KEY, turnoverTypeComboBox);
        formCustomizer.registerField(DELIVERY_RECEIVER_FORM_CUSTOMIZER_KEY, deliveryReceiverPartySummaryField);
        if (vendorPartySummaryField.isVisible()) {
            formCustomizer.registerField("vendor", vendorPartySummaryField);
        }
        formCustomizer.registerField("salesAgent", salesAgentPartySummaryField);
        formCustomizer.registerField("defaultInventory", inventoryComboBox);
        formCustomizer.registerField("comment", commentTextArea);
        formCustomizer.registerField("description", descriptionTextArea);
        formCustomizer.registerField("deliveryInstructions", deliveryInstructionsTextArea);
    }

    private void updatePurchaserPartySummary() {
        PartySummary currentPartySummary = purchaserPartySummaryField.getPartySummary();
        if (currentPartySummary != null) {
            Party party = currentPartySummary.getParty();
            PartySummary newPartySummary = PartySummary.create(party);
            purchaserPartySummaryField.setPartySummary(newPartySummary);
        }
    }

    private void updatePurchaserComboBox() {
        final boolean hasInvoice = salesOrderForm.getSalesOrder() != null && salesOrderForm.getSalesOrder().hasValidInvoice();
        final boolean isRegisteredToFurs = OrganizationUnitSettings.getInstance().isRegisteredToFurs();
        final Party deliveryReceiver = deliveryReceiverPartySummaryField.getParty();
        if (deliveryReceiver != null && purchaserPartySummaryField.getParty() == null && !(isRegisteredToFurs && hasInvoice)) {
            purchaserPartySummaryField.setParty(PartyUtils.findParentUnit(deliveryReceiver, true));
        }
    }

    @Override
    protected MgComboBox getLanguageComboBox() {
        return languageComboBox;
    }

    private void updateInventoryComboBox() {

        final Collection<Inventory> inventories = getPossibleInventories();
        inventoryComboBox.removeAllItems();
        inventoryComboBox.addItems(inventories);
        if (!inventories.isEmpty()) {
            inventoryComboBox.setSelectedItem(getDefaultInventory(dataInventory, inventories));
        }
        inventoryComboBox.setVisible(inventoryComboBox.getItemCount() > 1);
    }

    public boolean isMoreThenOneInventory() {
        return inventoryComboBox.getItemCount() > 1;
    }

    private Collection<Inventory> getPossibleInventories() {
        if (getMySalesOrderType() != null && getMySalesOrderType().isConsignment()) {
            PartySummary summary = deliveryReceiverPartySummaryField.getPartySummary();
            if (summary != null) {
                final Consignee consignee = summary.getParty().getConsigneeRole();
                if (consignee != null) {
                    return Collections.singleton(HibernateUtils.loadInSession(salesOrderForm.findOrCreateSession(), consignee.getInventory()));
                }
            }
        }
        else {
            PartySummary summary = HibernateUtils.loadInSession(salesOrderForm.findOrCreateSession(), vendorPartySummaryField.getPartySummary());
            if (summary != null) {
                return HibernateUtils.loadInSession(salesOrderForm.findOrCreateSession(), summary.getParty().getInventories(true));
            }
        }

        return Collections.emptySet();
    }

    private void adjustFormBasedOnType() {
        NewSalesOrderType type = (NewSalesOrderType) typeComboBox.getSelectedItem();

        if (type == NewSalesOrderType.CONSIGNMENT) {
            paymentReceiverPartySummaryField.setEditable(false);
            turnoverTypeComboBox.setVisible(false);
            purchaserPartySummaryField.setFilter(PartyFilter.CONSIGNEES_ONLY);
            consignmentTransferDateField.setVisible(true);
            consignmentTransferDateLabel.setVisible(true);
            purchaserLabel.setWidgetI18n(I18n.widgetI18n("SalesOrderBasicsForm.ConsigneeLabel", "Consignee:"));
        }
        else {
            paymentReceiverPartySummaryField.setEditable(true);
            turnoverTypeComboBox.setVisible(formCustomizer.isFieldVisible(turnoverTypeComboBox));
            if (type != null && type.isConsignment()) {
                purchaserPartySummaryField.setFilter(PartyFilter.CONSIGNEES_ONLY);
            }
            else {
                purchaserPartySummaryField.setFilter(PartyFilter.ALL_PARTIES);
            }
            consignmentTransferDateField.setVisible(false);
            consignmentTransferDateLabel.setVisible(false);
            purchaserLabel.setWidgetI18n(I18n.widgetI18n("SalesOrderBasicsForm.PurchaserLabel"));
        }
        if (type == NewSalesOrderType.WRITE_OFF) {
            dateReceivedLabel.setWidgetI18n(I18n.widgetI18n("SalesOrderBasicsForm.WriteOffLabel", "Write-off date:"));
            formCustomizer.unregisterField(DELIVERY_RECEIVER_FORM_CUSTOMIZER_KEY);
            formCustomizer.unregisterField(TURNOVER_TYPE_FORM_CUSTOMIZER_KEY);
            formCustomizer.unregisterField(PAYMENT_RECEIVER_FORM_CUSTOMIZER_KEY);
            formCustomizer.unregisterField(CUSTOMER_PURCHASE_ORDER_REFERENCE_FORM_CUSTOMIZER_KEY);
            formCustomizer.unregisterField(REQUESTED_DELIVERY_TIMESTAMP_FORM_CUSTOMIZER_KEY);
            purchaserPartySummaryField.setVisible(false);
            updateFromPartiesButton.setVisible(false);
            deliveryReceiverPartySummaryField.setVisible(false);
            turnoverTypeComboBox.setVisible(false);
            paymentReceiverPartySummaryField.setVisible(false);
            customerPurchaseOrderReferenceTextField.setVisible(false);
            requestedDeliveryTimestampField.setVisible(false);
            separator2.setVisible(false);
            additionalPanel.setVisible(false);
        }
        else {
            dateReceivedLabel.setWidgetI18n(I18n.widgetI18n("SalesOrderBasicsForm.DateOrderReceivedLabel"));
            purchaserPartySummaryField.setVisible(true);
            updateFromPartiesButton.setVisible(true);
            formCustomizer.registerField(DELIVERY_RECEIVER_FORM_CUSTOMIZER_KEY, deliveryReceiverPartySummaryField);
            formCustomizer.registerField(TURNOVER_TYPE_FORM_CUSTOMIZER_KEY, turnoverTypeComboBox);
            formCustomizer.registerField(PAYMENT_RECEIVER_FORM_CUSTOMIZER_KEY, paymentReceiverPartySummaryField);
            formCustomizer.registerField(CUSTOMER_PURCHASE_ORDER_REFERENCE_FORM_CUSTOMIZER_KEY, customerPurchaseOrderReferenceTextField);
            separator2.setVisible(true);
            additionalPanel.setVisible(true);
        }

        vendorPartySummaryField.setEnabled(!Party.isDefaultPartyInSlovenia() || type == NewSalesOrderType.CONSIGNMENT || type == NewSalesOrderType.CONSIGNMENT_INVOICE || type == NewSalesOrderType.REPRESENTATION || type == NewSalesOrderType.INTERNAL_CONSUMPTION || type == NewSalesOrderType.CONSUMPTION || type == NewSalesOrderType.WRITE_OFF);
    }

    public SalesOrderType getSalesOrderType() {
        return getMySalesOrderType() == null ? null : getMySalesOrderType().getSalesOrderType();
    }

    public NewSalesOrderType getMySalesOrderType() {
        return (NewSalesOrderType) typeComboBox.getSelectedItem();
    }

    @Override
    public void updateForm(SalesOrder data, boolean isClone) {
        super.updateForm(data, isClone);
        salesOrPurchaseAgentLabel.setText(getBusinessAgentTitle());
        final boolean salesBookMode = salesOrderForm.isSalesBookMode();
        dataInventory = null;
        setLinkedCaseFieldsVisibility(false);
        if (data == null || isClone) {
            List<NewSalesOrderType> salesOrderTypes = new ArrayList<NewSalesOrderType>(Arrays.asList(NewSalesOrderType.getAvailableTypesBasedOnSettings()));
            salesOrderTypes.remove(NewSalesOrderType.GROUP);
	        typeComboBox.setModel(new DefaultComboBoxModel(salesOrderTypes.toArray()));
	        typeComboBox.setSelectedItem(NewSalesOrderType.SALE);
        }
        else {
            final NewSalesOrderType mySalesOrderType = data.getNewSalesOrderType();
            typeComboBox.setModel(new DefaultComboBoxModel(new Object[]{mySalesOrderType}));
            typeComboBox.setSelectedItem(mySalesOrderType);
        }
        if (data == null) {
            vendorPartySummaryField.setPartySummary(PartySummary.create(Party.currentOrganizationUnit()));
	        paymentReceiverPartySummaryField.setPartySummary(PartySummary.create(Party.currentOrganizationUnit()));
	        purchaserPartySummaryField.setPartySummary(null);
	        updateFromPartiesButton.setVisible(false);
            salesAgentPartySummaryField.setPartySummary(PartySummary.create(User.currentUser().getParty()));
            dateReceivedDateChooser.setDate(DateUtils.today());
            turnoverTypeComboBox.setSelectedItem(SalesOrderTurnoverType.TAXABLE);
	        languageComboBox.setSelectedItem(OrganizationUnitSettings.getInstance().getDefaultLanguage());
	        numberOfGuestsField.setValue(0);
	        purchaserPartySummaryField.setEnabled(true);
            consignmentTransferDateField.setDate(new Date());
            servicePointsTextField.setVisible(false);
        }
        else {
            dateReceivedDateChooser.setDate(isClone ? DateUtils.today() : data.getDateReceived());
            if (isClone && !Party.defaultParty().isQuasara()) {
                salesAgentPartySummaryField.setPartySummary(PartySummary.create(User.currentUser().getParty()));
            }
            customerPurchaseOrderReferenceTextField.setText(data.getCustomerPurchaseOrderReference());
            deliveryInstructionsTextArea.setText(data.getDeliveryReceiver() == null ? null : data.getDeliveryReceiver().getComment());
            turnoverTypeComboBox.setSelectedItem(data.getTurnoverType());
            languageComboBox.setSelectedItem(data.getLanguage());
            if (data.getSalesOrderType() == SalesOrderType.CONSIGNMENT) {
                ConsignmentEvent consignmentEvent = CollectionUtils.findElement(data.getEvents(), ConsignmentEvent.class);
                consignmentTransferDateField.setDate(consignmentEvent.getTimestamp());
            }
            purchaserPartySummaryField.setEnabled(data.getGroupOrder() == null);
            purchaserPartySummaryField.setEditable2(data.getGroupOrder() == null);
            updateFromPartiesButton.setVisible(data.getStatus() != OrderStatus.CLOSED);
            servicePointsTextField.setVisible(!data.getServicePoints().isEmpty());
            servicePointsTextField.setText(StringUtils.build(data.getServicePoints(), ", ", ", ", "name"));
            commentTextArea.setText(data.getComment());
            descriptionTextArea.setText(data.getDescription());
            numberOfGuestsField.setValue(data.getNumberOfGuests());
            salesCodeCheckbox.setSalesChannel(data.getSalesChannel());
            dataInventory = data.getInventory();
            if (Party.defaultParty().isQuasara()) {
                final List<Case> linkedCases = getLinkedCases(data);
                if (!linkedCases.isEmpty()) {
                    setLinkedCaseFieldsVisibility(true);
                    final Case firstLinkedCase = linkedCases.get(0);
                    linkedCaseField.setCase(firstLinkedCase);
                }
            }
        }

        updateInventoryComboBox();
        updateLanguageComboBox();

        if (salesBookMode) {
            typeComboBox.setEnabled(false);
            statusComboBox.setVisible(false);
            statusLabel.setVisible(false);
            salesAgentPartySummaryField.setEnabled(true);
            vendorPartySummaryField.setEnabled(true);
            requestedDeliveryTimestampField.setVisible(false);
            consignmentTransferDateField.setVisible(false);
        }
    }

    private void setLinkedCaseFieldsVisibility(boolean visible) {
        linkedCaseField.setVisible(visible);
        linkedCaseLabel.setVisible(visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        orderInitiatorPartySummaryField.setEditable2(enabled);
        deliveryReceiverPartySummaryField.setEditable2(enabled);
        salesAgentPartySummaryField.setEditable2(enabled);
        purchaserPartySummaryField.setEditable2(enabled);
	    paymentReceiverPartySummaryField.setEditable2(enabled);
        vendorPartySummaryField.setEditable2(enabled);
        deliveryInstructionsTextArea.setEditable(enabled);
        dateCreatedField.setEditable2(enabled);
        customerPurchaseOrderReferenceTextField.setEditable(enabled);
        dateReceivedDateChooser.setEditable2(enabled);
        turnoverTypeComboBox.setEditable2(enabled);
        typeComboBox.setEditable2(enabled);
        consignmentTransferDateField.setEditable2(enabled);
	    languageComboBox.setEditable2(enabled);
        inventoryComboBox.setEditable2(enabled);
        requestedDeliveryTimestampField.setEditable2(enabled);
        commentTextArea.setEditable(enabled);
        descriptionTextArea.setEditable(enabled);
        numberOfGuestsField.setEditable(enabled);
        salesCodeCheckbox.setEditable2(enabled);
    }

    private User findSalesAgentUser(PartySummary salesAgent) {
        final Session session = MgWidgetUtils.getSession(this);
        List<User> users = session.createCriteria(User.class).add(Expression.eq("deleted", Boolean.FALSE)).add(Expression.eq("party", salesAgent.getParty())).setMaxResults(1).list();
        if (users.isEmpty()) {
            users = session.createCriteria(User.class).add(Expression.eq("party", salesAgent.getParty())).setMaxResults(1).list();
        }
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public SalesOrder updateData(Session session, SalesOrder data) {
	    final PartySummary vendorPartySummary = vendorPartySummaryField.getPartySummary();
	    final PartySummary salesAgentPartySummary = salesAgentPartySummaryField.getPartySummary();
	    final PartySummary purchaserPartySummary = purchaserPartySummaryField.getPartySummary();
	    if (vendorPartySummary == null) {
		    throw new FieldValidationException(I18n.i18n("OrderBasicsForm.VendorNotSelected", "You have to select a vendor!"), vendorPartySummaryField);
	    }
	    if (salesAgentPartySummary == null) {
		    throw new FieldValidationException(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("OrderBasicsForm.WaiterNotSelected", "You have to select a waiter!") : I18n.i18n("OrderBasicsForm.SalesAgentNotSelected", "You have to select a sales agent!"), salesAgentPartySummaryField);
	    }
	    final SalesOrderType salesOrderType = getSalesOrderType();
	    if (salesOrderType == SalesOrderType.REPRESENTATION && purchaserPartySummary == null) {
		    throw new FieldValidationException(I18n.i18n("OrderBasicsForm.Representation.PurchaserNotSelected", "To create representation order you gave to select purchaser!"), purchaserPartySummaryField);
	    }

	    if (data == null) {
		    final NewSalesOrderType mySalesOrderType = (NewSalesOrderType) typeComboBox.getSelectedItem();
		    data = new SalesOrder(mySalesOrderType.getSalesOrderType(), vendorPartySummary, salesAgentPartySummary);
		    data.setPaymentReceiver(paymentReceiverPartySummaryField.getPartySummary());
		    data.setPurchaser(purchaserPartySummaryField.getPartySummary());
		    data.setDispatchFromConsigneesInventory(mySalesOrderType.isConsignment());
		    if (mySalesOrderType.isConsignment()) {
			    verifyReceiverIsConsignee();
		    }
	    }
	    else {
		    data.setAmendReason(getAmendReason());
            data.setSalesAgent(salesAgentPartySummary);
	    }

	    final PartySummary deliveryReceiver = data.getDeliveryReceiver();
	    if (getDeliveryReceiverPartySummaryField().getPartySummary() == null && deliveryInstructionsTextArea.isEntered()) {
		    throw new BusinessException(I18n.i18n("OrderBasicsForm.DeliveryInstructionsWithoutDeliveryReceiverException", "Delivery instructions are entered without Delivery receiver!"), getClass(), "deliveryReceiver");
	    }
	    checkIfDateInTheFuture(dateReceivedDateChooser, I18n.i18n("SalesOrderBasicsForm.DateReceivedInTheFuture", "Date received should not be in the future!"));
	    data.setDateReceived(dateReceivedDateChooser.getDate());
	    data.setCustomerPurchaseOrderReference(customerPurchaseOrderReferenceTextField.getText());
        SalesOrderTurnoverType turnoverType = (SalesOrderTurnoverType)turnoverTypeComboBox.getSelectedItem();
        data.setTurnoverType(turnoverType == null ? SalesOrderTurnoverType.TAXABLE : turnoverType);
	    data.setLanguage((Language)languageComboBox.getSelectedItem());
        data.setComment(commentTextArea.getText());
        data.setDescription(descriptionTextArea.getText());
        data.setNumberOfGuests(ObjectUtils.coalesce(numberOfGuestsField.getValue(), 0));
        data.setSalesChannel(salesCodeCheckbox.getSalesChannel());


	    if (data.getSalesOrderType() == SalesOrderType.CONSIGNMENT) {
		    if (consignmentTransferDateField.getDate() == null) {
			    throw new FieldValidationException(I18n.i18n("OrderBasicsForm.ConsignmentTransferDateFieldIsEmpty", "Please enter consignment transfer date!"), consignmentTransferDateField);
		    }
		    verifyReceiverIsConsignee();
		    ConsignmentEvent consignmentEvent = CollectionUtils.findElement(data.getEvents(), ConsignmentEvent.class);
		    if (consignmentEvent == null) {
			    consignmentEvent = new ConsignmentEvent(data);
			    data.getEvents().add(consignmentEvent);
		    }
		    consignmentEvent.setTimestamp(consignmentTransferDateField.getDate());
	    }

	    if (getDeliveryReceiverPartySummaryField().isModified() || deliveryReceiver != null && ObjectUtils.isDifferent(deliveryReceiver.getComment(), deliveryInstructionsTextArea.getText())) {
            if (getDeliveryReceiverPartySummaryField().getPartySummary() == null && deliveryInstructionsTextArea.isEntered()) {
                throw new BusinessException(I18n.i18n("OrderBasicsForm.DeliveryInstructionsWithoutDeliveryReceiverException", "Delivery instructions are entered without Delivery receiver!"), getClass(), "deliveryReceiver");
            }
            final PartySummary partySummary = getDeliveryReceiverPartySummaryField().getPartySummary();
            data.setDeliveryReceiver(partySummary);
            if (partySummary != null) {
                data.getDeliveryReceiver().setComment(deliveryInstructionsTextArea.getText());
            }
	    }


		return super.updateData(session, data);
    }

	private void verifyReceiverIsConsignee() {
		final PartySummary summary = deliveryReceiverPartySummaryField.getPartySummary();
		final Party party = summary == null ? null : summary.getParty();
		if (party == null || !party.isConsignee()) {
			throw new FieldValidationException(I18n.i18n("OrderBasicsForm.DeliveryReceiverNotConsigneeException", "Delivery receiver should be a consignee!"), deliveryReceiverPartySummaryField);
		}
	}

    @Override
    public boolean isModified(SalesOrder data) {
        if (super.isModified(data)) {
            return true;
        }
        if (data == null) {
            return customerPurchaseOrderReferenceTextField.isEntered() || deliveryInstructionsTextArea.isEntered();
        }
        PartySummary deliveryReceiver = data.getDeliveryReceiver();
        return
                ObjectUtils.isDifferent(DateUtils.truncToMinute(data.getDateReceived()), dateReceivedDateChooser.getDate()) ||
                ObjectUtils.isDifferent(data.getCustomerPurchaseOrderReference(), customerPurchaseOrderReferenceTextField.getText()) ||
                ObjectUtils.isDifferent(data.getTurnoverType(), turnoverTypeComboBox.getSelectedItem()) ||
                ObjectUtils.isDifferent(data.getLanguage(), languageComboBox.getSelectedItem()) ||
                ObjectUtils.isDifferent(data.getNumberOfGuests(), numberOfGuestsField.getValue()) ||
                ObjectUtils.isDifferent(data.getSalesChannel(), salesCodeCheckbox.getSalesChannel()) ||
                ObjectUtils.isDifferent(deliveryReceiver == null ? null : deliveryReceiver.getComment(), deliveryInstructionsTextArea.getText());
    }

    private List<Case> getLinkedCases(SalesOrder order) {
        final Query q = getSession().createQuery("SELECT c FROM Case c JOIN c.salesOrders so WHERE so.id = :id");
        q.setLong("id", order.getId());
        return q.list();
    }

    @Override
    protected Session getSession() {
        return salesOrderForm.getSession();
    }

    public PartySummary getPurchaser() {
        return purchaserPartySummaryField.getPartySummary();
    }
    public PartySummary getVendor() {
        return vendorPartySummaryField.getPartySummary();
    }

    public PartySummary getSalesAgent() {
        return salesAgentPartySummaryField.getPartySummary();
    }

    public Inventory getInventory() {
        return (Inventory)inventoryComboBox.getSelectedItem();
    }

    public Collection<Inventory> getInventories() {
        return inventoryComboBox.getAllItems();
    }

    public Date getDateCreated() {
        return getDateCreatedField().getDate();
    }

    protected String getBusinessAgentTitle() {
        return OrganizationUnitSettings.getInstance().isRestaurant() ?
                I18n.i18n("SalesOrderBasicsForm.WaiterLabel", "Waiter") :
                I18n.i18n("SalesOrderBasicsForm.SalesAgentLabel", "Sales Agent");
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
        return null;
    }

    @Override
    public MgTextArea getCommentTextArea() {
        return commentTextArea;
    }

    @Override
    public JPartySummaryField getMainPartnerField() {
        return getPurchaserPartySummaryField();
    }

    @Override
    public JDateTimeChooser getDateCreatedField() {
        return dateCreatedField;
    }

    @Override
    public JDateTimeChooser getRequestedDeliveryTimestampField() {
        return requestedDeliveryTimestampField;
    }

    @Override
    protected JPartySummaryField getOrganizationUnitPartySummaryField() {
        return vendorPartySummaryField;
    }

    @Override
    public Language getLanguage() {
        return (Language) languageComboBox.getSelectedItem();
    }

    public boolean isWriteOff() {
        return getSalesOrderType() == SalesOrderType.WRITE_OFF;
    }

    public void setOrderType(NewSalesOrderType salesOrderType) {
        typeComboBox.setSelectedItem(salesOrderType);
    }

    public void setTurnoverTypeEnabled(boolean enabled) {
        turnoverTypeComboBox.setEnabled(enabled);
    }

    private void createUIComponents() {
        linkedCaseField = new CaseHyperLink();
    }


/**
 * Method generated by IntelliJ IDEA GUI Designer
 * >>> IMPORTANT!! <<<
 * DO NOT edit this method OR call it in your code!
 *
 * @noinspection ALL
 */
private void $$$setupUI$$$() {
    createUIComponents();
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(17, 5, new Insets(0, 0, 0, 0), -1, -1));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("ID:");
    mgLabel1.setZz_i18n("SalesOrderBasicsForm.IdLabel");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    paymentReceiverPartySummaryField = new JPartySummaryField();
    mainPanel.add(paymentReceiverPartySummaryField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    purchaserLabel = new MgLabel();
    purchaserLabel.setText("Purchaser:");
    purchaserLabel.setZz_i18n("SalesOrderBasicsForm.PurchaserLabel");
    mainPanel.add(purchaserLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    purchaserPartySummaryField = new JPartySummaryField();
    mainPanel.add(purchaserPartySummaryField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Delivery Receiver:");
    mgLabel2.setZz_i18n("SalesOrderBasicsForm.DeliveryReceiverLabel");
    mainPanel.add(mgLabel2, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    deliveryReceiverPartySummaryField = new JPartySummaryField();
    mainPanel.add(deliveryReceiverPartySummaryField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    salesOrPurchaseAgentLabel = new MgLabel();
    salesOrPurchaseAgentLabel.setText("Sales Agent:");
    salesOrPurchaseAgentLabel.setWrapStyleWord(false);
    mainPanel.add(salesOrPurchaseAgentLabel, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("Payment Receiver:");
    mgLabel3.setZz_i18n("SalesOrderBasicsForm.PaymentReceiverLabel");
    mainPanel.add(mgLabel3, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    salesAgentPartySummaryField = new JPartySummaryField();
    mainPanel.add(salesAgentPartySummaryField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Order type:");
    mgLabel4.setZz_i18n("SalesOrderBasicsForm.OrderTypeLabel");
    mainPanel.add(mgLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(panel1, new GridConstraints(0, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    numberField = new JTextField();
    numberField.setColumns(10);
    numberField.setEditable(false);
    numberField.setEnabled(true);
    panel1.add(numberField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    typeComboBox = new MgComboBox();
    panel1.add(typeComboBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel5 = new MgLabel();
    mgLabel5.setText("Date created:");
    mgLabel5.setZz_i18n("SalesOrderBasicsForm.DateCreatedLabel");
    panel1.add(mgLabel5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    dateReceivedLabel = new MgLabel();
    dateReceivedLabel.setText("Date order received:");
    dateReceivedLabel.setZz_i18n("SalesOrderBasicsForm.DateOrderReceivedLabel");
    panel1.add(dateReceivedLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    dateReceivedDateChooser = new JDateTimeChooser();
    dateReceivedDateChooser.setExcessiveDateOffsetWarningEnabled(true);
    dateReceivedDateChooser.setMillisEnabled(false);
    panel1.add(dateReceivedDateChooser, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    dateCreatedField = new JDateTimeChooser();
    dateCreatedField.setExcessiveDateOffsetWarningEnabled(true);
    dateCreatedField.setMillisEnabled(false);
    panel1.add(dateCreatedField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel6 = new MgLabel();
    mgLabel6.setText("Order Initiator:");
    mgLabel6.setZz_i18n("SalesOrderBasicsForm.OrderInitiatorLabel");
    mainPanel.add(mgLabel6, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    orderInitiatorPartySummaryField = new JPartySummaryField();
    mainPanel.add(orderInitiatorPartySummaryField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    consignmentTransferDateLabel = new MgLabel();
    consignmentTransferDateLabel.setText("Consignment transfer date:");
    consignmentTransferDateLabel.setVisible(true);
    consignmentTransferDateLabel.setZz_i18n("SalesOrderBasicsForm.ConsignmentTransferDateLabel");
    mainPanel.add(consignmentTransferDateLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    consignmentTransferDateField = new JDateTimeChooser();
    consignmentTransferDateField.setExcessiveDateOffsetWarningEnabled(true);
    mainPanel.add(consignmentTransferDateField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel7 = new MgLabel();
    mgLabel7.setText("Turnover type:");
    mgLabel7.setZz_i18n("SalesOrderBasicsForm.TurnoverTypeLabel");
    mainPanel.add(mgLabel7, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    turnoverTypeComboBox = new MgComboBox();
    mainPanel.add(turnoverTypeComboBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel8 = new MgLabel();
    mgLabel8.setText("Language:");
    mgLabel8.setVisible(true);
    mgLabel8.setZz_i18n("SalesOrderBasicsForm.LanguageLabel");
    mainPanel.add(mgLabel8, new GridConstraints(9, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    languageComboBox = new MgComboBox();
    mainPanel.add(languageComboBox, new GridConstraints(9, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel9 = new MgLabel();
    mgLabel9.setText("Vendor:");
    mgLabel9.setZz_i18n("SalesOrderBasicsForm.VendorLabel");
    mainPanel.add(mgLabel9, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    vendorPartySummaryField = new JPartySummaryField();
    mainPanel.add(vendorPartySummaryField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel mgLabel10 = new MgLabel();
    mgLabel10.setText("Inventory:");
    mgLabel10.setZz_i18n("SalesOrderBasicsForm.InventoryLabel");
    mainPanel.add(mgLabel10, new GridConstraints(11, 3, 3, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    inventoryComboBox = new MgComboBox();
    mainPanel.add(inventoryComboBox, new GridConstraints(11, 4, 3, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel11 = new MgLabel();
    mgLabel11.setText("Delivery Instructions:");
    mgLabel11.setZz_i18n("SalesOrderBasicsForm.DeliveryInstructionsLabel");
    mainPanel.add(mgLabel11, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    deliveryInstructionsScrollPane = new JScrollPane();
    mainPanel.add(deliveryInstructionsScrollPane, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    deliveryInstructionsTextArea = new MgTextArea();
    deliveryInstructionsTextArea.setColumns(40);
    deliveryInstructionsTextArea.setLineWrap(true);
    deliveryInstructionsTextArea.setRows(2);
    deliveryInstructionsScrollPane.setViewportView(deliveryInstructionsTextArea);
    separator1 = new JSeparator();
    mainPanel.add(separator1, new GridConstraints(4, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
    separator2 = new JSeparator();
    mainPanel.add(separator2, new GridConstraints(10, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
    final JSeparator separator3 = new JSeparator();
    mainPanel.add(separator3, new GridConstraints(14, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 4), null, 0, false));
    additionalPanel = new JPanel();
    additionalPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(additionalPanel, new GridConstraints(5, 3, 4, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    customerPurchaseOrderReferenceTextField = new MgTextField();
    customerPurchaseOrderReferenceTextField.setVisible(true);
    additionalPanel.add(customerPurchaseOrderReferenceTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    final MgLabel mgLabel12 = new MgLabel();
    mgLabel12.setText("Customer's PO number:");
    mgLabel12.setZz_i18n("SalesOrderBasicsForm.CustomerPurchaseOrderReferenceLabel");
    additionalPanel.add(mgLabel12, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel13 = new MgLabel();
    mgLabel13.setText("Service point:");
    mgLabel13.setZz_i18n("SalesOrderBasicsForm.ServicePointsLabel");
    additionalPanel.add(mgLabel13, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    servicePointsTextField = new MgTextField();
    servicePointsTextField.setEditable(false);
    additionalPanel.add(servicePointsTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
    mainPanel.add(panel2, new GridConstraints(15, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel mgLabel14 = new MgLabel();
    mgLabel14.setFont(new Font(mgLabel14.getFont().getName(), mgLabel14.getFont().getStyle(), 9));
    mgLabel14.setText("(not shown on any documents)");
    mgLabel14.setVerticalAlignment(1);
    mgLabel14.setZz_i18n("SalesOrderBasicsForm.NotShownOnAnyDocumentsLabel");
    panel2.add(mgLabel14, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel15 = new MgLabel();
    mgLabel15.setText("Comment:");
    mgLabel15.setZz_i18n("SalesOrderBasicsForm.CommentLabel");
    panel2.add(mgLabel15, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    mainPanel.add(scrollPane1, new GridConstraints(15, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    commentTextArea = new MgTextArea();
    commentTextArea.setColumns(40);
    commentTextArea.setLineWrap(true);
    commentTextArea.setRows(2);
    commentTextArea.setWrapStyleWord(false);
    scrollPane1.setViewportView(commentTextArea);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
    mainPanel.add(panel3, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel mgLabel16 = new MgLabel();
    mgLabel16.setFont(new Font(mgLabel16.getFont().getName(), mgLabel16.getFont().getStyle(), 9));
    mgLabel16.setText("(shown on any documents)");
    mgLabel16.setVerticalAlignment(1);
    mgLabel16.setZz_i18n("SalesOrderBasicsForm.ShownOnAnyDocumentsLabel");
    panel3.add(mgLabel16, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel17 = new MgLabel();
    mgLabel17.setText("Description:");
    mgLabel17.setZz_i18n("SalesOrderBasicsForm.DescriptionLabel");
    panel3.add(mgLabel17, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JScrollPane scrollPane2 = new JScrollPane();
    mainPanel.add(scrollPane2, new GridConstraints(16, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    descriptionTextArea = new MgTextArea();
    descriptionTextArea.setColumns(40);
    descriptionTextArea.setLineWrap(true);
    descriptionTextArea.setRows(2);
    descriptionTextArea.setWrapStyleWord(false);
    scrollPane2.setViewportView(descriptionTextArea);
    statusLabel = new MgLabel();
    statusLabel.setText("Status:");
    statusLabel.setZz_i18n("SalesOrderBasicsForm.StatusLabel");
    mainPanel.add(statusLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    statusComboBox = new OrderStatusComboBox();
    mainPanel.add(statusComboBox, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel18 = new MgLabel();
    mgLabel18.setText("Number of guests:");
    mgLabel18.setZz_i18n("SalesOrderBasicsForm.NumberOfGuestsLabel");
    mainPanel.add(mgLabel18, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    numberOfGuestsField = new MgIntegerField();
    mainPanel.add(numberOfGuestsField, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    requestedDeliveryTimestampField = new JDateTimeChooser();
    requestedDeliveryTimestampField.setExcessiveDateOffsetWarningEnabled(true);
    mainPanel.add(requestedDeliveryTimestampField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel19 = new MgLabel();
    mgLabel19.setText("Requested delivery date:");
    mgLabel19.setZz_i18n("SalesOrderBasicsForm.RequestedDeliveryTimestampLabel");
    mainPanel.add(mgLabel19, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    updateFromPartiesButton = new MgButton();
    updateFromPartiesButton.setText("Update from parties");
    updateFromPartiesButton.setZz_i18n("SalesOrderBasicsForm.UpdateFromParties");
    mainPanel.add(updateFromPartiesButton, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel20 = new MgLabel();
    mgLabel20.setText("Sales code:");
    mgLabel20.setZz_i18n("SalesOrderBasicsForm.SalesCodeLabel");
    mainPanel.add(mgLabel20, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    salesCodeCheckbox = new SalesChannelComboBox();
    mainPanel.add(salesCodeCheckbox, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    linkedCaseLabel = new MgLabel();
    linkedCaseLabel.setText("Linked case:");
    linkedCaseLabel.setZz_i18n("SalesOrderBasicsForm.LinkedCaseLabel");
    mainPanel.add(linkedCaseLabel, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    mainPanel.add(linkedCaseField, new GridConstraints(3, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    mgLabel1.setLabelFor(numberField);
    purchaserLabel.setLabelFor(purchaserPartySummaryField);
    mgLabel2.setLabelFor(deliveryReceiverPartySummaryField);
    salesOrPurchaseAgentLabel.setLabelFor(salesAgentPartySummaryField);
    mgLabel3.setLabelFor(paymentReceiverPartySummaryField);
    mgLabel4.setLabelFor(typeComboBox);
    mgLabel5.setLabelFor(dateCreatedField);
    dateReceivedLabel.setLabelFor(dateReceivedDateChooser);
    mgLabel6.setLabelFor(orderInitiatorPartySummaryField);
    consignmentTransferDateLabel.setLabelFor(consignmentTransferDateField);
    mgLabel7.setLabelFor(turnoverTypeComboBox);
    mgLabel8.setLabelFor(languageComboBox);
    mgLabel9.setLabelFor(vendorPartySummaryField);
    mgLabel10.setLabelFor(inventoryComboBox);
    mgLabel11.setLabelFor(deliveryInstructionsTextArea);
    mgLabel12.setLabelFor(customerPurchaseOrderReferenceTextField);
    mgLabel13.setLabelFor(servicePointsTextField);
    mgLabel14.setLabelFor(commentTextArea);
    mgLabel15.setLabelFor(commentTextArea);
    mgLabel16.setLabelFor(descriptionTextArea);
    mgLabel17.setLabelFor(descriptionTextArea);
    statusLabel.setLabelFor(statusComboBox);
    mgLabel18.setLabelFor(numberOfGuestsField);
    mgLabel19.setLabelFor(requestedDeliveryTimestampField);
    mgLabel20.setLabelFor(salesCodeCheckbox);
}

/**
 * @noinspection ALL
 */
public JComponent $$$getRootComponent$$$() {
    return mainPanel;
}

}
