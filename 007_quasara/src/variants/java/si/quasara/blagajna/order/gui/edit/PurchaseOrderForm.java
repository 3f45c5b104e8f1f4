/*
 * Edits a purchase order in a Swing form built on the shared OrderForm base, which supplies the
 * `data` entity, the Hibernate `session` and the sub-form fields used throughout. Events from the
 * basics form drive the rest: a party change swaps the catalog on the order lines form, and a type
 * change rebuilds the buttons that enter receipt documents and received invoices. updateForm shows
 * either the order lines tab or a lazily built sub-orders tab, and it records each receipt
 * document's timestamp. updateData copies every sub-form back into the entity and saves it in one
 * transaction with an inventory recalculation. It then refreshes the entity and repairs receipt
 * events that do not cover every order line. A nested listener prints product labels for the order
 * lines, either as barcode labels or from A4 label templates.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.UnresolvableObjectException;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.LabelTemplateDAO;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.util.labels.LabelPrinter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.InvoiceNumberForVendorExistsException;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.ListCellRendererWithSpecialNullText;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Acts as the OrderLineInventorySelectionProvider for its own lines, answering inventory questions
 * from the basics form's selections.
 */
public class PurchaseOrderForm extends OrderForm<PurchaseOrder, PurchaseOrderSummary, PurchaseOrderBasicsForm, PurchaseOrderLinesForm>
    implements HasSetEnabled,
               OrderLineInventorySelectionProvider {

    private static final Logger LOG = Logger.getLogger(PurchaseOrderForm.class);

    /**
     * Stays null until the sub-orders tab is first shown, because only
     * SubOrdersFormComponentFactory creates it; updateForm checks for null before rebinding it.
     */
    private PurchaseSubOrdersForm subOrdersForm;

    /**
     * The same instance is both inserted as a lazy tab and passed to removeLazyTab, so it must
     * stay the one object for the life of the form.
     */
    private SubOrdersFormComponentFactory subOrdersFormFactory = new SubOrdersFormComponentFactory();

    /**
     * Snapshot of receipt document timestamps taken in updateForm, keyed by the document entity,
     * so lookups depend on ReceiptDocument's equals and hashCode; documentTimestampWasModified
     * compares it with the current timestamps.
     */
    private Map<ReceiptDocument, Date> documentTimestampsBeforeUpdate = new HashMap<ReceiptDocument, Date>();

    /**
     * When null, getTitlePrefix falls back to the translated default title.
     */
    private String titlePrefix;

    public PurchaseOrderForm() {
        super(I18n.i18n("PurchaseOrderForm.Title", "Purchase order"));
        setPaymentsFormFactory(new PaymentsFormFactory());
        // Payments is a lazy tab at index 1, so paymentsForm stays null until the user opens it;
        // isModified and updateData check for that.
        tabbedPane.insertLazyTab(I18n.i18n("PurchaseOrderForm.PaymentsTabTitle", "Payments"), null, getPaymentsFormFactory(), "", 1);
        // One listener tells the basics form events apart by action command string, so those
        // strings must match what PurchaseOrderBasicsForm fires.
        basicsForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("DeliveryReceiverChanged".equals(e.getActionCommand())) {
                    // The order lines form is created on demand by getOrderLinesForm, so before
                    // then there is nothing to update; updateOrderLinesTable applies the catalog
                    // once the form exists.
                    if (orderLinesForm != null) {
                        updateCatalogOnOrderLinesForm(Catalog.findCatalogFromPartySummary(basicsForm.getDeliveryReceiverPartySummaryField().getPartySummary()));
                    }
                } else if ("PurchaserChanged".equals(e.getActionCommand())) {
                    // The purchaser's catalog applies only while no delivery receiver is chosen,
                    // the same precedence that getCatalog uses.
                    if (basicsForm.getDeliveryReceiverPartySummaryField().getPartySummary() == null) {
                        if (orderLinesForm != null) {
                            updateCatalogOnOrderLinesForm(Catalog.findCatalogFromPartySummary(basicsForm.getPurchaserPartySummaryField().getPartySummary()));
                        }
                    }
                } else if ("TypeChanged".equals(e.getActionCommand())) {
                    PurchaseOrderType type = basicsForm.getPurchaseOrderType();
                    // A null type hides both buttons, leaving the panel empty.
                    initIssueButtonsPanel(type != null && type.canIssueReceiptDocument(), type != null && type.canIssueInvoice());
                }
            }
        });
        // Until the type event fires, both buttons are shown.
        initIssueButtonsPanel(true, true);
    }

    /**
     * Show/hide buttons depending on order type. If both are false the panel is left empty.
     */
    public void initIssueButtonsPanel(boolean showReceiptDocumentButton, boolean showReceivedInvoiceButton) {
        // Clearing first lets this be called again on every type change without stacking duplicate
        // buttons.
        issueButtonsPanel.removeAll();
        if (showReceiptDocumentButton || showReceivedInvoiceButton) {
            MgLabel enterLabel = new MgLabel(I18n.widgetI18n("PurchaseOrderForm.EnterLabel"));
            issueButtonsPanel.add(enterLabel);
            if (showReceiptDocumentButton) {
                issueButtonsPanel.add(createIssueDocumentButton(
                    DocumentType.RECEIPT_DOCUMENT,
                    I18n.widgetI18n("EnterReceiptDocumentButton", "Receipt document"), new PurchaseOrderForm.EnterReceiptDocumentValidator(),
                    null));
            }
            if (showReceivedInvoiceButton) {
                issueButtonsPanel.add(createIssueDocumentButton(
                    DocumentType.RECEIVED_INVOICE,
                    I18n.widgetI18n("EnterReceivedInvoiceButton", "Received invoice"), new PurchaseOrderForm.EnterReceivedInvoiceValidator(),
                    null));
            }
            // Trailing spacing after the last button, added only when at least one button is
            // present.
            issueButtonsPanel.add(Box.createHorizontalStrut(3));
        }
    }

    @Override
    protected DocumentEventForm createDocumentEventForm(DocumentType documentType) {
        // Only the two purchase document types have entry forms here; any other type throws
        // InternalError, an Error that a catch of Exception does not intercept.
        switch (documentType) {
            case RECEIPT_DOCUMENT:
                // Entry forms are built with true, while the tabs made in addReceiptDocumentTab
                // and addReceivedInvoiceTab pass false.
                return new ReceiptDocumentForm(this, true);
            case RECEIVED_INVOICE:
                return new ReceivedInvoiceForm(this, true);
            default:
                throw new InternalError("Unsupported documentType " + documentType);
        }
    }

    @Override
    protected OrderEventsForm createOrderEventsForm() {
        OrderEventsForm orderEventsForm = super.createOrderEventsForm();
        // The print-labels button is added to the events table only when at least one label mode
        // is switched on in global settings; PrintLabelsActionListener chooses between the modes.
        if (GlobalSettings.getInstance().isPrintBarcodeLabels() || GlobalSettings.getInstance().isPrintA4Labels()) {
            PurchaseButtonsPanel purchaseButtonsPanel = new PurchaseButtonsPanel();
            purchaseButtonsPanel.getPrintLabelsButton().addActionListener(new PrintLabelsActionListener());
            orderEventsForm.getSuperTable().addSpecialActionButton(purchaseButtonsPanel);
        }
        return orderEventsForm;
    }

    @Override
    protected PurchaseOrderLinesForm getOrderLinesForm() {
        // Built on first request and given the form's current enabled state, so a form opened
        // read-only yields read-only lines.
        if (orderLinesForm == null) {
            orderLinesForm = new PurchaseOrderLinesForm(this);
            orderLinesForm.setEnabled(isEnabled());
        }
        // The base field has a wider type, so it is cast back to the purchase-specific lines form.
        return (PurchaseOrderLinesForm) orderLinesForm;
    }

    @Override
    protected PurchaseOrderBasicsForm createBasicsForm() {
        return new PurchaseOrderBasicsForm(this);
    }

    @Override
    protected AttachmentsForm createAttachmentsForm() {
        return new AttachmentsForm(AttachmentTarget.PURCHASE_ORDER);
    }

    @Override
    protected CustomPropertiesForm createCustomPropertiesForm() {
        return new CustomPropertiesForm(CustomPropertyTargetType.PURCHASE_ORDER);
    }

    protected PurchaseOrder getPurchaseOrder() {
        return data;
    }

    @Override
    protected String getTitlePrefix() {
        // A null prefix yields the same translated title that the constructor passes to super.
        if (titlePrefix == null)
            return I18n.i18n("PurchaseOrderForm.Title", "Purchase order");
        else
            return titlePrefix;
    }

    public void setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
    }

    @Override
    protected void addDocumentTab(Document document) {
        // Received invoices on group orders get a "Group invoice" title; a document that is
        // neither a received invoice nor a receipt document gets no tab.
        if (document instanceof ReceivedInvoice) {
            ReceivedInvoice receivedInvoice = (ReceivedInvoice) document;
            if (receivedInvoice.getOrder().isGroupOrder())
                addGroupInvoiceTab(receivedInvoice);
            else
                addReceivedInvoiceTab(receivedInvoice);
        } else if (document instanceof ReceiptDocument) {
            ReceiptDocument receiptDocument = (ReceiptDocument) document;
            addReceiptDocumentTab(receiptDocument);
        }
    }

    /**
     * Does nothing, so order events do not get tabs of their own in this form.
     */
    @Override
    protected void addDocumentTab(OrderEvent orderEvent) {
    }

    @Override
    protected String createDocumentDialogTitle(String documentName) {
        return I18n.i18n("EnterDocumentDialog.Title", "Enter {0}", documentName);
    }

    private void addReceiptDocumentTab(ReceiptDocument document) {
        ReceiptDocumentForm form = new ReceiptDocumentForm(this, false);
        addDocumentTab(
            DocumentType.RECEIPT_DOCUMENT.toLocalizedString() + " " + document.getNumber().toString(),
            form, document, DocumentType.RECEIPT_DOCUMENT);

        // The price-differences tab is added only in development mode or when the default party
        // reports isMNZ, and only if the receipt has lines with incorrect prices; the document is
        // passed wrapped in a DummyEvent.
        if (Application.isDevelopmentMode() || Party.defaultParty().isMNZ()) {
            if (!document.getOrderLinesWithIncorrectPrices().isEmpty()) {
                ReceiptPriceDifferencesDocumentForm differencesForm = new ReceiptPriceDifferencesDocumentForm(this);
                addDocumentTab("Reklamacijski zapisnik",
                               differencesForm, new DummyEvent(document));
            }
        }
    }

    private void addReceivedInvoiceTab(ReceivedInvoice invoice) {
        ReceivedInvoiceForm form = new ReceivedInvoiceForm(this, false);
        addDocumentTab(
            DocumentType.RECEIVED_INVOICE.toLocalizedString() + " " + invoice.getNumber().toString(),
            form, invoice, DocumentType.RECEIVED_INVOICE);
    }

    private void addGroupInvoiceTab(ReceivedInvoice invoice) {
        ReceivedInvoiceForm form = new ReceivedInvoiceForm(this, false);
        addDocumentTab(
            I18n.i18n("GroupInvoice.DocumentTitle", "Group invoice") + " " + invoice.getNumber().toString(),
            form, invoice, DocumentType.RECEIVED_INVOICE);
    }

    /**
     * Purchase orders show no discounts form, so nothing is updated here.
     */
    @Override
    protected void updateDiscountsForm(PurchaseOrder data, boolean clone) {
    }

    @Override
    protected void updateOrderLinesTable(PurchaseOrder data) {
        // Before the lines form exists there is no table to fill; getOrderLinesForm creates the
        // form later.
        if (orderLinesForm == null) {
            return;
        }
        // The catalog is reapplied on every refresh so the table prices match the current parties.
        updateCatalogOnOrderLinesForm(getCatalog());
        // The first ReceiptEvent found supplies the timestamp passed to the table, or null when
        // the order is missing or has not been received.
        ReceiptEvent event =
            data == null ? null :
                (ReceiptEvent) CollectionUtils.findElement(data.getEvents(), ReceiptEvent.class);
        // Working copies take precedence over the entity's own lines, so unsaved edits survive a
        // table refresh.
        getOrderLinesForm().updateTable(getOrderLineCopies() == null ?
            data.getOrderLines() : getOrderLineCopies(), event == null ? null : event.getTimestamp());
    }

    /**
     * Picks the catalog of the delivery receiver if set, else of the purchaser, else the current
     * workstation's catalog; with no receiver and a purchaser P, the result is P's catalog.
     */
    private Catalog getCatalog() {
        PartySummary deliveryReceiver = basicsForm.getDeliveryReceiverPartySummaryField().getPartySummary();
        if (deliveryReceiver != null) {
            return Catalog.findCatalogFromPartySummary(deliveryReceiver);
        } else {
            PartySummary purchaser = basicsForm.getPurchaserPartySummaryField().getPartySummary();
            if (purchaser != null) {
                return Catalog.findCatalogFromPartySummary(purchaser);
            } else {
                return Workstation.currentWorkstation().getCatalog();
            }
        }
    }

    @Override
    public void updateForm(boolean isClone) {
        // The base update runs first so basicsForm holds the new order's type before it is read
        // below.
        super.updateForm(isClone);

        // depending on order type, show regular order lines or sub orders
        tabbedPane.remove(getOrderLinesTab());
        tabbedPane.removeLazyTab(subOrdersFormFactory);
        PurchaseOrderType orderType = basicsForm.getPurchaseOrderType();
        if (orderType == PurchaseOrderType.GROUP) {
            tabbedPane.insertLazyTab(I18n.i18n("PurchaseOrderForm.SubOrdersTabTitle", "Sub-orders"), null, subOrdersFormFactory, "", 0);
        } else {
            tabbedPane.insertTab(I18n.i18n("OrderForm.OrderLinesTabTitle"),
                                 null, getOrderLinesTab(), null, 0);
        }

        // The factory sets the order only when it first builds the sub-orders form, so an existing
        // form must be rebound to the newly loaded data here.
        if (subOrdersForm != null) {
            subOrdersForm.setOrder(data);
        }

        tabbedPane.setSelectedIndex(0);

        // Timestamps are captured after the form is loaded, so a later comparison reveals which
        // receipt documents the user re-dated.
        if (data != null) {
            saveDocumentTimestampsBeforeUpdate(data.getReceiptDocuments());
        }
    }

    @Override
    public PurchaseOrder updateData(boolean ask) {
        super.updateData(ask);

        // Read before basicsForm overwrites the entity, so the lines form can reprice catalog
        // products when the creation date changes from this value to the new one.
        Date oldDateCreated = data == null ? null : data.getCreatedTimestamp();

        // Every sub-form's changes, the save and the inventory recalculation share one
        // transaction, so a failure in any step rolls back all of them.
        Transaction tx = session.beginTransaction();
        try {
            // Stops active cell edits first so the last typed value is in the table model before
            // the lines are read.
            stopOrderLineFormEditing();

            try {
                // Reassigned because the basics form returns the entity to carry on with, which
                // may differ from the one passed in.
                data = basicsForm.updateData(session, data);
            } catch (UserException ex) {
                throw ex;
            }

            if (orderLinesForm != null) {
                ((PurchaseOrderLinesForm) orderLinesForm).updateData(data, getOrderLineCopies());
                orderLinesForm.updateCatalogProductPrices(oldDateCreated, basicsForm.getDateCreated());
            }
            if (customPropertiesForm != null)
                CollectionUtils.updateCollection(customPropertiesForm.getUpdatedData(), data.getCustomProperties());
            if (paymentsForm != null) {
                paymentsForm.updateData(data);
            }
            attachmentsForm.updateData((HasAttachments) data);
            // Consignment ownership is set on the copies before they replace the originals, so the
            // saved lines carry the new owner.
            if (getOrderLineCopies() != null) {
                updateProductTypeOwnerIfNecessary();
                getOrderLineCopies().replaceOriginalsWithCopies(data.getOrderLines());
            }
            // Document tabs are written back first, then receipt and invoice events are rebuilt
            // from the updated lines and documents, and only then is the order saved.
            documentTabsHelper.updateDataFromDocumentTabs();
            updateReceiptEvents();
            updateReceiveInvoiceEvents();
            data.save(session);

            // Runs inside the same transaction so the inventory stays consistent with the saved
            // order or is rolled back with it.
            InventoryUtils.recalculateInventory(session);

            tx.commit();
        } catch (HibernateException e) {
            LOG.error("Could not recalculate inventory", e);
            tx.rollback();
            throw e;
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }
        // Reloads the committed state from the database before the receipt-event check, which
        // works on what was actually stored.
        session.refresh(data);
        validateAndFixReceiptEvent(session, data);

        return data;
    }

    /**
     * Gathers the lines covered by all receipt events and attaches each order line missing from
     * them to the first event the set iterator returns. For example, events covering A and B on an
     * order with A, B and C get C added. The repair uses its own transaction; a failure is logged
     * and rolled back but not rethrown, so updateData still returns.
     */
    private void validateAndFixReceiptEvent(Session session, PurchaseOrder data) {
        Set<ReceiptEvent> receiptEvents = data.getReceiptEvents();
        // An order with no receipt events has nothing to match, so no repair is attempted.
        if (receiptEvents.isEmpty())
            return;

        Set<OrderLine> linesOnEvents = new HashSet<OrderLine>();
        for (ReceiptEvent receiptEvent : receiptEvents) {
            linesOnEvents.addAll(receiptEvent.getOrderLines());
        }

        if (!linesOnEvents.containsAll(data.getOrderLines())) {
            LOG.error("Lines on receipt events does not match with lines on order (purchase order number: " + data.getNumber() + ")");
            Transaction tx = session.beginTransaction();
            try {
                for (OrderLine orderLine : data.getOrderLines()) {
                    if (!linesOnEvents.contains(orderLine)) {
                        // Every uncovered line goes to the same event, whichever comes first in
                        // the set's iteration order.
                        ReceiptEvent firstEvent = receiptEvents.iterator().next();
                        LOG.error("Fixing event id " + firstEvent.getId() + " for order line id " + orderLine.getId());
                        firstEvent.addOrderLines(Collections.singleton(orderLine));
                        firstEvent.save(session);
                    }
                }
                tx.commit();
            } catch (Exception e) {
                LOG.error("Could not fix order lines mismatch.", e);
                tx.rollback();
            }
        }
    }

    /**
     * Null-tolerant minimum: when one date is null the other is returned, and two nulls give null.
     */
    private Date min(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        } else if (date2 == null) {
            return date1;
        } else {
            return DateUtils.min(date1, date2);
        }
    }

    private void saveDocumentTimestampsBeforeUpdate(Set<ReceiptDocument> receiptDocuments) {
        for (ReceiptDocument receiptDocument : receiptDocuments) {
            saveDocumentTimestampBeforeUpdate(receiptDocument);
        }
    }

    private void saveDocumentTimestampBeforeUpdate(ReceiptDocument receiptDocument) {
        documentTimestampsBeforeUpdate.put(receiptDocument, receiptDocument.getDocumentTimestamp());
    }

    /**
     * True when a receipt document exists and the order lines were modified, or when any receipt
     * document's timestamp differs from the snapshot taken in updateForm.
     */
    private boolean inventoryCalculationNeeded() {
        return (receiptDocumentExists() && orderLinesWereModified()) || anyReceiptDocumentTimestampWasModified();
    }

    private boolean receiptDocumentExists() {
        return !data.getReceiptDocuments().isEmpty();
    }

    private boolean anyReceiptDocumentTimestampWasModified() {
        for (ReceiptDocument receiptDocument : data.getReceiptDocuments()) {
            if (documentTimestampWasModified(receiptDocument)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A document added after updateForm has no snapshot entry, so its before value is null and it
     * is compared against its current timestamp.
     */
    private boolean documentTimestampWasModified(ReceiptDocument receiptDocument) {
        return (ObjectUtils.isDifferent(
            documentTimestampBeforeUpdate(receiptDocument),
            documentTimestampAfterUpdate(receiptDocument)));
    }

    private Date documentTimestampBeforeUpdate(ReceiptDocument receiptDocument) {
        return documentTimestampsBeforeUpdate.get(receiptDocument);
    }

    private Date documentTimestampAfterUpdate(ReceiptDocument receiptDocument) {
        return receiptDocument.getDocumentTimestamp();
    }

    /**
     * For both consignment types the vendor's party becomes the owner of every copied line's
     * product type; for all other types the owner is cleared to null. Requires order line copies
     * to be present, as updateData checks.
     */
    private void updateProductTypeOwnerIfNecessary() {
        Party owner;
        if ((data.getPurchaseOrderType() == PurchaseOrderType.CONSIGNMENT_PURCHASE)
            || (data.getPurchaseOrderType() == PurchaseOrderType.CONSIGNMENT_INVOICE)) {
            owner = data.getVendor().getParty();
        } else {
            owner = null;
        }
        for (OrderLine line : getOrderLineCopies()) {
            line.getProductType().setOwner(owner);
        }
    }

    private void updateReceiptEvents() {
        ((PurchaseOrder) data).rereceive(true);
    }

    private void updateReceiveInvoiceEvents() {
        ((PurchaseOrder) data).updateInvoice();
    }

    /**
     * Only the basics form is compared against the entity in this override.
     */
    @Override
    public boolean areFormsModified(PurchaseOrder data) {
        return basicsForm.isModified(data);
    }

    /**
     * Payments count as a change only once the payments tab has been opened and has built its
     * form.
     */
    @Override
    public boolean isModified() {
        return super.isModified() ||
            paymentsForm != null && paymentsForm.isModified(data);
    }

    /**
     * Lets callers test for edits while ignoring payments, using the base class check alone.
     */
    public boolean isModifiedWithoutPayments() {
        return super.isModified();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        // The enabled state is read from the basics form frame rather than stored on this form.
        return basicsFormFrame.isEnabled();
    }

    @Override
    public void voidOrder() {
        // Any answer other than YES aborts the action through AbortActionException.
        if (MgOptionPane.showConfirmDialog(this,
            I18n.i18n("PurchaseOrderForm.CancelOrderConfirmationMessage", "Are you sure you would like to cancel this order?"),
            null,
            MgOptionPane.OptionType.YES_NO_OPTION) != MgOptionPaneAnswer.YES) {
            throw new AbortActionException();
        }
        try {
            // Saves pending edits without prompting; a duplicate vendor invoice number is ignored
            // so the cancellation can still go ahead.
            updateOrderIfModified(false);
        } catch (InvoiceNumberForVendorExistsException e) {
            // ok - ignore
        }
        // A closed order is reopened first, then cancelled in the transaction below.
        if (((PurchaseOrder) data).getStatus() == OrderStatus.CLOSED) {
            ((PurchaseOrder) data).reopen("");
        }
        // Cancel, save and inventory recalculation commit together; if any step throws, finally
        // rolls back and the exception propagates before the form refresh.
        Transaction tx = session.beginTransaction();
        try {
            ((PurchaseOrder) data).cancel("");
            data.save(session);
            InventoryUtils.recalculateInventory(session);
            tx.commit();
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }
        updateFormAndRefreshTable();
    }

    @Override
    protected boolean isDocumentActionButtonsPanelEnabled() {
        return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PURCHASE_ORDERS);
    }

    protected PartySummary getVendor() {
        return basicsForm.getVendorPartySummaryField().getPartySummary();
    }

    /**
     * This form supplies no received date and always returns null.
     */
    protected Date getDateReceived() {
        return null;
    }

    protected Inventory getInventory() {
        return basicsForm.getInventory();
    }

    public List<OrderLine> getOrderLines() {
        return getOrderLinesForm().getOrderLines();
    }

    protected PurchaseOrder getOrder() {
        return data;
    }

    /**
     * Expects working copies to exist; the original line is used to look up its copy.
     */
    protected OrderLine getOrderLineCopy(OrderLine originalLine) {
        return getOrderLineCopies().getCopy(originalLine);
    }

    @Override
    protected boolean handleHibernateException(HibernateException ex) {
        // A missing CatalogProductPrice gets a specific message and counts as handled; every other
        // Hibernate exception goes to the base handling.
        if (ex instanceof UnresolvableObjectException) {
            UnresolvableObjectException unresolvableObjectException = (UnresolvableObjectException) ex;
            if (unresolvableObjectException.getEntityName().endsWith("CatalogProductPrice")) {
                UserExceptionDialog.showError(this, I18n.i18n("PurchaseOrderForm.UnresolvableObjectExceptionMessage", "Somebody has deleted a catalog product used for entering sales prices."));
                return true;
            }
        }
        return super.handleHibernateException(ex);
    }

    public PartySummary getDeliveryReceiver() {
        return basicsForm.getDeliveryReceiverPartySummaryField().getPartySummary();
    }

    @Override
    protected PurchaseOrderSummary createDataSummary() {
        return new PurchaseOrderSummary(data);
    }

    @Override
    public Collection<Inventory> getInventories(OrderLine orderLine) {
        // The same inventory list from the basics form is returned for every order line.
        return ((PurchaseOrderBasicsForm) basicsForm).getInventories();
    }

    @Override
    public Inventory getDefaultInventory() {
        return basicsForm.getInventory();
    }

    /**
     * Runs before the receipt document entry opens; the entity's check throws ValidationException
     * when the order is already fully received, and a form with no order skips the check.
     */
    private class EnterReceiptDocumentValidator implements Validator {

        @Override
        public void validate(Object source) throws ValidationException {
            if (PurchaseOrderForm.this.data != null) {
                ((PurchaseOrder) data).checkIfAlreadyReceivedFully();
            }
        }
    }

    /**
     * Runs before the received invoice entry opens; assertNotInvoiced is called only when an order
     * is loaded.
     */
    private class EnterReceivedInvoiceValidator implements Validator {

        @Override
        public void validate(Object source) throws ValidationException {
            if (PurchaseOrderForm.this.data != null) {
                ((PurchaseOrder) data).assertNotInvoiced();
            }
        }

    }

    /**
     * Builds the sub-orders form once and returns the same instance on every later tab activation;
     * updateForm keeps its order current.
     */
    private class SubOrdersFormComponentFactory implements ComponentFactory {

        @Override
        public Component createComponent() {
            if (subOrdersForm == null) {
                subOrdersForm = new PurchaseSubOrdersForm();
                subOrdersForm.setOrder((PurchaseOrder) data);
            }
            return subOrdersForm;
        }

    }

    private class PaymentsFormFactory implements ComponentFactory {

        /**
         * Creates a new PaymentsForm on every call and stores it in the shared field, so
         * isModified and updateData always use the latest one.
         */
        @Override
        public Component createComponent() {
            paymentsForm = new PaymentsForm(PurchaseOrderForm.this);
            paymentsForm.updateForm((Order) data);
            return paymentsForm;
        }

    }

    public void showReceivedInvoice(ReceivedInvoice invoice) {
        documentTabsHelper.selectTabForDocument(invoice);
    }

    public void showReceiptDocument(ReceiptDocument receiptDocument) {
        documentTabsHelper.selectTabForDocument(receiptDocument);
    }

    public SupplierPriceList getSelectedSupplierPriceList() {
        return basicsForm.getSelectedSupplierPriceList();
    }

    /**
     * Throws a UserException if the order has no order lines.
     */
    public void assertOrderLinesNotEmpty() {
        // The check covers the lines held by the lines form, including unsaved rows, not only the
        // saved entity.
        if (getOrderLines().isEmpty()) {
            throw new UserException(I18n.i18n("PurchaseOrderForm.NoOrderLines", "The order is empty. Please add at least one item to order."));
        }
    }

    /**
     * Delegates to the lines form, creating that form first if it does not exist yet.
     */
    public OrderLine addOrderLine(ProductType productType, String productName, String eanCode,
                                  BigDecimal quantityAmount, Money netPrice, TaxType taxType, Discount discount) {
        return getOrderLinesForm().addOrderLine(
            productType, productName, eanCode, quantityAmount, netPrice,
            taxType, discount);
    }

    public void setSupplier(String supplierName, String supplierVatId, GeographicAddress geographicAddress) {
        basicsForm.setSupplier(supplierName, supplierVatId, geographicAddress);
    }

    public Party getDeliveryReceiverParty() {
        // Returns null when no delivery receiver is selected instead of dereferencing the summary.
        return getDeliveryReceiver() == null ? null : getDeliveryReceiver().getParty();
    }

    public Party getPurchaserParty() {
        return getBasicsForm().getPurchaserParty();
    }

    /**
     * The exception names the vendor field so the user can be pointed at it.
     */
    public void assertVendorNotNull() {
        if (getVendor() == null) {
            throw new FieldValidationException(I18n.i18n("PurchaseOrderForm.AssertVendorNotNull", "Please select vendor."), basicsForm.getVendorPartySummaryField());
        }
    }

    /**
     * With barcode labels on and A4 off, it prints straight away. With A4 labels on, it opens a
     * modal dialog to choose a template, where a null entry stands for the label printer when
     * barcode labels are also enabled.
     */
    private class PrintLabelsActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            if (GlobalSettings.getInstance().isPrintBarcodeLabels() && !GlobalSettings.getInstance().isPrintA4Labels()) {
                prepareLabelPrinting();
            } else if (GlobalSettings.getInstance().isPrintA4Labels()) {

                JPanel panel = new JPanel(new BorderLayout(10, 10));
                final MgDialog dialog = new MgDialog(PurchaseOrderForm.this, I18n.i18n("OrderEventsForm.LabelPrintingSelectionForm.Title",
                    "Label printing selection"), true, panel);

                MgLabel label = new MgLabel(I18n.widgetI18n("OrderEventsForm.LabelPrintingSelectionForm.Message",
                    "Please select a template"));
                panel.add(label, BorderLayout.NORTH);
                final MgComboBox comboBox = new MgComboBox();
                MgLabel label2 = new MgLabel(I18n.widgetI18n("OrderEventsForm.LabelPrintingSelectionForm.EmptyLabels",
                    "Number of labels to skip"));
                final MgIntegerField skipField = new MgIntegerField(0, 4);
                comboBox.setRenderer(new ListCellRendererWithSpecialNullText((I18n.i18n("OrderEventsForm.LabelPrinter", "Label printer"))) {
                    @Override
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        return super.getListCellRendererComponent(list, value == null ? null : ((NamedEntity) value).getName(),
                            index, isSelected, cellHasFocus);
                    }
                });
                comboBox.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // The skip count only applies to templates, so it is disabled when the
                        // null label-printer entry is selected.
                        skipField.setEnabled(e.getItem() != null);
                    }
                });
                if (GlobalSettings.getInstance().isPrintBarcodeLabels()) {
                    // The null entry is added first, so it is the default selection after
                    // setSelectedIndex(0).
                    comboBox.addItem(null);
                }
                comboBox.addItems(LabelTemplateDAO.getInstance(session).findAll());
                // An empty combo box means A4 printing with no templates and no barcode fallback,
                // so printing is refused before the dialog is shown.
                if (comboBox.getItemCount() == 0) {
                    throw new UserException(I18n.i18n("OrderEventsForm.NoLabelTemplatesAvailable", "There are no label templates available!"));
                }
                comboBox.setSelectedIndex(0);
                JPanel innerPanel = new JPanel();
                innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
                JPanel skipPanel = new JPanel();
                skipPanel.setLayout(new BoxLayout(skipPanel, BoxLayout.X_AXIS));
                skipPanel.add(label2);
                skipPanel.add(skipField);
                innerPanel.add(comboBox);
                innerPanel.add(skipPanel);
                panel.add(innerPanel, BorderLayout.CENTER);

                JOkCancel okCancel = new JOkCancel();
                panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
                okCancel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("OK".equals(e.getActionCommand())) {
                            if (comboBox.getSelectedItem() == null) {
                                prepareLabelPrinting();
                            } else {
                                int emptyTemplates = skipField.getValue();
                                LabelTemplate template = (LabelTemplate) comboBox.getSelectedItem();
                                // The skip count must be under one page; for a template of 10 rows
                                // with 3 labels per row, values 0 to 29 pass and 30 is rejected.
                                if (emptyTemplates < 0 || emptyTemplates >= (template.getRowsPerPage() * template.getLabelsPerRow())) {
                                    throw new BusinessException(I18n.i18n("OrderEventsForm.LabelPrintingSelectionForm", "Number of labels to skip is either negative or greater than one whole page."));
                                }
                                List<CatalogProduct> catalogProducts = new ArrayList<CatalogProduct>();
                                // Each null is a blank position, so printing starts after the
                                // skipped labels on a partly used sheet.
                                for (int i = 0; i < emptyTemplates; i++) {
                                    catalogProducts.add(null);
                                }

                                for (OrderLine line : getOrderLines()) {
                                    int amount;
                                    try {
                                        // intValueExact throws for fractional or out-of-range
                                        // amounts, so a line with quantity 2.5 is skipped while a
                                        // quantity of 3 yields three labels; a negative amount
                                        // adds nothing.
                                        amount = line.getQuantity().getAmount().intValueExact();
                                    } catch (ArithmeticException ex) {
                                        continue;
                                    }
                                    // One entry is added per unit, each using the product type's
                                    // single catalog product.
                                    CatalogProduct catalogProduct = line.getProductType().getSingleCatalogProduct();

                                    for (int i = 0; i < amount; i++) {
                                        catalogProducts.add(catalogProduct);
                                    }
                                }
                                LabelPrinter.printLabelsFromTemplate(catalogProducts, template, session);
                            }
                        }
                        // The dialog closes after OK and after Cancel, but not when an exception
                        // is thrown above.
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                });
                dialog.pack();
                dialog.setVisible(true);
            }
        }

        /**
         * Builds one label per order line, carrying its whole-number quantity, and requires each
         * product type to have exactly one non-deleted catalog product. It also narrows the
         * offered price lists to those every labelled product has a price in: first line prices in
         * lists L1 and L2, second line only in L1, so only L1 is offered.
         */
        private void prepareLabelPrinting() {
            List<PriceList> priceLists = null;
            List<LabelPrinter.Label> labels = new ArrayList<LabelPrinter.Label>();
            for (OrderLine line : getOrderLines()) {
                int amount;
                try {
                    amount = line.getQuantity().getAmount().intValueExact();
                } catch (ArithmeticException ex) {
                    continue;
                }

                List<CatalogProduct> catalogProducts = line.getProductType().getNotDeletedCatalogProducts();
                if (catalogProducts.isEmpty()) {
                    throw new BusinessException(I18n.i18n("OrderEventsForm.ProductTypeNotInCatalog", "Product '{0}' is not in catalog", line.getProductType().getName()));
                }

                if (catalogProducts.size() > 1) {
                    throw new BusinessException(I18n.i18n("OrderEventsForm.ProductTypeMultipleTimesInCatalog", "Product '{0}' is in catalog more than once", line.getProductType().getName()));
                }

                CatalogProduct catalogProduct = catalogProducts.isEmpty() ? null : catalogProducts.get(0);
                labels.add(new LabelPrinter.Label(catalogProduct.getName(), line.getProductType().getBarcode(),
                    amount, catalogProduct));

                // The first label seeds the candidate list; each later product removes the lists
                // in which it has no price.
                if (priceLists == null) {
                    priceLists = new ArrayList<PriceList>();
                    for (CatalogProductPrice price : catalogProduct.getPrices()) {
                        priceLists.add(price.getPriceList());
                    }
                } else {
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
            }
            // When every line was skipped, or there are no lines, priceLists is still null and
            // nothing is printed.
            if (priceLists != null) {
                LabelPrinter.displayOptionsAndPrint(labels, priceLists, session, PurchaseOrderForm.this);
            }
        }
    }

    /**
     * Wraps a receipt document as an event so addReceiptDocumentTab can open the price-differences
     * tab through the event-based addDocumentTab; its type name is a fixed string.
     */
    public static class DummyEvent extends ReceiptEvent {

        public DummyEvent(ReceiptDocument receiptDocument) {
            setReceiptDocument(receiptDocument);
        }

        @Override
        public String getHumanReadableOrderEventType() {
            return "Reklamacijski zapisnik";
        }
    }
}
