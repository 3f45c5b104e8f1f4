/*
 * Swing form for creating and editing a sales order, built on the generic OrderForm with tabs for
 * basic data, order lines, payments, group sub-orders and issued documents. Edits in the basics
 * form (vendor, type) and in the order-lines table trigger configureTabsAndIssueDocumentButtons,
 * which decides which tabs and issue buttons appear from the order type, status, gross-total sign
 * and sales-book mode. Saving goes through updateData: it validates, copies form state into the
 * SalesOrder inside one Hibernate transaction, dispatches or redispatches, recalculates inventory
 * and reloads the entity. Each issue button is guarded by an inner validator class, and several of
 * these run a stock check through checkAvailableQuantity according to the organization unit's
 * negative-stock option. The payments and sub-orders tabs are lazy, so code that reads
 * paymentsForm first calls paymentsFormFactory.createComponent to make sure it exists.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.TableListener;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.NegativeStockSaleOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.LeaseEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.ReturnLeaseEvent;
import si.quasara.blagajna.order.data.event.ReturnReverseEvent;
import si.quasara.blagajna.order.data.event.ReverseEvent;
import si.quasara.blagajna.order.report.exportbyreceiver.ExportOrderByReceivers;
import si.quasara.blagajna.order.report.exportbyreceiver.ExportOrderByReceiversProvider;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DataProvider;
import si.quasara.common.data.ReadonlyDataProvider;
import si.quasara.common.gui.HasSetEnabled;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

/**
 * Form to create new sales order or edit an existing one.
 */
