/*
 * Shows and edits the header of an order (parties, status, number, dates, comment and terms) in
 * Swing widgets that each subclass supplies through abstract getters. updateForm copies an order
 * into the widgets, or fills defaults when there is no order or when cloning. updateData writes
 * back only the values that differ, checks the status and the created date, and may re-fiscalise
 * the valid invoice through the owning OrderForm when the purchaser of a sale changes. isModified
 * compares the widgets with the order to detect unsaved edits. setOrderForm must run before
 * updateData re-fiscalises or getAmendReason is called, because orderForm is otherwise null.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Component;
import java.util.Collection;
import java.util.Date;

import javax.swing.JTextField;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractPartialEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.order.gui.selectors.JPartySummaryField;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public abstract class OrderBasicsForm<ORDER extends Order> extends AbstractPartialEditForm<ORDER> {

    /**
     * Owning form, set by setOrderForm; used for invoice fiscalisation and the amend reason.
     */
    private OrderForm orderForm;

    public OrderBasicsForm() {
        super("");
    }

    protected abstract MgComboBox getLanguageComboBox();

    @Override
    public void updateForm(ORDER data, boolean isClone) {
        // Void and restore buttons appear only for an existing, non-cloned order, and never for a
        // cancelled group order; for example, a cancelled group order hides them.
        getStatusComboBox().setVoidAndRestoreButtonsVisible(data != null
                && !isClone && (!data.isGroupOrder() || !data.isCancelled()));
        // New and cloned orders start from the initial status instead of copying the source
        // order's status.
        setOrderStatusInComboBox(data != null && !isClone ? data.getStatus() : OrderStatus.getInitialStatus());
        // With no order, only these four widgets are reset; vendor, purchaser, requested delivery
        // and the text areas keep what they showed before.
        if (data == null) {
            getDeliveryReceiverPartySummaryField().setPartySummary(null);
            getSalesAgentPartySummaryField().setPartySummary(null);
            getDateCreatedField().setDate(DateUtils.now());
            getNumberField().setText(null);
        } else {
            getDeliveryReceiverPartySummaryField().setPartySummary(data.getDeliveryReceiver());
            getSalesAgentPartySummaryField().setPartySummary(data.getSalesAgent());
            getVendorPartySummaryField().setPartySummary(data.getVendor());
            getPurchaserPartySummaryField().setPartySummary(getUpdatedPurchaserPartySummary(data, isClone));
            getRequestedDeliveryTimestampField().setDate(data.getRequestedDeliveryTimestamp());
            // A clone, or an order without an id, shows an empty number.
            getNumberField().setText(!isClone && data.getId() != null ? data.getNumber().getFullNumber() : null);
            // A clone takes the current time as its created date instead of the source order's
            // timestamp.
            getDateCreatedField().setDate(isClone ? DateUtils.now() : data.getCreatedTimestamp());
            // Subclasses may return null for either text area, so both are optional here and in
            // updateData and isModified.
            if(getTermsAndConditionsTextArea() != null) {
                getTermsAndConditionsTextArea().setText(data.getTermsAndConditions());
            }
            if (getCommentTextArea() != null) {
                getCommentTextArea().setText(data.getComment());
            }
        }
    }

    /**
     * Returns the stored purchaser unchanged unless cloning; for a clone it rebuilds the summary
     * from the party's current data and, if that differs from the snapshot, asks the user whether
     * to use the fresh one.
     */
    private PartySummary getUpdatedPurchaserPartySummary(ORDER data, boolean isClone) {
        PartySummary purchaser = data.getPurchaser();
        if (isClone && purchaser != null) {
            PartySummary upToDatePurchaserSummary = PartySummary.create(purchaser.getParty());
            // Both summaries turn an empty additional address line into null, so an empty string
            // compared with null is not seen as a change; this also changes the stored purchaser
            // object itself.
            nullifyEmptyAdditionalAddressLine(purchaser);
            nullifyEmptyAdditionalAddressLine(upToDatePurchaserSummary);
            if (!PartySummary.areEqual(purchaser, upToDatePurchaserSummary)) {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                        I18n.i18n("OrderBasicForm.ShouldUpdatePurchaserPartySummary",
                                "Purchaser has changed since origin order was created. Would you like to update purchasers data on this cloned order?"),
                        I18n.i18n("Note", "Note"), MgOptionPane.OptionType.YES_NO_OPTION);
                if (answer == MgOptionPaneAnswer.YES) {
                    return upToDatePurchaserSummary;
                }
            }
        }
        return purchaser;
    }

    /**
     * Changes the summary in place; a summary without a geographic address is left alone.
     */
    private void nullifyEmptyAdditionalAddressLine(PartySummary partySummary) {
        if (partySummary.getGeographicAddress() != null) {
            String additionalAddressLine = partySummary.getGeographicAddress().getAdditionalAddressLine();
            if(additionalAddressLine != null && additionalAddressLine.length() == 0) {
                partySummary.getGeographicAddress().setAdditionalAddressLine(null);
            }
        }
    }

    public void setOrderStatusInComboBox(OrderStatus status) {
        OrderStatusComboBox statusComboBox = getStatusComboBox();
        // The flag is raised around setStatus so listeners can tell a programmatic change from a
        // user choice; the finally block clears it even if setStatus throws.
        statusComboBox.putClientProperty("settingStatusProgramatically", Boolean.TRUE);
        try {
            statusComboBox.setStatus(status);
        } finally {
            statusComboBox.putClientProperty("settingStatusProgramatically", Boolean.FALSE);
        }
    }

    @Override
    public ORDER updateData(Session session, ORDER data) {
        // Each field is written only when it differs from the order, and the party summaries are
        // compared as objects.
        if (ObjectUtils.isDifferent(getVendorPartySummaryField().getPartySummary(), data.getVendor())) {
            data.setVendor(getVendorPartySummaryField().getPartySummary());
        }
        if (ObjectUtils.isDifferent(getPurchaserPartySummaryField().getPartySummary(),
                data.getPurchaser())) {
            data.setPurchaser(getPurchaserPartySummaryField().getPartySummary());
            // Changing the purchaser on a SALE while fiscalisation is on requires the valid
            // invoice to already carry a tax reference, or a UserException stops the save. If it
            // has one, the reference is cleared and the invoice is fiscalised again inside the
            // caller's transaction with a PURCHASER_CHANGE event. Orders with no valid invoice
            // skip this step.
            if (data.getSalesOrderType() == SalesOrderType.SALE &&
                    GlobalSettings.getInstance().isFiscalisationNeeded()) {
                Invoice validInvoice = data.getValidInvoice();
                if (validInvoice != null) {
                    if (StringUtils.isEmptyOrNull(validInvoice.getTaxReference())) {
                        throw new UserException("Račun ni davčno potrjen. Sprememba kupca ni mogoča.");
                    } else {
                        validInvoice.setTaxReference(null);
                        orderForm.fiscaliseInvoiceWithTransactionStarted(validInvoice,
                                FiscalisationEventType.PURCHASER_CHANGE);
                    }
                }
            }
        }
        // By this point the vendor and purchaser may already have been written to the order; any
        // status other than INITIALIZING or OPEN raises IllegalArgumentException.
        if (data.getStatus() != OrderStatus.INITIALIZING && data.getStatus() != OrderStatus.OPEN) {
            throw new IllegalArgumentException("Only INITIALIZING and OPEN Orders can be edited");
        }
        if (ObjectUtils.isDifferent(getDeliveryReceiverPartySummaryField().getPartySummary(),
                data.getDeliveryReceiver())) {
            data.setDeliveryReceiver(getDeliveryReceiverPartySummaryField().getPartySummary());
        }
        if (getCommentTextArea() != null &&
                ObjectUtils.isDifferent(data.getComment(), getCommentTextArea().getText())) {
            data.setComment(getCommentTextArea().getText());
        }
        if (getTermsAndConditionsTextArea() != null &&
                ObjectUtils.isDifferent(data.getTermsAndConditions(), getTermsAndConditionsTextArea().getText())) {
            data.setTermsAndConditions(getTermsAndConditionsTextArea().getText());
        }
        // The check runs before the timestamp is written, so a future date throws
        // FieldValidationException, tied to the field, and leaves the order's created timestamp
        // unchanged.
        checkIfDateInTheFuture(getDateCreatedField(),
                I18n.i18n("OrderBasicsForm.CreatedDateInTheFuture", "Created date should not be in the future!"));
        data.setCreatedTimestamp(getDateCreatedField().getDate());
        // Always overwritten, so clearing the field stores null.
        data.setRequestedDeliveryTimestamp(getRequestedDeliveryTimestampField().getDate());
        return data;
    }

    /**
     * Accepts only the two chooser types and throws IllegalArgumentException for any other
     * component. An empty date passes. A date even slightly after the current instant fails, while
     * the exact current instant passes.
     */
    protected void checkIfDateInTheFuture(Component dateComponent, String message) {
        Date date;
        if (dateComponent instanceof JDateChooser) {
            JDateChooser dateChooser = (JDateChooser)dateComponent;
             date = dateChooser.getDate();
        } else if (dateComponent instanceof JDateTimeChooser) {
            JDateTimeChooser dateTimeChooser = (JDateTimeChooser)dateComponent;
            date = dateTimeChooser.getDate();
        } else {
            throw new IllegalArgumentException("Date component should be either JDateChooser or JDateTimeChooser");
        }
        if (date != null) {
            Date now = new Date();
            if (now.before(date)) {
                throw new FieldValidationException(message, dateComponent);
            }
        }
    }

    @Override
    public boolean isModified(ORDER data) {
        // A change flag on any one of the four party fields is enough.
        boolean partySummariesModified = getVendorPartySummaryField().isModified() ||
                getPurchaserPartySummaryField().isModified() ||
                getDeliveryReceiverPartySummaryField().isModified() ||
                getSalesAgentPartySummaryField().isModified();
        // For a new order, only the party fields and entered terms text count; the comment and the
        // dates are ignored.
        if (data == null) {
            return partySummariesModified ||
                    getTermsAndConditionsTextArea() != null && getTermsAndConditionsTextArea().isEntered();
        } else {
            return partySummariesModified ||
                    getTermsAndConditionsTextArea() != null &&
                            ObjectUtils.isDifferent(data.getTermsAndConditions(), 
                                    getTermsAndConditionsTextArea().getText()) ||
                    getCommentTextArea() != null &&
                            ObjectUtils.isDifferent(data.getComment(), getCommentTextArea().getText()) ||
                    ObjectUtils.isDifferent(DateUtils.truncToMinute(data.getCreatedTimestamp()),
                            getDateCreatedField().getDate()) ||
                    ObjectUtils.isDifferent(data.getRequestedDeliveryTimestamp(), 
                            getRequestedDeliveryTimestampField().getDate());
        }
    }

    /**
     * A selected inventory wins. Otherwise the workstation default is loaded into this form's
     * session so that contains compares it against the candidates. If the default is not among
     * them, the first candidate is used, and an empty collection makes iterator().next() throw
     * NoSuchElementException.
     */
    protected Inventory getDefaultInventory(Inventory selectedInventory, Collection<Inventory> inventories) {
        if (selectedInventory != null) {
            return selectedInventory;
        }
        Inventory defaultInventory = HibernateUtils.loadInSession(getSession(),
                Workstation.currentWorkstation().getDefaultInventory());
         return inventories.contains(defaultInventory) ? defaultInventory : inventories.iterator().next();
    }

    protected abstract Session getSession();

    /**
     * Package-private so the owning OrderForm can attach itself.
     */
    void setOrderForm(OrderForm orderForm) {
        this.orderForm = orderForm;
    }

    /**
     * Delegates to the owning form, so it needs setOrderForm to have run first.
     */
    public String getAmendReason() {
        return orderForm.getAmendReason();
    }

    public abstract JDateTimeChooser getDateCreatedField();

    public abstract JPartySummaryField getDeliveryReceiverPartySummaryField();

    public abstract JPartySummaryField getOrderInitiatorPartySummaryField();

    public abstract JPartySummaryField getPaymentReceiverPartySummaryField();

    public abstract JPartySummaryField getPurchaserPartySummaryField();

    public abstract JPartySummaryField getVendorPartySummaryField();

    public abstract JPartySummaryField getSalesAgentPartySummaryField();

    public abstract JTextField getNumberField();

    public abstract OrderStatusComboBox getStatusComboBox();

    public abstract MgTextArea getTermsAndConditionsTextArea();

    public abstract MgTextArea getCommentTextArea();

    public abstract JPartySummaryField getMainPartnerField();

    public abstract JDateTimeChooser getRequestedDeliveryTimestampField();

    /**
     * Rebuilds the language list from the settings of the organization unit party's party. It
     * keeps the previous choice when that language is still offered, otherwise it falls back to
     * the default language. The box is hidden unless more than one language is offered, and
     * nothing changes when no organization unit party is chosen.
     */
    protected void updateLanguageComboBox() {
        MgComboBox languageComboBox = getLanguageComboBox();
        // The selection is read first because removeAllItems below clears it.
        Language selectedLanguage = (Language) languageComboBox.getSelectedItem();
        PartySummary vendor = getOrganizationUnitPartySummaryField().getPartySummary();
        if (vendor != null) {
            OrganizationUnitSettings orgUnitSettings = vendor.getParty().getOrganizationUnitSettings();
            languageComboBox.removeAllItems();
            languageComboBox.addItems(orgUnitSettings.getLanguages());
            languageComboBox.setVisible(languageComboBox.getItemCount() > 1);
            if (selectedLanguage == null || !orgUnitSettings.getLanguages().contains(selectedLanguage)) {
                selectedLanguage = orgUnitSettings.getDefaultLanguage();
            }
            languageComboBox.setSelectedItem(selectedLanguage);
        }
    }

    protected abstract JPartySummaryField getOrganizationUnitPartySummaryField();

    public abstract Language getLanguage();
}
