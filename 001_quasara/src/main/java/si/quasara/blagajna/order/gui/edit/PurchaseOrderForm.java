/*
 * Swing editor for one purchase order, built on the tabbed OrderForm with basics, order-line,
 * payments, attachment and document tabs. Action events from the basics form pick the catalog used
 * by the lines table and decide which document-entry buttons appear. The order type decides
 * whether an order-lines tab or a lazily built sub-orders tab sits at index 0. updateData gathers
 * every subform's input into the shared session in one transaction, rebuilds receipt and invoice
 * events, saves, recalculates inventory and commits. It then refreshes the order and, in a second
 * transaction, attaches any order lines that no receipt event holds.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.UnresolvableObjectException;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.InvoiceNumberForVendorExistsException;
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
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Inventory choices for order lines all come from the basics form, whichever line asks.
 */
public class PurchaseOrderForm
      extends OrderForm<PurchaseOrder, PurchaseOrderSummary, PurchaseOrderBasicsForm, PurchaseOrderLinesForm>
      implements HasSetEnabled, OrderLineInventorySelectionProvider {

   private static final Logger LOG = Logger.getLogger(PurchaseOrderForm.class);

   private PurchaseSubOrdersForm subOrdersForm;
   /**
    * Created once so the same instance can be passed to removeLazyTab in updateForm to find and
    * drop the sub-orders tab.
    */
   private SubOrdersFormComponentFactory subOrdersFormFactory = new SubOrdersFormComponentFactory();
   /**
    * Snapshot of receipt document timestamps as loaded by updateForm; a document with no entry
    * reads as null in documentTimestampBeforeUpdate.
    */
   private Map<ReceiptDocument, Date> documentTimestampsBeforeUpdate = new HashMap<ReceiptDocument, Date>();
   /**
    * Null means getTitlePrefix falls back to the localized default title.
    */
   private String titlePrefix;

   public PurchaseOrderForm() {
      super(I18n.i18n("PurchaseOrderForm.Title", "Purchase order"));
      setPaymentsFormFactory(new PaymentsFormFactory());
      // The payments tab sits at index 1 and is built only when first opened through
      // PaymentsFormFactory, so paymentsForm can stay null for the form's whole life.
      tabbedPane.insertLazyTab(I18n.i18n("PurchaseOrderForm.PaymentsTabTitle", "Payments"),
            null, getPaymentsFormFactory(), "", 1);

      basicsForm.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // The catalog is only pushed when the lines form already exists; otherwise
            // updateOrderLinesTable sets it later through getCatalog.
            if ("DeliveryReceiverChanged".equals(e.getActionCommand())) {
               if (orderLinesForm != null) {
                  updateCatalogOnOrderLinesForm(
                        Catalog.findCatalogFromPartySummary(basicsForm
                              .getDeliveryReceiverPartySummaryField()
                              .getPartySummary()));
               }

            } else if ("PurchaserChanged".equals(e.getActionCommand())) {
               // The purchaser decides the catalog only while no delivery receiver is chosen, the
               // same priority getCatalog uses.
               if (basicsForm.getDeliveryReceiverPartySummaryField()
                     .getPartySummary() == null && orderLinesForm != null) {
                  updateCatalogOnOrderLinesForm(Catalog
                        .findCatalogFromPartySummary(basicsForm
                              .getPurchaserPartySummaryField().getPartySummary()));
               }
            } else if ("TypeChanged".equals(e.getActionCommand())) {
               PurchaseOrderType type = basicsForm.getPurchaseOrderType();
               // With no type selected both flags are false, so the panel ends up empty.
               initIssueButtonsPanel(type != null && type.canIssueReceiptDocument(),
                     type != null && type.canIssueInvoice());
            }
         }
      });

      // Until a type is chosen, both entry buttons are offered.
      initIssueButtonsPanel(true, true);
   }

   public void initIssueButtonsPanel(boolean showReceiptDocumentButton,
         boolean showReceivedInvoiceButton) {
      // The panel is rebuilt from scratch on each call, so repeated type changes never stack
      // buttons.
      issueButtonsPanel.removeAll();
      if (showReceiptDocumentButton || showReceivedInvoiceButton) {
         MgLabel enterLabel = new MgLabel(I18n.widgetI18n("PurchaseOrderForm.EnterLabel"));
         issueButtonsPanel.add(enterLabel);

         if (showReceiptDocumentButton) {
            issueButtonsPanel.add(createIssueDocumentButton(DocumentType.RECEIPT_DOCUMENT,
                  I18n.widgetI18n("EnterReceiptDocumentButton", "Receipt document"),
                  new EnterReceiptDocumentValidator(), null));
         }
         // The received-invoice button also needs the organization unit setting, so with the
         // receipt flag false and the setting off only the label and strut are added.
         if (showReceivedInvoiceButton
               && OrganizationUnitSettings.getInstance().isEnterReceivedInvoices()) {
            issueButtonsPanel.add(createIssueDocumentButton(DocumentType.RECEIVED_INVOICE,
                  I18n.widgetI18n("EnterReceivedInvoiceButton", "Received invoice"),
                  new EnterReceivedInvoiceValidator(), null));

         }
         issueButtonsPanel.add(Box.createHorizontalStrut(3));
      }
   }

   @Override
   protected DocumentEventForm createDocumentEventForm(DocumentType documentType) {
      // Only receipt documents and received invoices can be entered here; any other type throws
      // InternalError.
      switch (documentType) {
         case RECEIPT_DOCUMENT:
            return new ReceiptDocumentForm(this, true);
         case RECEIVED_INVOICE:
            return new ReceivedInvoiceForm(this, true);
         default:
            throw new InternalError("Unsupported documentType " + documentType);
      }
   }

   @Override
   protected OrderEventsForm createOrderEventsForm() {
      return super.createOrderEventsForm();
   }

   @Override
   protected PurchaseOrderLinesForm getOrderLinesForm() {
      // Built on first request, with the current enabled state copied so a form created after
      // disabling stays disabled.
      if (orderLinesForm == null) {
         orderLinesForm = new PurchaseOrderLinesForm(this);
         orderLinesForm.setEnabled(isEnabled());
      }
      return orderLinesForm;
   }

   @Override
   protected PurchaseOrderBasicsForm createBasicsForm() {
      return new PurchaseOrderBasicsForm(this);
   }

   @Override
   protected AttachmentsForm createAttachmentsForm() {
      return new AttachmentsForm(AttachmentTarget.PURCHASE_ORDER);
   }

   protected PurchaseOrder getPurchaseOrder() {
      return data;
   }

   @Override
   protected String getTitlePrefix() {
      if (titlePrefix == null) {
         return I18n.i18n("PurchaseOrderForm.Title", "Purchase order");
      }
      return titlePrefix;
   }

   public void setTitlePrefix(String titlePrefix) {
      this.titlePrefix = titlePrefix;
   }

   @Override
   protected void addDocumentTab(Document document) {
      // Invoices of group orders get the group-invoice title. Documents other than these two types
      // get no tab.
      if (document instanceof ReceivedInvoice) {
         ReceivedInvoice receivedInvoice = (ReceivedInvoice) document;
         if (receivedInvoice.getOrder().isGroupOrder()) {
            addGroupInvoiceTab(receivedInvoice);
         } else {
            addReceivedInvoiceTab(receivedInvoice);
         }
      } else if (document instanceof ReceiptDocument) {
         ReceiptDocument receiptDocument = (ReceiptDocument) document;
         addReceiptDocumentTab(receiptDocument);
      }
   }

   /**
    * Order events open no tab on purchase orders.
    */
   @Override
   protected void addDocumentTab(OrderEvent orderEvent) {
   }

   @Override
   protected String createDocumentDialogTitle(String documentName) {
      return I18n.i18n("EnterDocumentDialog.Title", "Enter {0}", new Object[] { documentName });
   }

   private void addReceiptDocumentTab(ReceiptDocument document) {
      ReceiptDocumentForm form = new ReceiptDocumentForm(this, false);
      addDocumentTab(DocumentType.RECEIPT_DOCUMENT.toLocalizedString() + " "
            + document.getNumber().toString(), form, document, DocumentType.RECEIPT_DOCUMENT);
      // The extra price-differences tab appears only when some order lines have incorrect prices
      // and either development mode is on or the default party's isMNZ check passes. The document
      // is wrapped in a DummyEvent because that addDocumentTab overload takes an event.
      if ((Application.isDevelopmentMode() || Party.defaultParty().isMNZ())
            && !document.getOrderLinesWithIncorrectPrices().isEmpty()) {
         ReceiptPriceDifferencesDocumentForm differencesForm = new ReceiptPriceDifferencesDocumentForm(
               this);
         addDocumentTab("Reklamacijski zapisnik", differencesForm, new DummyEvent(document));
      }
   }

   private void addReceivedInvoiceTab(ReceivedInvoice invoice) {
      ReceivedInvoiceForm form = new ReceivedInvoiceForm(this, false);
      addDocumentTab(DocumentType.RECEIVED_INVOICE.toLocalizedString() + " "
            + invoice.getNumber().toString(), form, invoice, DocumentType.RECEIVED_INVOICE);
   }

   private void addGroupInvoiceTab(ReceivedInvoice invoice) {
      ReceivedInvoiceForm form = new ReceivedInvoiceForm(this, false);
      addDocumentTab(I18n.i18n("GroupInvoice.DocumentTitle", "Group invoice") + " "
            + invoice.getNumber().toString(), form, invoice, DocumentType.RECEIVED_INVOICE);
   }

   @Override
   protected void updateDiscountsForm(PurchaseOrder data, boolean clone) {
      /*
       * Purchase orders do not use discounts.
       */
   }

   @Override
   protected void updateOrderLinesTable(PurchaseOrder data) {
      // Nothing to refresh until the lines tab has been built.
      if (orderLinesForm == null) {
         return;
      }
      updateCatalogOnOrderLinesForm(getCatalog());
      // The table receives the timestamp of the first ReceiptEvent found, or null when the order
      // is new or has not been received.
      ReceiptEvent event = data == null ? null
            : CollectionUtils.findElement(data.getEvents(),
                  ReceiptEvent.class);
      // Line copies being edited take precedence over the persistent lines of the order.
      orderLinesForm.updateTable(
            getOrderLineCopies() == null ? data.getOrderLines() : getOrderLineCopies(),
            event == null ? null : event.getTimestamp());
   }

   /**
    * Catalog priority: delivery receiver, then purchaser, then the current workstation's catalog.
    */
   private Catalog getCatalog() {
      PartySummary deliveryReceiver = basicsForm.getDeliveryReceiverPartySummaryField()
            .getPartySummary();
      if (deliveryReceiver != null) {
         return Catalog.findCatalogFromPartySummary(deliveryReceiver);
      }
      PartySummary purchaser = basicsForm.getPurchaserPartySummaryField().getPartySummary();
      if (purchaser != null) {
         return Catalog.findCatalogFromPartySummary(purchaser);
      }
      return Workstation.currentWorkstation().getCatalog();
   }

   @Override
   public void updateForm(boolean isClone) {
      // The superclass runs first so the basics form already shows the loaded order before its
      // type is read below.
      super.updateForm(isClone);
      /*
       * Insert the appropriate tabs depending on the purchase order type
       * and also remove unneeded tabs.
       */
      tabbedPane.remove(getOrderLinesTab());
      // Both candidate tabs are removed first, so exactly one of them ends up at index 0 however
      // often this runs.
      tabbedPane.removeLazyTab(subOrdersFormFactory);
      PurchaseOrderType orderType = basicsForm.getPurchaseOrderType();
      if (orderType == PurchaseOrderType.GROUP) {
         tabbedPane.insertLazyTab(
               I18n.i18n("PurchaseOrderForm.SubOrdersTabTitle", "Sub-orders"), null,
               subOrdersFormFactory, "", 0);
      } else {
         tabbedPane.insertTab(I18n.i18n("OrderForm.OrderLinesTabTitle"), null,
               getOrderLinesTab(), null, 0);
      }
      // An existing sub-orders form is pointed at the new order. One not yet built gets it from
      // the factory on creation.
      if (subOrdersForm != null) {
         subOrdersForm.setOrder(data);
      }

      tabbedPane.setSelectedIndex(0);
      if (data != null) {
         // Timestamps are captured here, after loading, so later comparisons see what the user
         // changed.
         saveDocumentTimestampsBeforeUpdate(data.getReceiptDocuments());
      }
   }

   @Override
   public PurchaseOrder updateData(boolean ask) {
      super.updateData(ask);
      // Captured before the basics form writes its values, so catalog prices can be recomputed for
      // a changed creation date. For example, old date d1 and new date d2 are both handed to
      // updateCatalogProductPrices.
      Date oldDateCreated = data == null ? null : data.getCreatedTimestamp();

      Transaction tx = session.beginTransaction();
      try {
         // Pending cell edits are committed first, so the lines read below include them.
         stopOrderLineFormEditing();
         try {
            // The returned order replaces data, and every later step works on it.
            data = basicsForm.updateData(session, data);
         } catch (UserException ex) {
            throw ex;
         }

         if (orderLinesForm != null) {
            orderLinesForm.updateData(data,
                  getOrderLineCopies());
            orderLinesForm
                  .updateCatalogProductPrices(oldDateCreated, basicsForm.getDateCreated());
         }

         if (paymentsForm != null) {
            paymentsForm.updateData(data);
         }

         attachmentsForm.updateData(data);

         // Product type owners are set on the copies before the copies replace the original lines,
         // so the replaced lines carry the new owner.
         if (getOrderLineCopies() != null) {
            updateProductTypeOwnerIfNecessary();
            getOrderLineCopies().replaceOriginalsWithCopies(data.getOrderLines());
         }
         documentTabsHelper.updateDataFromDocumentTabs();

         // Events are rebuilt only after all forms and document tabs have written their data, and
         // before save, so they reflect the final lines.
         updateReceiptEvents();
         updateReceiveInvoiceEvents();

         data.save(session);

         // Recalculation runs inside the same transaction, so the save and the inventory change
         // commit or roll back together.
         InventoryUtils.recalculateInventory(session);

         tx.commit();
      } catch (HibernateException e) {
         LOG.error("Could not recalculate inventory", e);
         tx.rollback();
         throw e;
      } finally {
         // Covers failures other than HibernateException, such as a UserException from the basics
         // form, which would otherwise leave the transaction open.
         if (tx.isActive()) {
            tx.rollback();
         }
      }

      /*
       * Repair receipt events that are missing some of the order lines.
       */
      session.refresh(data);
      validateAndFixReceiptEvent(session, data);

      return data;
   }

   /**
    * Collects the order lines held by all receipt events and attaches each order line missing from
    * them to the first event in the set's iteration order. Example: order lines A, B and C with
    * events holding A and B, so C is added to the first event and saved. Failures are logged and
    * rolled back, not thrown, so a completed save still returns normally.
    */
   private void validateAndFixReceiptEvent(Session session, PurchaseOrder data) {
      Set<ReceiptEvent> receiptEvents = data.getReceiptEvents();
      if (receiptEvents.isEmpty()) {
         return;
      }
      Set<OrderLine> linesOnEvents = new HashSet<OrderLine>();
      for (ReceiptEvent receiptEvent : receiptEvents) {
         linesOnEvents.addAll(receiptEvent.getOrderLines());
      }
      if (!linesOnEvents.containsAll(data.getOrderLines())) {
         LOG.error("Lines on receipt events does not match with lines on order "
               + "(purchase order number: " + data.getNumber() + ")");
         Transaction tx = session.beginTransaction();
         try {
            for (OrderLine orderLine : data.getOrderLines()) {
               if (!linesOnEvents.contains(orderLine)) {
                  ReceiptEvent firstEvent = receiptEvents.iterator().next();
                  LOG.error("Fixing event id " + firstEvent.getId()
                        + " for order line id " + orderLine.getId());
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
    * Returns earlier date of two dates if both are entered, or the only
    * date, if only one date is entered.
    */
   private Date min(Date minDate, Date date2) {
      if (minDate == null) {
         return date2;
      }
      if (date2 == null) {
         return minDate;
      }
      return DateUtils.min(minDate, date2);
   }

   /**
    * Fills documentTimestampsBeforeUpdate, keyed by the document instances of the loaded order.
    */
   private void saveDocumentTimestampsBeforeUpdate(Set<ReceiptDocument> receiptDocuments) {
      for (ReceiptDocument receiptDocument : receiptDocuments) {
         saveDocumentTimestampBeforeUpdate(receiptDocument);
      }
   }

   private void saveDocumentTimestampBeforeUpdate(ReceiptDocument receiptDocument) {
      documentTimestampsBeforeUpdate.put(receiptDocument,
            receiptDocument.getDocumentTimestamp());
   }

   /**
    * True when a receipt exists and the lines changed, or when any receipt document's timestamp
    * differs from its snapshot.
    */
   private boolean inventoryCalculationNeeded() {
      return (receiptDocumentExists() && orderLinesWereModified())
            || anyReceiptDocumentTimestampWasModified();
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
    * A document added after the snapshot has a null before-value, so any timestamp it has counts
    * as modified.
    */
   private boolean documentTimestampWasModified(ReceiptDocument receiptDocument) {
      return ObjectUtils.isDifferent(documentTimestampBeforeUpdate(receiptDocument),
            documentTimestampAfterUpdate(receiptDocument));
   }

   private Date documentTimestampBeforeUpdate(ReceiptDocument receiptDocument) {
      return documentTimestampsBeforeUpdate.get(receiptDocument);
   }

   private Date documentTimestampAfterUpdate(ReceiptDocument receiptDocument) {
      return receiptDocument.getDocumentTimestamp();
   }

   private void updateProductTypeOwnerIfNecessary() {
      // For both consignment types the vendor's party becomes the owner. For any other type the
      // owner is set to null on every copied line.
      Party owner = data.getPurchaseOrderType() == PurchaseOrderType.CONSIGNMENT_PURCHASE
            || data.getPurchaseOrderType() == PurchaseOrderType.CONSIGNMENT_INVOICE ? data
            .getVendor().getParty() : null;
      for (OrderLine line : getOrderLineCopies()) {
         line.getProductType().setOwner(owner);
      }
   }

   private void updateReceiptEvents() {
      data.rereceive(true);
   }

   private void updateReceiveInvoiceEvents() {
      data.updateInvoice();
   }

   @Override
   public boolean areFormsModified(PurchaseOrder data) {
      if (basicsForm.isModified(data)) {
         return true;
      }
      return false;
   }

   @Override
   public boolean isModified() {
      // Payments count only once their lazy tab has created paymentsForm.
      return super.isModified() || paymentsForm != null && paymentsForm.isModified(data);
   }

   /**
    * Lets callers ignore payment edits when deciding whether the order itself changed.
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
      // The enabled state is read from the basics form frame rather than a field of this form.
      return basicsFormFrame.isEnabled();
   }

   @Override
   public void voidOrder() {
      // Any answer other than Yes aborts the whole action through AbortActionException.
      if (MgOptionPane.showConfirmDialog(PurchaseOrderForm.this,
            I18n.i18n("PurchaseOrderForm.CancelOrderConfirmationMessage",
                  "Are you sure you would like to cancel this order?"),
            null, MgOptionPane.OptionType.YES_NO_OPTION) != MgOptionPaneAnswer.YES) {
         throw new AbortActionException();
      }
      try {
         // Unsaved edits are stored first without asking. A duplicate vendor invoice number is
         // ignored here, so cancellation still goes ahead.
         updateOrderIfModified(false);
      } catch (InvoiceNumberForVendorExistsException ex) {

      }
      // A closed order is reopened first, so cancel is applied to an open order.
      if (data.getStatus() == OrderStatus.CLOSED) {
         data.reopen("");
      }
      // Cancel, save and inventory recalculation share one transaction. Exceptions propagate after
      // the finally block rolls back.
      Transaction tx = session.beginTransaction();
      try {
         data.cancel("");
         data.save(session);
         InventoryUtils.recalculateInventory(session);
         tx.commit();
      } finally {
         if (tx.isActive()) {
            tx.rollback();
         }
      }

      // The form and table are reloaded to show the cancelled status.
      updateFormAndRefreshTable();
   }

   @Override
   protected boolean isDocumentActionButtonsPanelEnabled() {
      return GlobalSettings.getInstance()
            .isModuleEnabled(AdvantikModule.PURCHASE_ORDERS);
   }

   protected PartySummary getVendor() {
      return basicsForm.getVendorPartySummaryField().getPartySummary();
   }

   protected Date getDateReceived() {
      // Always null in this form.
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

   protected OrderLine getOrderLineCopy(OrderLine originalLine) {
      return getOrderLineCopies().getCopy(originalLine);
   }

   @Override
   protected boolean handleHibernateException(HibernateException ex) {
      // Only a missing catalog product price gets its own message. Returning true tells the caller
      // the exception was handled, and everything else goes to the superclass.
      if (ex instanceof UnresolvableObjectException) {
         UnresolvableObjectException unresolvableObjectException = (UnresolvableObjectException) ex;
         if (unresolvableObjectException.getEntityName().endsWith("CatalogProductPrice")) {
            UserExceptionDialog.showError(this, I18n.i18n(
                  "PurchaseOrderForm.UnresolvableObjectExceptionMessage",
                  "Somebody has deleted a catalog product used for entering sales "
                        + "prices."));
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

   private class PaymentsFormFactory implements ComponentFactory {
      @Override
      public Component createComponent() {
         // Besides returning the component, this sets the outer paymentsForm field, which
         // isModified and updateData then rely on.
         paymentsForm = new PaymentsForm(PurchaseOrderForm.this);
         paymentsForm.updateForm(data);
         return paymentsForm;
      }
   }

   private class SubOrdersFormComponentFactory implements ComponentFactory {
      @Override
      public Component createComponent() {
         // One sub-orders form is built and reused, and later orders reach it through updateForm.
         if (subOrdersForm == null) {
            subOrdersForm = new PurchaseSubOrdersForm();
            subOrdersForm.setOrder(data);
         }
         return subOrdersForm;
      }
   }

   @Override
   public Collection<Inventory> getInventories(OrderLine orderLine) {
      return basicsForm.getInventories();
   }

   @Override
   public Inventory getDefaultInventory() {
      return basicsForm.getInventory();
   }

   public void showReceivedInvoice(ReceivedInvoice invoice) {
      documentTabsHelper.selectTabForDocument(invoice);
   }

   public void showReceiptDocument(ReceiptDocument receiptDocument) {
      documentTabsHelper.selectTabForDocument(receiptDocument);
   }

   private class EnterReceiptDocumentValidator implements Validator {
      @Override
      public void validate(Object o) throws ValidationException {
         // For a new order with no data the check is skipped and entry is allowed.
         if (data != null) {
            data.checkIfAlreadyReceivedFully();
         }
      }
   }

   private class EnterReceivedInvoiceValidator implements Validator {
      @Override
      public void validate(Object o) throws ValidationException {
         // Same pattern as the receipt check: no data means nothing to validate.
         if (data != null) {
            data.assertNotInvoiced();
         }
      }
   }

   public SupplierPriceList getSelectedSupplierPriceList() {
      return basicsForm.getSelectedSupplierPriceList();
   }

   public void assertOrderLinesNotEmpty() {
      // getOrderLines builds the lines form if needed, so this check works even before the tab was
      // opened.
      if (getOrderLines().isEmpty()) {
         throw new UserException(I18n.i18n("PurchaseOrderForm.NoOrderLines",
               "The order is empty. Please add at least one item to order."));
      }
   }

   /**
    * ReceiptEvent subclass that carries only a receipt document, so the price-differences tab can
    * be added through the event-based addDocumentTab overload; it reports a fixed type label.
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

   /**
    * Delegates to the lines form, creating it first if it does not yet exist.
    */
   public OrderLine addOrderLine(ProductType productType, String productName,
         String eanCode, BigDecimal quantityAmount, Money netPrice, TaxType taxType,
         Discount discount) {
      return getOrderLinesForm().addOrderLine(productType, productName, eanCode,
            quantityAmount, netPrice, taxType, discount);
   }

   public void setSupplier(String supplierName, String supplierVatId,
         GeographicAddress geographicAddress) {
      basicsForm.setSupplier(supplierName, supplierVatId, geographicAddress);
   }

   public Party getDeliveryReceiverParty() {
      // Returns null when no delivery receiver is selected, otherwise that summary's party.
      return getDeliveryReceiver() == null ? null : getDeliveryReceiver().getParty();
   }

   public Party getPurchaserParty() {
      return getBasicsForm().getPurchaserParty();
   }

   public void assertVendorNotNull() {
      if (getVendor() == null) {
         // The error is tied to the vendor field, so the user is pointed to that field.
         throw new FieldValidationException(I18n.i18n("PurchaseOrderForm.AssertVendorNotNull", "Please select vendor."), basicsForm.getVendorPartySummaryField());
      }
   }
}