public class SalesOrderForm extends OrderForm<SalesOrder, SalesOrderSummary, SalesOrderBasicsForm, SalesOrderLinesForm>
		implements HasSetEnabled, OrderLineInventorySelectionProvider {

	/**
	 * Frame wrapping paymentsForm, created by PaymentsFormFactory on first need; it stays null
	 * until then, which is why setEnabled tests it before use.
	 */
	private JDisablableFrame paymentsFormFrame;
	
	/**
	 * Gross total and paid total of the loaded order, captured in updateForm;
	 * warnIfPaymentsNotAdjusted compares current values with these on save to spot a total that
	 * changed while payments did not.
	 */
	private Money orderTotalBeforeUpdate, paymentsBeforeUpdate;
	
	/**
	 * Group-order report and export buttons: created hidden in createGroupOrderButtons, placed on
	 * the left panel by addAdditionalButtons and shown only by
	 * configureTabsAndIssueDocumentButtons when the type is GROUP.
	 */
	private MgButton printByReceiversButton, exportByReceiverButton, exportByReceiver2Button;

	/**
	 * Built on first use by getSubOrdersForm; updateForm pushes a newly loaded order into it only
	 * when it already exists, and getSubOrdersForm gives it the current order when it is created.
	 */
	private SubOrdersForm subOrdersForm;
	
	/**
	 * Its identity is the key used to find, insert and remove the lazy group orders tab, so one
	 * instance is kept for the form's lifetime.
	 */
	private SubOrdersFormComponentFactory subOrdersFormFactory = new SubOrdersFormComponentFactory();
	
	/**
	 * One button per issuable document type. A click runs the pre-validator given here and, for
	 * invoice and dispatch document, a second validator applied to the filled-in document form.
	 * Visibility and enabled state are recomputed in configureTabsAndIssueDocumentButtons.
	 */
	public MgButton issueReverseButton, issueReverseReturnButton, issueLeaseButton, issueLeaseReturnButton, issueQuotationButton,
			issueAdvancedPaymentButton, issueDispatchDocumentButton, issueCreditNoteButton,
			issueInvoiceButton;
	
	/**
	 * When true, reverse, lease, quotation, advance payment and dispatch buttons stay hidden, the
	 * document action panel is disabled, issued invoices skip the vendor and sales-agent match
	 * checks, and order-line exporting and printing are disabled. updateForm switches it on when
	 * the valid invoice is a sales-book invoice but never switches it back off.
	 */
	private boolean salesBookMode = false;


	/**
	 * Every issue button is created before any listener is registered, because the listeners call
	 * configureTabsAndIssueDocumentButtons, which touches all of them.
	 */
	public SalesOrderForm() {
		super(I18n.i18n("SalesOrderForm.Title", "Sales order"));

		setPaymentsFormFactory(new PaymentsFormFactory());
		
		issueReverseButton = createIssueDocumentButton(DocumentType.REVERSE, I18n.widgetI18n("IssueReverseButton", "Reverse"), 
				new IssueReverseValidator(), null);
		
		issueReverseReturnButton = createIssueDocumentButton(DocumentType.REVERSE_RETURN,
				I18n.widgetI18n("IssueReverseReturnButton", "Reverse return"), new IssueReverseReturnValidator(), null);
		
		issueLeaseButton = createIssueDocumentButton(DocumentType.LEASE, I18n.widgetI18n("IssueLeaseButton", "Lease"), 
				new IssueReverseValidator(), null);
		
		issueLeaseReturnButton = createIssueDocumentButton(DocumentType.LEASE_RETURN,
				I18n.widgetI18n("IssueLeaseReturnButton", "Lease return"), new IssueReverseReturnValidator(), null);
		
		issueQuotationButton = createIssueDocumentButton(DocumentType.QUOTATION, I18n.widgetI18n("IssueQuotationButton", "Quotation"), 
				new IssueQuotationValidator(), null);
		
		issueAdvancedPaymentButton = createIssueDocumentButton(DocumentType.ADVANCE_PAYMENT,
				I18n.widgetI18n("IssueAdvancePaymentReceiptButton", "Advance payment receipt"), new IssueAdvancePaymentValidator(), null);
		
		issueDispatchDocumentButton = createIssueDocumentButton(DocumentType.DISPATCH_DOCUMENT,
				I18n.widgetI18n("IssueDispatchDocumentButton", "Dispatch document"), 
				new IssueDispatchDocumentValidator(), new IssueDispatchDocumentPostFormValidator());
		
		// Credit note and invoice share DocumentType.INVOICE. createDocumentEventForm chooses the
		// form from the sign of the gross total, and configureTabsAndIssueDocumentButtons shows at
		// most one of the two buttons. The credit note gets no post-form validator, so it runs no
		// stock check.
		issueCreditNoteButton = createIssueDocumentButton(DocumentType.INVOICE, I18n.widgetI18n("IssueCreditNoteButton", "Credit note"), 
				new IssueInvoiceValidator(), null);
		
		issueInvoiceButton = createIssueDocumentButton(DocumentType.INVOICE, I18n.widgetI18n("IssueInvoiceButton", "Invoice"),
				new IssueInvoiceValidator(), new IssueInvoicePostFormValidator());
		
		// F7 issues an invoice from the keyboard.
		issueInvoiceButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		
        issueButtonsPanel.add(new MgLabel(I18n.widgetI18n("SalesOrderForm.IssueLabel")));
        
        issueButtonsPanel.add(issueReverseButton);
        issueButtonsPanel.add(issueReverseReturnButton);
        issueButtonsPanel.add(issueLeaseButton);
        issueButtonsPanel.add(issueLeaseReturnButton);
        // Module settings are read only here. A button left out of the panel still has its
        // visibility recomputed, but it never appears.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
        	issueButtonsPanel.add(issueQuotationButton);
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ADVANCE_PAYMENT_DOCUMENTS)) {
        	issueButtonsPanel.add(issueAdvancedPaymentButton);
        }
        issueButtonsPanel.add(issueDispatchDocumentButton);
        issueButtonsPanel.add(issueCreditNoteButton);
        issueButtonsPanel.add(issueInvoiceButton);
        
		issueButtonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

		// Reacts to every tab switch, including those caused by inserting or removing tabs during
		// reconfiguration.
		this.tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				tabChanged();
			}
		});
		
		createGroupOrderButtons();
		
		// "VendorChanged" switches the order lines to the new vendor's catalog, but only once the
		// lines form exists. "TypeChanged" rebuilds tabs and buttons, since nearly all of them
		// depend on the sales order type.
		basicsForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("VendorChanged".equals(e.getActionCommand())) {
					if (orderLinesForm != null) {
						updateCatalogOnOrderLinesForm(Catalog.findCatalogFromPartySummary(getVendor()));
					}
				} else if ("TypeChanged".equals(e.getActionCommand())) {
					configureTabsAndIssueDocumentButtons();
				}
			}
		});
		
		// Any edit to the lines can flip the gross-total sign, which swaps invoice and credit note
		// and hides or shows the quotation, advance payment and dispatch buttons, so the whole
		// configuration is recomputed.
		getOrderLinesForm().addTableListener(new TableListener() {
			@Override
			public void tableModified(JTableAndEditForm table) {
				configureTabsAndIssueDocumentButtons();
			}
		});
	}

	public void setSalesBookMode(boolean salesBookMode) {
		this.salesBookMode = salesBookMode;
	}

	public boolean isSalesBookMode() {
		return salesBookMode;
	}

	/**
	 * Only delegates to the base class, making the method public.
	 */
	@Override
	public Session findOrCreateSession() {
		return super.findOrCreateSession();
	}

	/**
	 * Invoice and credit note share DocumentType.INVOICE. A negative gross total on a non-group
	 * order selects the credit note form; otherwise the invoice form is selected.
	 */
	@Override
	protected DocumentEventForm createDocumentEventForm(DocumentType documentType) {
		switch (documentType) {
		case ADVANCE_PAYMENT:
			// An advance payment receipt needs paid money not yet covered by an invoice. For
			// example, paid 100 and invoiced 100 leaves 0, which is not positive, so a
			// UserException is thrown instead of opening the form.
			if (!hasPaymentsWithoutInvoice()) {
				throw new UserException(I18n.i18n("Order.NoPaymentsWithoutInvoice",
						"This order does not contains any payment that was not invoiced."));
			}
			return new AdvancePaymentForm(this, true);
		case DISPATCH_DOCUMENT:
			return new DispatchDocumentForm(this, true);
		case INVOICE:
			// The test matches isCreditNote in configureTabsAndIssueDocumentButtons. A SALE order
			// totalling -20 gets a CreditNoteForm, while a GROUP order always gets the invoice
			// form, whatever the sign.
			if (basicsForm.getSalesOrderType() != SalesOrderType.GROUP && getOrderGrossTotal() != null
					&& getOrderGrossTotal().isNegative()) {
				return new CreditNoteForm(this, true);
			} else {
				return getInvoiceForm();
			}
		case QUOTATION:
			return new QuotationForm(this, true);
		case REVERSE:
			return new ReverseForm(this, true);
		case REVERSE_RETURN:
			return new ReverseReturnForm(this, true);
		case LEASE:
			return new LeaseForm(this, true);
		case LEASE_RETURN:
			return new LeaseReturnForm(this, true);
		}
		// Reached only for a DocumentType constant that has no case above.
		throw new InternalError("Unsupported documentType " + documentType);
	}

	/**
	 * voidOrder uses this to refuse voiding once any advance payment document exists. For a new
	 * order it returns false.
	 */
	private boolean hasAdvancedPaymentDocument() {
		SalesOrder salesOrder = getSalesOrder();
		if (salesOrder == null) {
			return false;
		}
		return !salesOrder.getAdvancePaymentDocuments().isEmpty();
	}

	/**
	 * Form for issuing a new invoice; it carries salesBookMode so the invoice is issued in the
	 * same mode as the order.
	 */
	protected DocumentEventForm getInvoiceForm() {
		return new InvoiceForm(this, true, salesBookMode);
	}

	/**
	 * The three buttons start hidden; only configureTabsAndIssueDocumentButtons makes them
	 * visible, and only for GROUP orders.
	 */
	private void createGroupOrderButtons() {
		printByReceiversButton = new MgButton(I18n.widgetI18n("SalesOrderForm.ReportByReceiversButton",
				"Report by receiver", "Prepare report of all dispatch documents grouped by receiver"));
		printByReceiversButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				printReportByReceivers();
			}
		});
		printByReceiversButton.setVisible(false);

		exportByReceiverButton = new MgButton(I18n.widgetI18n("SalesOrderForm.ExportReportByReceiversButton",
				"Export report by receiver", "Export report by receivers to Excel"));
		exportByReceiverButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportReportByReceivers();
			}
		});
		exportByReceiverButton.setVisible(false);

		exportByReceiver2Button = new MgButton(I18n.widgetI18n("SalesOrderForm.ExportReportByReceivers2Button",
				"Export report by receiver 2", "Export report by receivers 2 to Excel"));
		exportByReceiver2Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportReportByReceivers2();
			}
		});
		exportByReceiver2Button.setVisible(false);
	}

	/**
	 * The lines form is created lazily. It copies the current enabled state on creation, so a form
	 * built after setEnabled has run still matches the rest of the window.
	 */
	@Override
	protected SalesOrderLinesForm getOrderLinesForm() {
		if (orderLinesForm == null) {
			orderLinesForm = new SalesOrderLinesForm(this);
			orderLinesForm.setEnabled(isEnabled());
		}
		return orderLinesForm;
	}

	/**
	 * Rebuilds the tab strip in a fixed order (lines, group orders, payments) and then the issue
	 * buttons. The group tab goes right after the lines tab. The payments tab goes after whichever
	 * of the two comes later. With lines at 0 and the group tab at 1, payments land at max(0, 1) +
	 * 1 = 2. When the lines tab has been removed, indexOfComponent gives -1, so the group tab goes
	 * to 0 and payments to max(-1, 0) + 1 = 1.
	 */
	private void configureTabsAndIssueDocumentButtons() {
		SalesOrderType salesOrderType = basicsForm.getSalesOrderType();
		
		// A group order without lines of its own shows only its sub-orders. Once lines exist, the
		// lines tab is put back at index 0.
		if (isGroupOrder() && getOrderLinesForm().isEmpty()) {
			this.tabbedPane.remove(getOrderLinesTab());
		} else {
			if (this.tabbedPane.indexOfComponent(getOrderLinesTab()) == -1) {
				this.tabbedPane.insertTab(I18n.i18n("OrderForm.OrderLinesTabTitle"), null, getOrderLinesTab(), null, 0);
			}
		}
		
		if (isGroupOrder()) {
			if (this.tabbedPane.indexOfComponentFactory(subOrdersFormFactory) == -1) {
				this.tabbedPane.insertLazyTab(I18n.i18n("SalesOrderForm.GroupOrdersTabTitle", "Group Orders"), null, subOrdersFormFactory, "",
						this.tabbedPane.indexOfComponent(getOrderLinesTab()) + 1);
			}
		} else {
			this.tabbedPane.removeLazyTab(subOrdersFormFactory);
		}
		
		// An order that belongs to a group order counts as a sub-order. Its payments tab and
		// invoice buttons stay hidden, since these are offered only on SALE orders that are not
		// sub-orders and on GROUP orders.
		boolean isSubOrder = getSalesOrder() != null && getSalesOrder().getGroupOrder() != null;

		boolean paymentsVisible = (salesOrderType == SalesOrderType.SALE && !isSubOrder)
				|| salesOrderType == SalesOrderType.GROUP;
		if (paymentsVisible) {
			if (this.tabbedPane.indexOfComponentFactory(paymentsFormFactory) == -1) {
				this.tabbedPane.insertLazyTab(I18n.i18n("SalesOrderForm.PaymentsTabTitle", "Payments"), null, paymentsFormFactory, "",
						Math.max(this.tabbedPane.indexOfComponent(getOrderLinesTab()),
								this.tabbedPane.indexOfComponentFactory(subOrdersFormFactory)) + 1);
			}
			
		} else {
			this.tabbedPane.removeLazyTab(paymentsFormFactory);
		}
		
		// Documents can be issued only while the status combo shows INITIALIZING or OPEN. Any
		// other status hides every issue button.
		boolean orderHasCorrectStatus = basicsForm.getStatusComboBox().getStatus() == OrderStatus.INITIALIZING
				|| basicsForm.getStatusComboBox().getStatus() == OrderStatus.OPEN;
		issueReverseButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.REVERSE);
		// The enabled flags read events of the saved order. For a new order (data null), reverse
		// and lease are enabled and their returns are disabled; a return becomes enabled only
		// after its forward event exists and no return event does yet.
		issueReverseButton.setEnabled(!hasIssuedReverse());

		issueReverseReturnButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.REVERSE);
		issueReverseReturnButton.setEnabled(!hasIssuedReturnReverse() && hasIssuedReverse());
		
		issueLeaseButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.LEASE);
		issueLeaseButton.setEnabled(!hasIssuedLease());

		issueLeaseReturnButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.LEASE);
		issueLeaseReturnButton.setEnabled(!hasIssuedLeaseReturn() && hasIssuedLease());
		
		// A null or zero total counts as positive here. So an empty SALE order still shows the
		// quotation, advance payment and dispatch buttons.
		boolean grossTotalIsPositive = getOrderGrossTotal() == null || !getOrderGrossTotal().isNegative();
		
		issueQuotationButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.SALE
				&& grossTotalIsPositive);
		
		issueAdvancedPaymentButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.SALE
				&& grossTotalIsPositive);
		
		issueDispatchDocumentButton.setVisible(!salesBookMode && orderHasCorrectStatus && salesOrderType == SalesOrderType.SALE
				&& grossTotalIsPositive);
		
		boolean invoicesVisible = (salesOrderType == SalesOrderType.SALE && !isSubOrder)
				|| salesOrderType == SalesOrderType.GROUP;
		boolean isCreditNote = salesOrderType != SalesOrderType.GROUP && getOrderGrossTotal() != null
				&& getOrderGrossTotal().isNegative();
		// Unlike the other buttons, invoice and credit note are not hidden in sales-book mode.
		issueCreditNoteButton.setVisible(orderHasCorrectStatus && invoicesVisible && isCreditNote);
		issueInvoiceButton.setVisible(orderHasCorrectStatus && invoicesVisible && !isCreditNote);
		
		// The panel, label included, is hidden when no button in it is visible.
		issueButtonsPanel.setVisible(issueReverseButton.isVisible() || issueReverseReturnButton.isVisible() ||
				issueLeaseButton.isVisible() || issueLeaseReturnButton.isVisible() || issueQuotationButton.isVisible()
				|| issueAdvancedPaymentButton.isVisible() || issueDispatchDocumentButton.isVisible()
				|| issueCreditNoteButton.isVisible() || issueInvoiceButton.isVisible());

		printByReceiversButton.setVisible(salesOrderType == SalesOrderType.GROUP);
		// Beyond the GROUP type, this export appears only when the default party has one of the
		// flags tested here. The second export below uses a narrower set of flags.
		exportByReceiverButton.setVisible(salesOrderType == SalesOrderType.GROUP
				&& (Party.defaultParty().isKlub300() || Party.defaultParty().isRestreto() || Party.defaultParty().isNjamko()
						|| Party.defaultParty().isDemoFiscalisationParty() || Party.defaultParty().isVivo()
						|| Party.defaultParty().isDomelIgorMarin() || Party.defaultParty().isDulcis()
						|| Party.defaultParty().isManik()));
		exportByReceiver2Button.setVisible(salesOrderType == SalesOrderType.GROUP
				&& (Party.defaultParty().isDemoFiscalisationParty() || Party.defaultParty().isVivo()));
		
		// In sales-book mode the document action panel is disabled after every reconfiguration,
		// not only once.
		if (salesBookMode) {
			disableDocumentActionButtonsPanel();
		}
		
		// After any reconfiguration the view returns to the first tab, which is the lines tab
		// unless it was just removed.
		this.tabbedPane.setSelectedIndex(0);
	}

	/**
	 * A saved order that already has sub-orders counts as a group order even when the type combo
	 * shows something else. updateData, by contrast, tests only the type.
	 */
	private boolean isGroupOrder() {
		return basicsForm.getSalesOrderType() == SalesOrderType.GROUP || (data != null && data.hasSubOrders());
	}

	/**
	 * Each of these four checks looks for an event of one class among the saved order's events and
	 * returns false for an unsaved order.
	 */
	private boolean hasIssuedReturnReverse() {
		if (data == null) {
			return false;
		}
		return CollectionUtils.findElement(data.getEvents(), ReturnReverseEvent.class) != null;
	}

	private boolean hasIssuedReverse() {
		if (data == null) {
			return false;
		}
		return CollectionUtils.findElement(data.getEvents(), ReverseEvent.class) != null;
	}

	private boolean hasIssuedLeaseReturn() {
		if (data == null) {
			return false;
		}
		return CollectionUtils.findElement(data.getEvents(), ReturnLeaseEvent.class) != null;
	}

	private boolean hasIssuedLease() {
		if (data == null) {
			return false;
		}
		return CollectionUtils.findElement(data.getEvents(), LeaseEvent.class) != null;
	}

	/**
	 * The group-order buttons join the left panel after the base class's buttons, so they appear
	 * after them.
	 */
	@Override
	public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
		super.addAdditionalButtons(leftPanel, rightPanel);
		leftPanel.add(printByReceiversButton);
		leftPanel.add(exportByReceiverButton);
		leftPanel.add(exportByReceiver2Button);
	}

	/**
	 * Create sales order basics form.
	 */
	@Override
	protected SalesOrderBasicsForm createBasicsForm() {
		return new SalesOrderBasicsForm(this);
	}

	@Override
	protected AttachmentsForm createAttachmentsForm() {
		return new AttachmentsForm(AttachmentTarget.SALES_ORDER);
	}

	private void tabChanged() {
		Component selectedTab = this.tabbedPane.getSelectedComponent();
		if (selectedTab == null) {
			System.out.println("oops");
		}
		assert selectedTab != null : "selectedTab should not be null";
		if (selectedTab == orderLinesForm) {
		}
	}

	/**
	 * The base class loads data first; the steps below read the newly loaded order.
	 */
	@Override
	public void updateForm(boolean isClone) {
		super.updateForm(isClone);
		if (data != null && data.getValidInvoice() != null && data.getValidInvoice().isSalesBookInvoice()) {
			salesBookMode = true;
		}
		// Taken from the saved entity, not from form fields, so they reflect the totals as they
		// were before the user starts editing.
		orderTotalBeforeUpdate = data == null ? null : data.getGrossTotal();
		paymentsBeforeUpdate = data == null ? null : data.getPaidTotal();
		if (subOrdersForm != null) {
			subOrdersForm.setOrder(data);
		}
		if (salesBookMode) {
			getOrderLinesForm().disableExportingAndPrinting();
		}
		configureTabsAndIssueDocumentButtons();
		removeInventoryColumnIfNecessary();
	}

	/**
	 * The inventory column is dropped when the basics form reports at most one inventory. Nothing
	 * here adds it back.
	 */
	public void removeInventoryColumnIfNecessary() {
		if (!basicsForm.isMoreThenOneInventory()) {
			getOrderLinesForm().getSuperTable()
					.removeTableColumnProvider(OrderLineColumns.inventoryColumn());
		}
	}

	/**
	 * Only clones ask about refreshing prices; plain edits keep the stored line prices.
	 */
	@Override
	protected OrderLineCopyList createOrderLineCopies(SalesOrder data, boolean isClone) {
		OrderLineCopyList list = super.createOrderLineCopies(data, isClone);
		if (isClone) {
			updatePricesWithActivePrices(list);
		}
		return list;
	}

	/**
	 * Runs only if the user answers YES. Each line with a catalog product takes that product's
	 * active price, found with a rule context built from the purchaser party (loaded into this
	 * session) and the order's service points, which are null for a new order. The gross unit
	 * price is always replaced, but tax only when the price has an actual tax type. Lines without
	 * a catalog product or active price keep their values.
	 */
	private void updatePricesWithActivePrices(OrderLineCopyList list) {
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
				I18n.i18n("SalesOrderForm.UpdatePrices", "Do you want to update prices from active price list?"),
				I18n.i18n("SalesOrderForm.UpdatePrices.Title", "Update prices?"), MgOptionPane.OptionType.YES_NO_OPTION, true);
		if (answer == MgOptionPaneAnswer.YES) {
			for (OrderLine line : list) {
				CatalogProduct catalogProduct = line.getCatalogProduct();
				if (catalogProduct != null) {
					CatalogProductPrice activePrice = catalogProduct.getActivePrice(
							new RuleContext(HibernateUtils.loadInSession(getSession(), getPurchaserParty()), getServicePoints()));
					if (activePrice != null) {
						line.setGrossUnitPrice(activePrice.getGrossPrice());
						if (activePrice.getActualTaxType() != null) {
							line.setTaxOnLine(new TaxOnLine(activePrice.getActualTaxType()));
						}
					}
				}
			}
		}
	}

	private Party getPurchaserParty() {
		return getPurchaser() == null ? null : getPurchaser().getParty();
	}

	@Override
	protected String getTitlePrefix() {
		return I18n.i18n("SalesOrderForm.Title", "Sales order");
	}

	/**
	 * Chooses the tab by runtime type. A group invoice is tested before the credit-note flag, so a
	 * group invoice always gets the group title. Document types not listed add no tab.
	 */
	@Override
	protected void addDocumentTab(Document document) {
		if (document instanceof Quotation) {
			addQuotationTab((Quotation) document);
		} else if (document instanceof Invoice) {
			Invoice invoice = (Invoice) document;
			if (invoice.isGroupInvoice()) {
				addGroupInvoiceTab(invoice);
			} else if (invoice.isCreditNote()) {
				addCreditNoteTab(invoice);
			} else {
				addInvoiceTab(invoice);
			}
		} else if (document instanceof DispatchDocument) {
			DispatchDocument dispatchDocument = (DispatchDocument) document;
			addDispatchDocumentTab(dispatchDocument);
		} else if (document instanceof AdvancePaymentDocument) {
			AdvancePaymentDocument advancePaymentDocument = (AdvancePaymentDocument) document;
			addAdvancePaymentReceiptTab(advancePaymentDocument);
		}
	}
	
	/**
	 * Event tabs are titled with the order's own number rather than an event number.
	 */
	@Override
	protected void addDocumentTab(OrderEvent orderEvent) {
		if (orderEvent instanceof ReverseEvent) {
			ReverseEvent event = (ReverseEvent) orderEvent;
			addReverseTab(event);
		} else if (orderEvent instanceof ReturnReverseEvent) {
			ReturnReverseEvent event = (ReturnReverseEvent) orderEvent;
			addReverseReturnTab(event);
		} else if (orderEvent instanceof LeaseEvent) {
			LeaseEvent event = (LeaseEvent) orderEvent;
			addLeaseTab(event);
		} else if (orderEvent instanceof ReturnLeaseEvent) {
			ReturnLeaseEvent event = (ReturnLeaseEvent) orderEvent;
			addLeaseReturnTab(event);
		}
	}

	@Override
	protected String createDocumentDialogTitle(String documentName) {
		return I18n.i18n("IssueDocumentDialog.Title", "Issue {0}", documentName);
	}

	private void addAdvancePaymentReceiptTab(AdvancePaymentDocument document) {
		AdvancePaymentForm advancePaymentForm = new AdvancePaymentForm(this, false);
		// The formatter is set before the title is built, so the number in the tab title uses
		// invoice number formatting.
		document.getNumber().setFormatter(InvoiceNumberFormatterProvider.getFormatter());
		addDocumentTab(DocumentType.ADVANCE_PAYMENT.toLocalizedString() + " " + document.getNumber(),
				advancePaymentForm, document, DocumentType.ADVANCE_PAYMENT);
	}

	private void addDispatchDocumentTab(DispatchDocument dispatchDocument) {
		DispatchDocumentForm dispatchDocumentForm = new DispatchDocumentForm(this, false);
		addDocumentTab(DocumentType.DISPATCH_DOCUMENT.toLocalizedString() + " " + dispatchDocument.getNumber(),
				dispatchDocumentForm, dispatchDocument, DocumentType.DISPATCH_DOCUMENT);
	}

	private void addInvoiceTab(Invoice invoice) {
		InvoiceForm form = new InvoiceForm(this, false);
		addDocumentTab(invoice.getDocumentTitle() + " " + invoice.getNumber(),
				form, invoice, DocumentType.INVOICE);
	}

	private void addGroupInvoiceTab(Invoice invoice) {
		InvoiceForm form = new InvoiceForm(this, false);
		addDocumentTab(I18n.i18n("GroupInvoice.DocumentTitle", "Group invoice") + " " + invoice.getNumber(),
				form, invoice, DocumentType.INVOICE);
	}

	private void addCreditNoteTab(Invoice invoice) {
		CreditNoteForm form = new CreditNoteForm(this, false);
		addDocumentTab(invoice.getDocumentTitle() + " " + invoice.getNumber(),
				form, invoice, DocumentType.INVOICE);
	}

	private void addQuotationTab(Quotation quotation) {
		QuotationForm form = new QuotationForm(this, false);
		addDocumentTab(DocumentType.QUOTATION.toLocalizedString() + " " + quotation.getNumber(),
				form, quotation, DocumentType.QUOTATION);
	}
	
	private void addReverseTab(ReverseEvent event) {
		ReverseForm form = new ReverseForm(this, false);
		addDocumentTab(DocumentType.REVERSE.toLocalizedString() + " " + data.getNumber(),
				form, event);
	}

	private void addReverseReturnTab(ReturnReverseEvent event) {
		ReverseReturnForm form = new ReverseReturnForm(this, false);
		addDocumentTab(DocumentType.REVERSE_RETURN.toLocalizedString() + " " + data.getNumber(),
				form, event);
	}

	private void addLeaseTab(LeaseEvent event) {
		LeaseForm form = new LeaseForm(this, false);
		addDocumentTab(DocumentType.LEASE.toLocalizedString() + " " + data.getNumber(),
				form, event);
	}

	private void addLeaseReturnTab(ReturnLeaseEvent event) {
		LeaseReturnForm form = new LeaseReturnForm(this, false);
		addDocumentTab(DocumentType.LEASE_RETURN.toLocalizedString() + " " + data.getNumber(),
				form, event);
	}
	
	@Override
	protected void updateDiscountsForm(SalesOrder data, boolean clone) {
		orderLinesForm.updateDiscountsForm(data, clone);
	}

	/**
	 * Does nothing until the lines form exists. The catalog comes from the vendor when one is
	 * selected, otherwise from the current workstation.
	 */
	@Override
	protected void updateOrderLinesTable(SalesOrder data) {
		if (orderLinesForm == null) return;
		updateCatalogOnOrderLinesForm(getVendor() == null ? Workstation.currentWorkstation().getCatalog() :
			Catalog.findCatalogFromPartySummary(getVendor()));
		orderLinesForm.updateTable(getOrderLineCopies());
	}

	/**
	 * Save path. Checks run first and may throw before any transaction opens; all entity changes
	 * then happen in one transaction, and the entity is refreshed after commit.
	 */
	@Override
	public SalesOrder updateData(boolean ask) {
		super.updateData(ask);
		
		// An inventory is required for every order type, group orders included.
		if (basicsForm.getInventory() == null) {
			throw new ValidationException(
					I18n.i18n("SalesOrderBasicsForm.InventoryNotSelected", "You have to select an inventory"));
		}

		// Only group orders may be saved without lines of their own.
		boolean isGroupOrder = basicsForm.getSalesOrderType() == SalesOrderType.GROUP;
		if (!isGroupOrder && getOrderLinesForm().isEmpty()) {
			throw new BusinessException(I18n.i18n("SalesOrder.NoOrderLines", "Order must have at least one order line!"));
		}

		// Checks that apply only to an existing order: the payment warning, validation of the
		// valid invoice by its document tab form, and a stock recheck when the form is modified
		// and some lines were already dispatched.
		if (data != null) {
			Invoice validInvoice = data.getValidInvoice();
			
			warnIfPaymentsNotAdjusted();
			if (validInvoice != null) {
				documentTabsHelper.getDocumentForm(validInvoice).validateZdavp(validInvoice);
			}
			
			if (isModified() && !data.getDispatchedOrderLines().isEmpty()) {
				recheckAvailableQuantities();
			}
		}
		
		// If anything below throws before commit, the finally block sees an active transaction and
		// rolls it back, so a partly applied save is not committed.
		Transaction tx = session.beginTransaction();

		try {
		if (!isGroupOrder) {
			// Ends any cell edit in progress so its value reaches the line copies before they are
			// written to the order.
			stopOrderLineFormEditing();
		}
		
		// Captured before basicsForm.updateData, which returns the entity to use from here on and
		// may be a new one when data was null.
		boolean isNewOrder = data == null;
		
		try {
			data = basicsForm.updateData(session, data);
		} catch (UserException ex) {
			throw ex;
		}

		if (!isGroupOrder) {
			if (orderLinesForm != null) {
				orderLinesForm.updateData(data, getOrderLineCopies());
			}
			
			// Non-taxable turnover stores net prices and no tax. For example, a line at net 10 and
			// gross 12.20 ends with gross 10 and no tax.
			if (data.getTurnoverType() != SalesOrderTurnoverType.TAXABLE) {
				for (OrderLine orderLine : getOrderLineCopies()) {
					orderLine.setGrossUnitPrice(orderLine.getNetUnitPrice());
					orderLine.setTaxOnLine(null);
				}
			}
		}

		if (!isGroupOrder) {
			// The edited copies replace the original lines in the entity's collection; group
			// orders skip this because they have no lines in the form.
			getOrderLineCopies().replaceOriginalsWithCopies(data.getOrderLines());
		}
				
		// Creates paymentsForm if the payments tab was never opened, because
		// paymentsForm.updateData is called unconditionally on the next line.
		paymentsFormFactory.createComponent();
		paymentsForm.updateData(data);
		documentTabsHelper.updateDataFromDocumentTabs();
		attachmentsForm.updateData(data);

		// Invoice lines and payments, and then the quotation, are brought in line with the order's
		// updated lines.
		updateInvoiceLinesAndPayments(data);
		updateQuotation(data);
		
		// Every type other than SALE is marked processed on every save.
		if (data.getSalesOrderType() != SalesOrderType.SALE) {
			data.setProcessed(true);
		}
		
		// Since && binds tighter than ||, the condition reads: new order, or (no dispatch events
		// and not cancelled). Write-offs, representation and both consumption types are therefore
		// dispatched at the received date automatically, but only once.
		if ((data.getSalesOrderType() == SalesOrderType.WRITE_OFF ||
				data.getSalesOrderType() == SalesOrderType.REPRESENTATION ||
				data.getSalesOrderType() == SalesOrderType.CONSUMPTION ||
				data.getSalesOrderType() == SalesOrderType.INTERNAL_CONSUMPTION) &&
				(isNewOrder ||
						data.getDispatchEvents().isEmpty() && !data.isCancelled())) {
			data.dispatch(data.getDateReceived());
		}

		updateDispatchEvents();
		
		// Reverse and lease stock leaves from the inventory chosen in the basics form, and the
		// matching returns go back into that same inventory.
		if (data.getSalesOrderType() == SalesOrderType.REVERSE) {
			ReverseEvent reverseEvent = data.getReverseEvent();
			if (reverseEvent != null) {
				reverseEvent.setFromInventory(getDefaultInventory());
			}
			ReturnReverseEvent returnEvent = data.getReturnReverseEvent();
			if (returnEvent != null) {
				returnEvent.setToInventory(getDefaultInventory());
			}
		} else if (data.getSalesOrderType() == SalesOrderType.LEASE) {
			LeaseEvent leaseEvent = data.getLeaseEvent();
			if (leaseEvent != null) {
				leaseEvent.setFromInventory(getDefaultInventory());
			}
			ReturnLeaseEvent returnLeaseEvent = data.getReturnLeaseEvent();
			if (returnLeaseEvent != null) {
				returnLeaseEvent.setToInventory(getDefaultInventory());
			}
		}
		
		// Every line is given the order's timestamp, including lines that already existed.
		for (OrderLine orderLine : data.getOrderLines()) {
			orderLine.setCreatedTimestamp(data.getTimestamp());
		}
		data.save(session);
		
		// Inventory is recalculated inside the same transaction, so a failure here rolls back the
		// order save as well.
		InventoryUtils.recalculateInventory(session);
		
		tx.commit();

		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}

		// Reloads the order from the database after commit, so the form reflects the stored state.
		session.refresh(data);
		
		return data;
	}

	/**
	 * Sums, per inventory and product type, the quantities already dispatched on this order. The
	 * sums are passed to the availability lookup as additional quantities for that inventory. For
	 * example, dispatched lines of 2 and 3 of one product in one inventory give 5. On the first
	 * line of each product the map returns null, and that null is passed to Quantity.add.
	 */
	private void recheckAvailableQuantities() {
		if (orderLinesForm == null) return;
		
		Map<Inventory, Map<ProductType, Quantity>> additionalQuantities = new HashMap<Inventory, Map<ProductType, Quantity>>(); 
		for (OrderLine orderLine : data.getDispatchedOrderLines()) {
			ProductType productType = orderLine.getProductType();
			Map<ProductType, Quantity> additionalQuantitiesInInventory = additionalQuantities.get(orderLine.getInventory());
			if (additionalQuantitiesInInventory == null) {
				additionalQuantitiesInInventory = new HashMap<ProductType, Quantity>();
				additionalQuantities.put(orderLine.getInventory(), additionalQuantitiesInInventory);
			}
			
			additionalQuantitiesInInventory.put(productType,
					getQuantity(productType, orderLine.getQuantity().getAmount()).add(
							additionalQuantitiesInInventory.get(productType)));
		}

		// Uses each line's own quantity as stored, whereas OrderLineQuantityProvider rebuilds the
		// amount in the product type's metric.
		ReadonlyDataProvider<OrderLine, Quantity> quantityProvider = new ReadonlyDataProvider<OrderLine, Quantity>() {
			@Override
			public Quantity getData(OrderLine orderLine) {
				return orderLine.getQuantity();
			}
		};

		checkAvailableQuantity(orderLinesForm.getOrderLines(), quantityProvider, additionalQuantities);
	}

	private Quantity getQuantity(ProductType productType, BigDecimal amount) {
		return new Quantity(amount, productType.getMetric());
	}

	/**
	 * True when the line itself, or the line it was copied from, is among the order's dispatched
	 * lines.
	 */
	@SuppressWarnings("unused")
	private boolean hasOriginalLineBeenDispatched(OrderLine orderLine) {
		Set<OrderLine> dispatchedOrderLines = data.getDispatchedOrderLines();
		return dispatchedOrderLines.contains(orderLine) || dispatchedOrderLines.contains(orderLine.getOriginalOrderLine());
	}

	/**
	 * A consignment takes stock from the vendor's first goods inventory and expects a
	 * ConsignmentEvent to exist, since the lookup result is used without a null check. Every other
	 * type is redispatched.
	 */
	private void updateDispatchEvents() {
		if (data.getSalesOrderType() == SalesOrderType.CONSIGNMENT) {
			List<Inventory> inventories = getVendorInventories();
			
			ConsignmentEvent consignmentEvent = CollectionUtils.findElement(data.getEvents(), ConsignmentEvent.class);
			consignmentEvent.setFromInventory(inventories.get(0));
			
		} else {
			data.redispatch(true);
		}
	}

	/**
	 * Shows an OK-only message and never aborts the save. It fires when payments were known before
	 * editing, the total changed, and the paid amount did not: a total of 100 raised to 120 with
	 * payments still at 100 triggers it.
	 */
	private void warnIfPaymentsNotAdjusted() {
		Money orderGrossTotal = getOrderGrossTotal();
		paymentsFormFactory.createComponent();
		Money amountPaid = paymentsForm.getAmountPaid();
		if (paymentsBeforeUpdate != null &&	orderGrossTotal != null && orderGrossTotal.compareTo(orderTotalBeforeUpdate) != 0 &&
				!ObjectUtils.isDifferent(amountPaid, paymentsBeforeUpdate)) {
			MgOptionPane.showConfirmDialog(this,
					I18n.i18n("SalesOrderForm.SaveOrderWithoutChangingPayments", 
							"Order total price has changed, but you have not amended payments. Check payments."),
					I18n.i18n("SalesOrderForm.SaveOrderWithoutChangingPaymentsTitle", "Save Order With Payments"),
					MgOptionPane.OptionType.OK_OPTION, false);
		}
	}

	/**
	 * Goods inventories of the vendor's organization unit. The exception guarantees a non-empty
	 * list, so callers may read element 0.
	 */
	private List<Inventory> getVendorInventories() {
		List<Inventory> inventories = InventoryDAO.getInstance(session).findByOrganizationUnitAndType(data.getVendor().getParty(), InventoryType.GOODS);
		if (inventories.size() == 0) {
			throw new BusinessException(I18n.i18n("SalesOrderForm.SelectedVendorWithoutInventoyException", 
					"Selected vendor has no inventory assigned!"));
		}
		return inventories;
	}

	/**
	 * The order rebuilds its invoice first and then the invoice's payments.
	 */
	private void updateInvoiceLinesAndPayments(SalesOrder order) {
		order.updateInvoice();
		order.updateInvoicePayments();
	}

	/**
	 * Each advance payment document gets the order's current lines in place of its own, and its
	 * totals are recalculated.
	 */
	@SuppressWarnings("unused")
	private void updateAdvancePayments(SalesOrder order) {
		for (AdvancePaymentDocument document : order.getAdvancePaymentDocuments()) {
			document.getOrderLines().clear();
			document.getOrderLines().addAll(order.getOrderLines());
			document.recalculateTotals();
		}
	}

	private void updateQuotation(SalesOrder order) {
		order.updateQuotation();
	}

	/**
	 * The payments form is checked only if it was ever created; otherwise only the basics form
	 * counts.
	 */
	@Override
	protected boolean areFormsModified(SalesOrder data) {
		return basicsForm.isModified(data) || paymentsForm != null && paymentsForm.isModified(data);
	}

	/**
	 * Payment editing depends on status alone: allowed for a new order and for INITIALIZING or
	 * OPEN orders.
	 */
	public boolean shouldEnablePaymentsForm() {
		return data == null || data.getStatus() == OrderStatus.INITIALIZING || data.getStatus() == OrderStatus.OPEN;
	}

	/**
	 * The argument can only be narrowed: a non-editable order, or one whose valid invoice date
	 * falls in a locked period for the vendor, is disabled whatever the caller asked for. The
	 * payments frame ignores the argument and follows shouldEnablePaymentsForm.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (data != null && !data.isEditable()) {
			enabled = false;
		}
		if (enabled && data != null && data.getVendorParty() != null && data.getValidInvoice() != null &&
				DataLockingUtils.isLocked(data.getVendorParty(), data.getValidInvoice().getDocumentTimestamp())) {
			// when date is locked, disable all
			enabled = false;
		}
		
		basicsForm.setEnabled(enabled);
		// Turnover type stays locked once a valid invoice exists, unless the default party allows
		// invoice revision.
		basicsForm.setTurnoverTypeEnabled(enabled && isEditingInvoiceFieldsAllowed());
		super.setEnabled(enabled);
		
		if (paymentsFormFrame != null) {
			paymentsFormFrame.setEnabled(shouldEnablePaymentsForm());
		}
	}

	/**
	 * Same invoice rule as the turnover type: with a valid invoice and no revision allowance,
	 * lines stay read-only even when the form is enabled.
	 */
	@Override
	protected void setOrderLinesFormEnabled(boolean enabled) {
		if (!isEditingInvoiceFieldsAllowed()) {
			enabled = false;
		}
		super.setOrderLinesFormEnabled(enabled);
	}

	private boolean isEditingInvoiceFieldsAllowed() {
		return data == null || !data.hasValidInvoice() || Party.defaultParty().isCanChangeInvoiceWithRevision();
	}

	/**
	 * The basics frame's state stands for the whole form; getOrderLinesForm copies it into a newly
	 * created lines form.
	 */
	@Override
	public boolean isEnabled() {
		return basicsFormFrame.isEnabled();
	}

	/**
	 * Order of steps: refuse if an advance payment document exists or the valid invoice is fiscal,
	 * confirm payment deletion (default NO), save pending edits, confirm cancelling the listed
	 * documents, reopen a closed order, and then in one transaction remove payments, cancel, save
	 * and recalculate inventory. Declining either prompt throws AbortActionException before
	 * anything is changed in the transaction.
	 */
	@Override
	public void voidOrder() {
		if (hasAdvancedPaymentDocument()) {
			throw new UserException(I18n.i18n("SalesOrderForm.VoidNotPossibleBecauseAdvancedPaymentDocument", 
					"Void is not possible because advanced payment document issued."));
		}
		Invoice invoice = data.getValidInvoice();
		if (invoice != null && invoice.isFiscalInvoice()) {
			throw new UserException(I18n.i18n("SalesOrderForm.VoidNotPossibleBecauseInvoiceIssued", 
					"Void is not possible because invoice issued."));
		}
		if (hasPayments()) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
					I18n.i18n("SalesOrderForm.VoidOrderAndDeletePayments",
							"This order contains payments. Would you really like to delete the payments and void the order?"),
					I18n.i18n("SalesOrderForm.VoidOrder", "Delete payments?"), MgOptionPane.OptionType.YES_NO_OPTION,
					MgOptionPane.MessageType.QUESTION_MESSAGE, MgOptionPaneAnswer.NO);
			if (answer == MgOptionPaneAnswer.NO) {
				throw new AbortActionException();
			}
		}

		// Unsaved edits are saved through the normal update path before cancelling, so the cancel
		// works on stored data.
		updateOrderIfModified(false);
		
		boolean containsNonVoidedDocuments = false;
		// Builds one line per document for the confirmation text, such as a newline, an indent,
		// the word Invoice and the invoice number; the dispatch documents follow in the same form.
		String invoiceLabel = invoice == null ? "" : 
				"\n    - " + I18n.i18n("SalesOrderForm.Invoice", "Invoice") + " " + invoice.getNumber();
		if (invoice != null) {
			containsNonVoidedDocuments = true;
		}

		StringBuilder sbuf = new StringBuilder();
		for (DispatchDocument dispatchDocument : data.getValidDispatchDocuments()) {
			sbuf.append("\n    - " + I18n.i18n("SalesOrderForm.DispatchDocument", "Dispatch document") + " " + dispatchDocument.getNumber());
			containsNonVoidedDocuments = true;
		}
		String dispatchDocumentLabel = sbuf.toString();
		
		// The confirmation is shown only when there are documents to cancel, and any answer other
		// than YES aborts.
		if (containsNonVoidedDocuments && MgOptionPane.showConfirmDialog(this,
				I18n.i18n("SalesOrderForm.OrderDocumentsWillBeCancelledMessage",
						"All issued documents (invoices, dispatch documents, ...) on this order will also be cancelled. Do you want to proceed?") +
						"\n" + I18n.i18n("SalesOrderForm.IssuedDocuments", "Issued documents:") + invoiceLabel + dispatchDocumentLabel,
				I18n.i18n("SalesOrderForm.OrderInvoicesWillBeCancelledTitle", "Cancel Order"),
				MgOptionPane.OptionType.YES_NO_OPTION) != MgOptionPaneAnswer.YES) {

			throw new AbortActionException();
		}
		
		// A closed order is reopened first, so the cancel step starts from an open order.
		if (data.getStatus() == OrderStatus.CLOSED) {
			data.reopen("");
		}
		
		Transaction tx = session.beginTransaction();
		try {
			data.removePayments(session);
			
			data.cancel("");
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

	/**
	 * Once the payments form exists it is asked, so unsaved payment edits count; otherwise the
	 * saved payments decide.
	 */
	private boolean hasPayments() {
		return paymentsForm == null ?
				data != null && !data.getPayments().isEmpty() : paymentsForm.hasPayments();
	}

	private boolean hasPaymentsWithoutInvoice() {
		return getUninvoicedPaymentsTotal().isPositive();
	}

	@Override
	protected boolean isDocumentActionButtonsPanelEnabled() {
		return true;
	}

	protected SalesOrder getSalesOrder() {
		return data;
	}
	
	protected Money getPaidTotal() {
		paymentsFormFactory.createComponent();
		return paymentsForm.getAmountPaid();
	}

	protected PartySummary getPurchaser() {
		return basicsForm.getPurchaser();
	}

	/**
	 * Gross total of the form's lines plus, for group orders, the sub-orders' gross total; for
	 * other orders Money.add gets null as the second term. Lines at 50 and sub-orders at 200 give
	 * 250.
	 */
	@Override
	protected Money getOrderGrossTotal() {
		return Money.add(getOrderLinesForm().getTotal().getSecond(),
				isGroupOrder() ? getSubOrdersForm().getGrossTotal() : null);
	}

	/**
	 * Timestamp of the first DispatchEvent among the saved order's events, or null for an unsaved
	 * or undispatched order.
	 */
	public Date getDispatchDate() {
		if (data == null) {
			return null;
		}
		DispatchEvent dispatchEvent = CollectionUtils.findElement(data.getEvents(), DispatchEvent.class);
		return dispatchEvent == null ? null : dispatchEvent.getTimestamp();
	}

	public void showInvoice(Invoice invoice) {
		documentTabsHelper.selectTabForDocument(invoice);
	}

	public void showAdvancePaymentDocument(AdvancePaymentDocument advancePaymentDocument) {
		documentTabsHelper.selectTabForDocument(advancePaymentDocument);
	}

	public void showQuotation(Quotation quotation) {
		documentTabsHelper.selectTabForDocument(quotation);
	}

	public void showDispatchDocument(DispatchDocument dispatchDocument) {
		documentTabsHelper.selectTabForDocument(dispatchDocument);
	}

	public PartySummary getVendor() {
		return basicsForm.getVendor();
	}

	public PartySummary getSalesAgent() {
		return basicsForm.getSalesAgent();
	}

	@Override
	protected SalesOrderSummary createDataSummary() {
		return new SalesOrderSummary(data);
	}

	@Override
	public Inventory getDefaultInventory() {
		return basicsForm.getInventory();
	}

	@Override
	public Collection<Inventory> getInventories(OrderLine orderLine) {
		return basicsForm.getInventories();
	}

	/**
	 * The report data is closed in finally, even if showing the report throws.
	 */
	private void printReportByReceivers() {
		ReportData reportData = new OrdersWithoutInvoiceReport(new OrdersWithoutInvoiceReportDataSource(data));
		try {
			JasperUtils.showReport(this, reportData);
		} finally {
			reportData.close();
		}
	}

	/**
	 * An IOException becomes a UserException carrying its message, after the stack trace is
	 * printed.
	 */
	private void exportReportByReceivers() {
		ExportOrderByReceivers report = ExportOrderByReceiversProvider.getReport(data);
		try {
			report.export();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UserException(I18n.i18n("SalesOrderForm.ExportByReceiver.ExportError", "Error writing to CSV file") +
					"\n" + e.getLocalizedMessage());
		}
	}

	private void exportReportByReceivers2() {
		ExportOrderByReceivers report = ExportOrderByReceiversProvider.getReport2(data);
		try {
			report.export();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UserException(I18n.i18n("SalesOrderForm.ExportByReceiver.ExportError", "Error writing to CSV file") +
					"\n" + e.getLocalizedMessage());
		}
	}

	public Date getDateCreated() {
		return basicsForm.getDateCreated();
	}

	public SalesOrderType getSalesOrderType() {
		return basicsForm.getSalesOrderType();
	}

	/**
	 * The object argument is ignored: every call returns this form's current dispatch date, and
	 * writes are dropped.
	 */
	public DataProvider<Date> getDispatchDateProvider() {
		return new DataProvider<Date>() {
			@Override
			public Date getData(Object object) {
				return getDispatchDate();
			}

			@Override
			public void setData(Object object, Date date) {
				// read only
			}
		};
	}

	/**
	 * Builds the payments form and frame once, loads the order current at that moment, and sets
	 * the frame's enabled state from the order status; later calls return the same frame.
	 */
	private class PaymentsFormFactory implements ComponentFactory {
		@Override
		public Component createComponent() {
			if (paymentsForm == null) {
				paymentsForm = new PaymentsForm(SalesOrderForm.this);
				paymentsForm.updateForm((Order) data);
				paymentsFormFrame = new JDisablableFrame(paymentsForm);
				paymentsFormFrame.setEnabled(shouldEnablePaymentsForm());
			}
			return paymentsFormFrame;
		}
	}
	
	private class SubOrdersFormComponentFactory implements ComponentFactory {
		@Override
		public Component createComponent() {
			return getSubOrdersForm();
		}
	}

	/**
	 * Organizations that are not non-fiscal need a number-uniqueness trigger on the
	 * advance_payment_documents table. The paid total comes from the payments form, so unsaved
	 * payments count; null or zero blocks the receipt.
	 */
	private class IssueAdvancePaymentValidator implements Validator {
		@Override
		public void validate(Object obj) throws ValidationException {
			if (!Party.defaultParty().isNonFiscalParty()) {
				boolean hasReceiptNumberCheckTrigger = HibernateUtils.triggerExists(getSession(),
						"check_advanced_payment_document_number_uniqueness_trigger", "advance_payment_documents");
				if (!hasReceiptNumberCheckTrigger) {
					throw new ValidationException(I18n.i18n("SalesOrderForm.MissingAdvancePaymentReceiptNumberTrigger",
							"Missing check_advanced_payment_document_number_uniqueness_trigger. Document can not be issued. Please contact Examplesoft."));
				}
			}
			if (getPaidTotal() == null || getPaidTotal().isZero()) {
				throw new ValidationException(I18n.i18n("SalesOrderForm.AdvancePaymentReceiptCanBeIssuedOnlyWhenThereAreActualPayments",
					"Receipt of advance payment cannot be issued, since there are no payments on this order."));
			}
		}
	}

	/**
	 * Creates the payments form if needed so the answer reflects the form's current payments.
	 */
	private boolean hasOnlyWireTransferPayments() {
		paymentsFormFactory.createComponent();
		return paymentsForm.hasOnlyWireTransferPayments();
	}

	/**
	 * Checks run in this order: workstation may issue receipts, the clock is plausible,
	 * fiscalisation checks (the vendor and current-user checks are skipped in sales-book mode),
	 * and finally the order's own invoice rules when it is saved. The sales agent is read from the
	 * saved order if there is one, otherwise from the form.
	 */
	private class IssueInvoiceValidator implements Validator {
		@Override
		public void validate(Object obj) throws ValidationException {
			WorkstationValidator.getInstance().validateIfCanIssueReceipt();
			checkSystemTime();
			
			if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
				FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
				if (!salesBookMode) {
					manager.validateVendorSameAsCurrentOrgUnit(getVendorParty());
					if (data != null) {
						manager.ensureSalesAgentSameAsCurrentUser(data, SalesOrderForm.this);
					}
				}
				manager.validateSalesAgent(data != null ? data.getSalesAgentParty() : getSalesAgentParty());
			}
			
			if (data != null) {
				data.checkIfInvoiceCanBeIssued(false);
			}
		}

		private void checkSystemTime() {
			// A clock year below the fixed threshold is taken as a sign of a wrong system date.
			if (DateUtils.getCurrentYear() < 2017) {
				throw new ValidationException(I18n.i18n("IssueReceiptProcess.SystemTimeCorrupted",
						"System time is probably corrupted. Please check date/clock settings on your computer."));
			}
		}
	}

	/**
	 * Stock is checked only when the invoice also acts as a dispatch document.
	 */
	private class IssueInvoicePostFormValidator implements Validator<InvoiceForm> {
		@Override
		public void validate(InvoiceForm form) throws ValidationException {
			if (form.isServeAsDispatchDocument()) {
				checkAvailableQuantities();
			}
		}
	}
	
	/**
	 * An unsaved order checks every line in the form. A saved order checks only its undispatched
	 * lines as stored, not pending edits in the form.
	 */
	private void checkAvailableQuantities() {
		if (data == null) {
			checkAvailableQuantity(getOrderLinesForm().getOrderLines(), new OrderLineQuantityProvider());
		} else {
			checkAvailableQuantity(data.getUndispatchedOrderLines(), new OrderLineQuantityProvider());
		}
	}

	private class IssueQuotationValidator implements Validator {
		@Override
		public void validate(Object obj) throws ValidationException {
			if (data != null) {
				data.checkIfQuotationCanBeIssued();
			}
		}
	}

	/**
	 * Also used for the lease button, so issuing a lease runs the reverse rules. A stock check
	 * always follows, even for an unsaved order.
	 */
	private class IssueReverseValidator implements Validator {
		@Override
		public void validate(Object obj) throws ValidationException {
			if (data != null) {
				data.checkIfReverseCanBeIssued();
			}
			
			checkAvailableQuantities();
		}
	}

	/**
	 * Shared by reverse return and lease return, so both run the reverse-return rule; neither
	 * checks stock.
	 */
	private class IssueReverseReturnValidator implements Validator {
		@Override
		public void validate(Object obj) throws ValidationException {
			if (data != null) {
				data.checkIfReverseReturnCanBeIssued();
			}
		}
	}

	private class IssueDispatchDocumentValidator implements Validator {
		@Override
		public void validate(Object obj) throws ValidationException {
			if (data != null) {
				data.checkIfDispatchDocumentCanBeIssued();
			}
		}
	}

	/**
	 * Only the lines chosen in the dispatch form are checked against stock.
	 */
	private class IssueDispatchDocumentPostFormValidator implements Validator<DispatchDocumentForm> {
		@Override
		public void validate(DispatchDocumentForm form) throws ValidationException {
			checkAvailableQuantity(form.getSelectedOrderLines(), new OrderLineQuantityProvider());
		}
	}
	
	/**
	 * Rebuilds each quantity in the product type's metric, whatever metric the line's quantity
	 * carries.
	 */
	private static class OrderLineQuantityProvider implements ReadonlyDataProvider<OrderLine, Quantity> {
		@Override
		public Quantity getData(OrderLine orderLine) {
			return new Quantity(orderLine.getQuantity().getAmount(), orderLine.getProductType().getMetric());
		}
	}

	public Party getVendorParty() {
		return getVendor() == null ? null : getVendor().getParty();
	}

	public Party getSalesAgentParty() {
		return getSalesAgent() == null ? null : getSalesAgent().getParty();
	}

	public Set<ServicePoint> getServicePoints() {
		if (data != null) {
			return data.getServicePoints();
		}
		return null;
	}

	/**
	 * The sub-orders form is created on first call with the current order. Later order changes
	 * reach it through updateForm.
	 */
	private SubOrdersForm getSubOrdersForm() {
		if (subOrdersForm == null) {
			subOrdersForm = new SubOrdersForm();
			subOrdersForm.setOrder(data);
		}
		return subOrdersForm;
	}

	/**
	 * Same check with no extra quantities credited to any inventory.
	 */
	private void checkAvailableQuantity(Iterable<OrderLine> orderLines, ReadonlyDataProvider<OrderLine, Quantity> quantityProvider) {
		checkAvailableQuantity(orderLines, quantityProvider, Collections.<Inventory, Map<ProductType, Quantity>>emptyMap());
	}
	
	/**
	 * With ALLOWED nothing is checked. Otherwise lines are summed per inventory and product type.
	 * Each product is checked with the quantities of products already checked in the same
	 * inventory, then added to that map. With products A and B in one inventory, whichever HashMap
	 * iteration yields second is checked with the first one's quantity included.
	 */
	private void checkAvailableQuantity(Iterable<OrderLine> orderLines, ReadonlyDataProvider<OrderLine, Quantity> quantityProvider,
			Map<Inventory, Map<ProductType, Quantity>> additionalQuantities) {
		// find out if we are configured to check for sufficient quantities
		
		NegativeStockSaleOption negativeStockSaleOption = OrganizationUnitSettings.getInstance().getNegativeStockSaleOption();
		if (negativeStockSaleOption == NegativeStockSaleOption.ALLOWED) {
			// we are not checking quantities
			return;
		}
		
		Map<Inventory, Map<ProductType, Quantity>> map = getInventoryToProductTypeToQuantityMap(orderLines, quantityProvider);

		for (Map.Entry<Inventory, Map<ProductType, Quantity>> entry : map.entrySet()) {
			Inventory inventory = entry.getKey();
			Map<ProductType, Quantity> alreadyCheckedQuantities = new HashMap<ProductType, Quantity>();
			Map<ProductType, Quantity> additionalQuantitiesInInventory = ObjectUtils.coalesce(
					additionalQuantities.get(inventory),
					Collections.<ProductType, Quantity>emptyMap());
					
			Map<ProductType, Quantity> quantities = entry.getValue();
			for (Map.Entry<ProductType, Quantity>  entry2 : quantities.entrySet()) {
				checkProductTypeStock(entry2.getKey(), inventory, entry2.getValue(),
						alreadyCheckedQuantities, additionalQuantitiesInInventory);
				alreadyCheckedQuantities.put(entry2.getKey(), entry2.getValue());
			}
		}
	}

	/**
	 * Two lines of product P in inventory I, with quantities 2 and 3, give {I: {P: 5}}. The first
	 * add for a product receives null from the inner map.
	 */
	private Map<Inventory, Map<ProductType, Quantity>> getInventoryToProductTypeToQuantityMap(
						Iterable<OrderLine> orderLines, ReadonlyDataProvider<OrderLine, Quantity> quantityProvider) {
		// collect quantities into map: inventory -> map productType -> quantity
		Map<Inventory, Map<ProductType, Quantity>> map = new HashMap<Inventory, Map<ProductType, Quantity>>();
		for (OrderLine orderLine : orderLines) {
			Map<ProductType, Quantity> quantities = map.get(orderLine.getInventory());
			if (quantities == null) {
				quantities = new HashMap<ProductType, Quantity>();
				map.put(orderLine.getInventory(), quantities);
			}
			ProductType productType = orderLine.getProductType();
			Quantity quantity = quantityProvider.getData(orderLine);
			
			quantities.put(productType, quantity.add(quantities.get(productType)));
		}
		return map;
	}

	/**
	 * Products kept without inventory, and zero or negative quantities such as returns, are never
	 * checked. When the request exceeds stock (7 requested, 5 available), NOT_ALLOWED throws a
	 * ValidationException naming both amounts, ALLOWED_WITH_WARNING lets the user continue or
	 * abort, and any other option value aborts without a message.
	 */
	private void checkProductTypeStock(ProductType product, Inventory inventory, Quantity requestedQuantity,
			Map<ProductType, Quantity> requestedQuantities, Map<ProductType, Quantity> additionalQuantities) {
		// find out if we are configured to check for sufficient quantities
		NegativeStockSaleOption negativeStockSaleOption = OrganizationUnitSettings.getInstance().getNegativeStockSaleOption();

		if (product.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
			return;
		}
		if (requestedQuantity.isNegative() || requestedQuantity.isZero()) {
			return;
		}

		Quantity amountOnStock = getProductQuantityOnStock(product, inventory,
				requestedQuantities, additionalQuantities);
		if (requestedQuantity.compareTo(amountOnStock) > 0) {
			if (negativeStockSaleOption == NegativeStockSaleOption.NOT_ALLOWED) {
				throw new ValidationException(
						I18n.i18n("SalesOrderForm.NegativeStockError",
								"The requested quantity ({0}) of product {1} exceeds the available quantity on stock.\nQuantity on stock is only {2}.",
								requestedQuantity, product.getName(), amountOnStock));
			} else if (negativeStockSaleOption == NegativeStockSaleOption.ALLOWED_WITH_WARNING) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
						I18n.i18n("SalesOrderForm.NegativeStockQuestion",
								"The requested quantity ({0}) of product {1} exceeds the available quantity on stock.\nQuantity on stock is only {2}.\n\nDo you still want to issue the document?",
								requestedQuantity, product.getName(), amountOnStock),
						I18n.i18n("SalesOrderForm.NegativeStockTitle", "Insufficient quantity on stock"),
						MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
				if (answer == MgOptionPaneAnswer.NO) {
					throw new AbortActionException();
				}
			} else {
				throw new AbortActionException();
			}
		}
	}

	/**
	 * Availability is computed for the current moment, taking into account the quantities already
	 * requested and the additional quantities passed in.
	 */
	private Quantity getProductQuantityOnStock(ProductType product, Inventory inventory, 
			Map<ProductType, Quantity> requestedQuantities, Map<ProductType, Quantity> additionalQuantities) {
		return product.getAmountAvailable(inventory, new Date(), requestedQuantities, false, additionalQuantities);
	}

	/**
	 * Writes the whole order at once in its own transaction, bypassing updateData and its
	 * validation, then rebuilds the form.
	 */
	public void updateNumberOfGuests(int numberOfGuests) {
		data.setNumberOfGuests(numberOfGuests);
		Transaction tx = session.beginTransaction();
		data.save(session);
		tx.commit();
		updateForm(false);
	}

	/**
	 * Same direct save as updateNumberOfGuests, but the form is not rebuilt afterwards.
	 */
	public void updateDeliveryReceiver(PartySummary deliveryReceiver) {
		data.setDeliveryReceiver(deliveryReceiver);
		Transaction tx = session.beginTransaction();
		data.save(session);
		tx.commit();
	}
	
	/**
	 * Paid minus invoiced. The paid amount comes from the payments form when it exists (null
	 * counts as zero), otherwise from the saved order. Paid 150 and invoiced 100 give 50, which
	 * lets an advance payment receipt be issued; a new order gives 0.
	 */
	public Money getUninvoicedPaymentsTotal() {
		Money invoicedTotal = data != null ? data.getInvoicedAmount() : Money.ZERO;
		Money paidAmount = paymentsForm == null ?
				(data != null ? data.getAmountPaid() : Money.ZERO) :
					ObjectUtils.coalesce(paymentsForm.getAmountPaid(), Money.ZERO);
		return paidAmount.subtract(invoicedTotal);
	}

}
