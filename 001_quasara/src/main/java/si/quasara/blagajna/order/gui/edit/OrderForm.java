/*
 * Builds the abstract Swing edit form for an order: a collapsible basics panel sits above a tabbed
 * pane holding the order lines, one tab per issued document or event, the order history and the
 * attachments. updateForm pushes the loaded order into every sub-form, takes a snapshot of its
 * lines for later change detection, rebuilds the document tabs and enables editing as FormUtils
 * allows. Status changes, document issuing, voiding, restoring and printing each run in a
 * Hibernate transaction on the form's shared session and end with updateFormAndRefreshTable, which
 * redisplays the order and fires "RefreshRow". Issued invoices and advance payment documents also
 * pass through the fiscalisation manager before and after the commit.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.jetbrains.annotations.Nullable;

import si.quasara.analytics.TraceIdGenerator;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.ArrowIcon;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.FormUtils;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Entity;
import si.quasara.common.data.Language;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.OkCancelDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

/**
 * Base edit form for orders.
 * Non final methods are made as hook methods for subclasses.
 * <p/>
 * Form consists of:
 * basics panel (OrderBasicsForm, optionally an additional basics panel)
 * tabs:
 *  - order lines (OrderLinesForm with document action buttons)
 *  - document tabs (one per issued document or event)
 *  - OrderEventsForm
 *  - AttachmentsForm
 */
public abstract class OrderForm<ORDER extends Order, SUMMARY extends OrderSummary, ORDER_BASICS_FORM extends OrderBasicsForm<ORDER>, ORDER_LINES_FORM extends OrderLinesForm>
		extends SummaryAbstractEditForm<ORDER, SUMMARY> {

	/**
	 * Shown only while the basics form is collapsed; setBasicsFormExpanded always sets its
	 * visibility to the opposite of basicsFormFrame's.
	 */
	private JPanel compressedBasicsPanel;
	protected JDisablableFrame basicsFormFrame;
	protected ORDER_BASICS_FORM basicsForm;
	protected JSuperTabbedPane tabbedPane;
	private JPanel orderLinesTab;
	protected ORDER_LINES_FORM orderLinesForm;
	protected OrderEventsForm orderEventsForm;
	protected AttachmentsForm attachmentsForm;
	/**
	 * Snapshot of the order lines taken at the start of each updateForm; orderLinesWereModified
	 * and isOrderLinesWereAdded compare the lines form against it.
	 */
	private OrderLineCopyList orderLineCopies;
	/**
	 * Read back through getAmendReason; updateAmendReasonField clears it on every updateForm, so a
	 * note never carries over to another order.
	 */
	private MgTextField amendReasonField;
	private JPanel amendReasonPanel;
	/**
	 * Created empty here; addAdditionalButtons places it in the right-hand button panel, where
	 * issue buttons can be added to it.
	 */
	protected JPanel issueButtonsPanel;

	/**
	 * Built lazily in getOrderLinesTab; its listener has no document form, so print or send
	 * actions from it use the order's printable event.
	 */
	private DocumentActionButtonsPanel documentActionButtonsPanel;
	/**
	 * May stay null: updatePaymentsForm skips it then, but showPayment dereferences it without a
	 * check.
	 */
	protected PaymentsForm paymentsForm;
	protected ComponentFactory paymentsFormFactory;
	/**
	 * Field initialisers run after super(title) returns but before the constructor body, so the
	 * helper already exists when the tabs are built.
	 */
	protected DocumentTabsHelper documentTabsHelper = new DocumentTabsHelper();

	/**
	 * Wraps the optional extra basics panel in the SOUTH slot of basicsPanel; each
	 * setAdditionalBasicsPanel call replaces it.
	 */
	private JPanel additionalBasicsFrame;
	private JPanel basicsPanel;

	/**
	 * The tabbed pane calls getOrderLinesTab and thus the abstract getOrderLinesForm during this
	 * constructor, so subclass implementations run before the subclass's own fields are
	 * initialised.
	 */
	protected OrderForm(String title) {
		super(title);

		setLayout(new BorderLayout(0, 5));
		add(createBasicsPanel(), BorderLayout.NORTH);
		add(createTabbedPane());

		// Both panels are built after the main layout; issueButtonsPanel must exist before
		// addAdditionalButtons adds it to the button row.
		createAmendReasonPanel();
		createIssueButtonsPanel();
	}

	private void createIssueButtonsPanel() {
		// Left-aligned, with a 3 pixel gap between issue buttons and no vertical gap.
		issueButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
	}

	private void createAmendReasonPanel() {
		amendReasonPanel = new JPanel(new BorderLayout(5, 0));
		amendReasonField = new MgTextField("", 20);

		// The label takes the WEST slot and the text field stretches across the CENTER.
		amendReasonPanel.add(new MgLabel(
				I18n.widgetI18n("OrderForm.AmendReasonLabel", "Add the following note to all my changes:")),
				BorderLayout.WEST);
		amendReasonPanel.add(amendReasonField, BorderLayout.CENTER);
	}

	private JSuperTabbedPane createTabbedPane() {
		// The subclass below lets a double click on any tab header collapse or expand the basics
		// form.
		tabbedPane = new ExpandableSuperTabbedPane();
		// The order lines tab is always index 0; selectDocumentForm falls back to that index when
		// no matching document tab exists.
		tabbedPane.addTab(I18n.i18n("OrderForm.OrderLinesTabTitle", "Order Lines"), getOrderLinesTab());

		// Document tabs are later inserted just before this tab, so the final order is lines,
		// documents, events, then attachments.
		orderEventsForm = createOrderEventsForm();
		tabbedPane.addTab(orderEventsForm.getTitle(), orderEventsForm);

		// The attachments form is created even when the module is disabled, because updateForm,
		// setEnabled and isModified call it without a null check.
		attachmentsForm = createAttachmentsForm();
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ATTACHMENTS))
			tabbedPane.addTab(attachmentsForm.getTitle(), attachmentsForm);

		return tabbedPane;
	}

	protected OrderEventsForm createOrderEventsForm() {
		return new OrderEventsForm();
	}

	private JPanel createBasicsPanel() {
		// createBasicsForm is a subclass hook; setOrderForm gives the basics form a reference back
		// to this form.
		basicsForm = createBasicsForm();
		basicsForm.setOrderForm(this);
		// A status picked in the combo box can be persisted at once by
		// StatusComboBoxActionListener, not only at the next save.
		basicsForm.getStatusComboBox().addActionListener(new StatusComboBoxActionListener());
		// Changing the main partner refreshes the window title, which shows the partner's name.
		basicsForm.getMainPartnerField().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateTitle();
			}
		});

		// The frame's visibility is what isBasicsFormExpanded reports.
		basicsFormFrame = new JDisablableFrame(basicsForm);

		compressedBasicsPanel = createCompressedBasicsPanel();

		// The compressed notice sits above the frame; only one of the two is visible at any time.
		basicsPanel = new JPanel(new BorderLayout());
		basicsPanel.add(compressedBasicsPanel, BorderLayout.NORTH);
		basicsPanel.add(basicsFormFrame);

		return basicsPanel;
	}

	public ORDER_BASICS_FORM getBasicsForm() {
		return basicsForm;
	}

	/**
	 * Any earlier extra panel is removed first; passing null only removes it and adds nothing.
	 */
	public void setAdditionalBasicsPanel(JComponent additionalPanel) {
		if (additionalBasicsFrame != null)
			basicsPanel.remove(additionalBasicsFrame);

		if (additionalPanel != null) {
			// 6 pixel gap under a separator and a 4 pixel empty top border divide the extra panel
			// from the basics form.
			additionalBasicsFrame = new JPanel(new BorderLayout(0, 6));
			additionalBasicsFrame.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			additionalBasicsFrame.add(new JSeparator(), BorderLayout.NORTH);
			additionalBasicsFrame.add(additionalPanel);
			basicsPanel.add(additionalBasicsFrame, BorderLayout.SOUTH);
		}
	}

	private JPanel createCompressedBasicsPanel() {
		JPanel compressedBasicsPanel = new JPanel(new BorderLayout(5, 5));
		compressedBasicsPanel.add(new MgLabel(
				I18n.widgetI18n("OrderForm.ContractedBasicsPanelLabel",
						"The basic information about this order is hidden, so it's order lines are more clearly visible.")));

		MgButton expandButton = new MgButton(
				I18n.widgetI18n("OrderForm.ExpandBasicsButton", "Show basic order info"));
		expandButton.setIcon(new ArrowIcon(expandButton, false));
		expandButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setBasicsFormExpanded(true);
			}
		});
		compressedBasicsPanel.add(expandButton, BorderLayout.WEST);
		// Hidden at first; it appears only when setBasicsFormExpanded(false) hides the frame.
		compressedBasicsPanel.setVisible(false);
		return compressedBasicsPanel;
	}

	protected abstract AttachmentsForm createAttachmentsForm();

	public void setPaymentsFormFactory(ComponentFactory paymentsFormFactory) {
		this.paymentsFormFactory = paymentsFormFactory;
	}

	public ComponentFactory getPaymentsFormFactory() {
		return paymentsFormFactory;
	}

	@Override
	public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
		// The issue buttons panel is appended after whatever the superclass put in the right
		// panel.
		super.addAdditionalButtons(leftPanel, rightPanel);
		rightPanel.add(issueButtonsPanel);
	}

	protected MutableListModel getOrderLinesListModel() {
		// Returns an empty model while the lines form does not exist yet, so callers never get
		// null.
		return orderLinesForm == null ? new MutableListModelListImpl(new ArrayList()) : orderLinesForm
				.getOrderLinesListModel();
	}

	/**
	 * Called from the tabbed pane on a double click on a tab header.
	 */
	public void toggleBasicsForm() {
		setBasicsFormExpanded(!isBasicsFormExpanded());
	}

	public void setBasicsFormExpanded(boolean expanded) {
		// The two panels are always set to opposite visibility, so exactly one of them is shown.
		basicsFormFrame.setVisible(expanded);
		compressedBasicsPanel.setVisible(!expanded);
	}

	public boolean isBasicsFormExpanded() {
		return basicsFormFrame.isVisible();
	}

	@Override
	public void updateForm(boolean isClone) {
		// The line snapshot is taken first, from the order as loaded; when cloning, the order
		// builds its own copy list.
		orderLineCopies = createOrderLineCopies(data, isClone);

		basicsForm.setDataAndUpdateForm(data, isClone);
		updateDiscountsForm(data, isClone);

		// For a clone, the basics and discounts forms still receive the source order with the
		// clone flag, but from here on every sub-form sees null, as for a new, unsaved order.
		if (isClone)
			data = null;
		updateOrderLinesTable(data);
		updatePaymentsForm(data);

		updateEventsForm(data);
		attachmentsForm.updateForm((HasAttachments) data);

		updateDocumentActionButtons(data);
		updateAmendReasonField(data);
		// Tabs are rebuilt only after data is final, so createDocumentTabs reads the right order;
		// the selected document tab is kept where it still exists.
		documentTabsHelper.recreateDocumentTabs();
		updateTitle();
		// A clone has null data here, so editability is decided as for a new order.
		setEnabled(FormUtils.isDataEditable(data));
	}

	/**
	 * Three cases: a clone gets the order's copy list, a new order (null) gets an empty list, and
	 * a saved order gets copies of its current lines.
	 */
	protected OrderLineCopyList createOrderLineCopies(ORDER data, boolean isClone) {
		if (isClone) {
			return data.createOrderLineCopyList();
		} else {
			if (data == null)
				return new OrderLineCopyList();
			else
				return data.getOrderLines().createCopies();
		}
	}

	private void updateDocumentActionButtons(ORDER order) {
		// The button flags are fixed and do not depend on the order passed in.
		getDocumentActionButtonsPanel().updateButtons(true, false, false, false);
	}

	private void updateAmendReasonField(ORDER order) {
		// The note field is shown only for saved orders in OPEN status; new, closed or cancelled
		// orders hide it.
		amendReasonPanel.setVisible(order != null && order.getStatus() == OrderStatus.OPEN);
		amendReasonField.setText("");
	}

	private void updateEventsForm(ORDER data) {
		if (orderEventsForm != null) {
			if (data == null) {
				// A new order shows an empty history table.
				orderEventsForm.updateTable(new HashSet<OrderHistoryEntry>());
			} else {
				// Events, invoices, quotations, received invoices and advance payment documents
				// are merged into one history list.
				List<OrderHistoryEntry> entries = new ArrayList<OrderHistoryEntry>();
				entries.addAll(data.getEvents());
				entries.addAll(data.getInvoices());
				entries.addAll(data.getQuotations());
				entries.addAll(data.getReceivedInvoices());
				entries.addAll(data.getAdvancePaymentDocuments());

				// Ascending by timestamp, for example an event at 10:00 lists before an invoice at
				// 10:05; a null timestamp would throw a NullPointerException.
				Collections.sort(entries, new Comparator<OrderHistoryEntry>() {
					@Override
					public int compare(OrderHistoryEntry o1, OrderHistoryEntry o2) {
						return o1.getHistoryEntryTimestamp().compareTo(o2.getHistoryEntryTimestamp());
					}
				});
				orderEventsForm.updateTable(entries);
			}
		}
	}

	private void updatePaymentsForm(ORDER data) {
		if (paymentsForm != null)
			paymentsForm.updateForm(data);
	}

	/**
	 * For partner "X" and number "42" the title becomes ": X (42)" after the prefix; a missing
	 * partner drops the ": X" part and an empty number drops the brackets.
	 */
	private void updateTitle() {
		String orderNumber = basicsForm.getNumberField().getText();
		PartySummary partner = basicsForm.getMainPartnerField().getPartySummary();
		String partnerName = partner == null ? null : partner.getName();

		String title = (partnerName == null ? "" : ": " + partnerName)
				+ (orderNumber == null || orderNumber.isEmpty() ? "" : " (" + orderNumber + ")");

		// Hardcoded users also see the order's trace id in the title, and it is copied to the
		// clipboard each time the title is refreshed.
		if (User.currentUser().isHardcoded()) {
			if (data != null) {
				String traceId = TraceIdGenerator.getInstance().forOrder((Order) data);
				title = title + " (traceId: " + traceId + ")";
				setClipboardContent(traceId);
			}
		}
		setTitle(getTitlePrefix() + title);
	}

	protected abstract String getTitlePrefix();

	@Override
	public void updateData() {
		// The no-argument version always asks, passing ask as true.
		updateData(true);
	}

	/**
	 * When the current cell edit cannot be finished, the order lines tab is selected so the user
	 * sees the faulty cell, and the exception is rethrown.
	 */
	protected void stopOrderLineFormEditing() {
		if (orderLinesForm != null) {
			try {
				orderLinesForm.stopEditing();
			} catch (UserException ex) {
				tabbedPane.setSelectedComponent(getOrderLinesTab());
				throw ex;
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Each sub-form is enabled or disabled separately, including every document tab; the
		// basics form and payments form are not touched here.
		setOrderLinesFormEnabled(enabled);
		if (orderEventsForm != null)
			orderEventsForm.setEnabled(enabled);
		attachmentsForm.setEnabled(enabled);
		for (DocumentForm documentForm : documentTabsHelper.getDocumentForms()) {
			documentForm.setEnabled(enabled);
		}
	}

	protected void setOrderLinesFormEnabled(boolean enabled) {
		if (orderLinesForm != null)
			orderLinesForm.setEnabled(enabled);
	}

	/**
	 * @param ask passed on to updateData
	 * @return false if the order was not updated, true if it was updated
	 */
	protected boolean updateOrderIfModified(boolean ask) {
		// Saves when the order is new (null) or when it is OPEN or INITIALIZING and modified; in
		// any other case it only ends the lines form's cell editing and returns false.
		if (data == null || ((((Order) data).getStatus() == OrderStatus.OPEN || ((Order) data).getStatus() == OrderStatus.INITIALIZING) && isModified())) {
			// The field is replaced by whatever updateData returns, so an override may return a
			// different or newly created order.
			data = updateData(ask);
			return true;
		} else {
			// Unlike stopOrderLineFormEditing, a failure here does not switch to the order lines
			// tab.
			if (orderLinesForm != null)
				orderLinesForm.stopEditing();
			return false;
		}
	}

	@Override
	public boolean isModified() {
		// Changed order lines count even for closed or cancelled orders; changes on the other
		// forms of those orders are ignored.
		boolean orderLinesWereModified = orderLinesWereModified();
		if (orderLinesWereModified)
			return true;
		if (data != null && (((Order) data).getStatus() == OrderStatus.CLOSED || ((Order) data).getStatus() == OrderStatus.CANCELLED))
			return false;

		// The subclass hook areFormsModified is checked first, and the checks short-circuit at the
		// first true.
		return areFormsModified(data)
				|| orderLinesForm != null && orderLinesForm.isModified()
				|| orderEventsForm != null && orderEventsForm.isModified()
				|| attachmentsForm.isModified();
	}

	protected void refreshTable() {
		// Listeners receive the "RefreshRow" command with id 0 so that they can reload this
		// order's row.
		fireActionPerformed(new ActionEvent(this, 0, "RefreshRow"));
	}

	protected void handleStaleObjectStateException(StaleObjectStateException e) {
		// The error is shown through handleHibernateException, then "Close" is fired so that
		// listeners close the form over the outdated order.
		handleHibernateException(e);
		fireActionPerformed(new ActionEvent(this, 0, "Close"));
	}

	private void restoreOrder() {
		// YES restores the order without its documents; any other answer resets the combo box and
		// aborts.
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
				I18n.i18n("OrderForm.RestoreOrderWithoutOrderDocumentsConfirmDialogMessage",
						"You are about to restore this order (documents on this order will NOT be restored). You can restore order documents manualy after this. Do you want to proceed?"),
				I18n.i18n("OrderForm.RestoreOrderConfirmDialogTitle", "Order restore confirmation"),
				MgOptionPane.OptionType.YES_NO_OPTION);

		if (answer == MgOptionPaneAnswer.YES) {
			// Restore, save and inventory recalculation share one transaction; the finally block
			// rolls back whenever commit was not reached.
			Transaction tx = session.beginTransaction();
			try {
				((Order) data).restore();
				((Order) data).save(session);
				InventoryUtils.recalculateInventory(session);
				tx.commit();
			} finally {
				if (tx.isActive()) {
					tx.rollback();
				}
			}
			// Reached only after a successful commit, since an exception skips it.
			updateFormAndRefreshTable();
		} else {
			// The combo box already shows OPEN, so it is set back to CANCELLED;
			// AbortActionException passes through the status listener unchanged.
			basicsForm.setOrderStatusInComboBox(OrderStatus.CANCELLED);
			throw new AbortActionException();
		}
	}

	protected Money getOrderGrossTotal() {
		// getTotal returns a pair whose second element is taken as the gross total Money.
		return (Money) getOrderLinesForm().getTotal().getSecond();
	}

	protected abstract ORDER_BASICS_FORM createBasicsForm();

	protected abstract boolean areFormsModified(ORDER data);

	/**
	 * Checks that the order can be edited and that the document tabs hold valid data.
	 *
	 * @return the current data, null if there is none
	 */
	protected ORDER updateData(boolean ask) {
		// Only saved orders are checked for editability; document tabs are validated in both
		// cases.
		if (data != null)
			((Order) data).checkIfEditable();

		// The base version persists nothing; it only validates and returns data unchanged.
		documentTabsHelper.assertDataValidInDocumentTabs();
		return data;
	}

	protected abstract void updateDiscountsForm(ORDER data, boolean isClone);

	protected abstract void updateOrderLinesTable(ORDER data);

	protected abstract void voidOrder();

	protected JPanel getOrderLinesTab() {
		// Built once, during construction through createTabbedPane; later calls return the same
		// panel.
		if (orderLinesTab == null) {
			documentActionButtonsPanel = new DocumentActionButtonsPanel();
			documentActionButtonsPanel.addActionListener(new DocumentActionListener(null));

			orderLinesTab = new JPanel(new BorderLayout(5, 10));
			// getOrderLinesForm must have set the orderLinesForm field by now, because the next
			// line uses the field directly.
			orderLinesTab.add(getOrderLinesForm());
			if (isDocumentActionButtonsPanelEnabled())
				orderLinesForm.setBottomLeftComponent(documentActionButtonsPanel);
		}
		return orderLinesTab;
	}

	protected void disableDocumentActionButtonsPanel() {
		// Swaps the document action buttons for an empty panel in the lines form's bottom-left
		// slot.
		orderLinesForm.setBottomLeftComponent(new JPanel());
	}

	protected abstract boolean isDocumentActionButtonsPanelEnabled();

	protected abstract ORDER_LINES_FORM getOrderLinesForm();

	protected void updateCatalogOnOrderLinesForm(Catalog catalog) {
		// The catalog is loaded into the form's session before use; null clears the catalog.
		orderLinesForm.setCatalog(catalog == null ? null : HibernateUtils.loadInSession(session, catalog));
	}

	public String getAmendReason() {
		return amendReasonField.getText();
	}

	protected OrderLineCopyList getOrderLineCopies() {
		return orderLineCopies;
	}

	protected abstract void addDocumentTab(Document document);

	protected abstract void addDocumentTab(OrderEvent event);

	protected <T extends Document> DocumentForm addDocumentTab(String title, DocumentEventForm<T> documentEventForm,
			T document, DocumentType documentType) {
		return documentTabsHelper.addDocumentTab(title, documentEventForm, document, documentType);
	}

	protected <T extends OrderEvent> DocumentForm addDocumentTab(String title,
			DocumentEventForm<T> documentEventForm, T event) {
		return documentTabsHelper.addDocumentTab(title, documentEventForm, event);
	}

	protected void checkStatusAndUpdateOrder() {
		// A cancelled order aborts first; the form is redisplayed only when updateOrderIfModified
		// actually saved.
		assertOrderNotCancelled();
		if (updateOrderIfModified(true)) {
			updateFormAndRefreshTable();
		}
	}

	protected void assertOrderNotCancelled() {
		// Shows an error dialog, then aborts the whole action through AbortActionException.
		if (data != null && ((Order) data).getStatus() == OrderStatus.CANCELLED) {
			UserExceptionDialog.showError(this,
					I18n.i18n("SalesOrderForm.OrderCancelledMessage", "Selected order has been cancelled, can't print invoice!"));
			throw new AbortActionException();
		}
	}

	/**
	 * @param preFormValidator - before dialog is shown we can check data on the form and fail fast
	 * @param postFormValidator - validator of dialog data entered in document event form
	 */
	protected MgButton createIssueDocumentButton(DocumentType documentType, WidgetI18n widgetI18n,
			@Nullable Validator preFormValidator,
			Validator<? extends DocumentEventForm> postFormValidator) {

		// Outside the Nimbus look and feel the button gets tighter margins of 3 by 6 pixels.
		MgButton button = new MgButton(widgetI18n);
		if (!MgWidgetUtils.isNimbus())
			button.setMargin(new Insets(3, 6, 3, 6));
		// The default text of the label doubles as the document name in the issue dialog's title.
		button.addActionListener(
				new IssueDocumentActionListener(documentType, widgetI18n.getTextDefaultValue(), preFormValidator, postFormValidator));
		// The button needs the EDIT_DATA privilege.
		button.setPrivilege(Privilege.EDIT_DATA);
		return button;
	}

	protected abstract String createDocumentDialogTitle(String documentName);

	protected abstract DocumentEventForm createDocumentEventForm(DocumentType documentType);

	/**
	 * Issues the document from the form and returns the issued document,
	 * or the event itself when the event has no document.
	 */
	public <T, D> D issueDocument2(DocumentEventForm<T> form) {
		// This local shadows the form's data field; the catch block uses this.data for the order.
		T data;
		try {
			data = issueDocument(form);
		} catch (RuntimeException ex) {
			// A refusal while issuing (a fiscal check) takes back the issuing transaction and the
			// document it began on the order, so that the form goes on with the stored order.
			if (session.getTransaction().isActive()) {
				session.getTransaction().rollback();
				// clear() detaches every object from the session, so the order is loaded again
				// from the database before it is redisplayed.
				session.clear();
				this.data = (ORDER) HibernateUtils.loadInSession(session, (Entity) this.data);
				updateFormAndRefreshTable();
			}
			throw ex;
		}

		// An event that owns a document yields the document, an event without one yields the
		// event, and a plain document yields itself; anything else is refused.
		if (data instanceof OrderEvent) {
			OrderEvent orderEvent = (OrderEvent) data;
			Document document = orderEvent.getDocument();
			return document == null ? (D) orderEvent : (D) document;
		} else if (data instanceof Document) {
			Document document = (Document) data;
			return (D) document;
		} else {
			throw new IllegalArgumentException("Unsupported: " + data);
		}

	}

	private <T> T issueDocument(DocumentEventForm<T> form) {
		// The order of checks matters: form data first, then the order's status, then unsaved
		// edits are saved without asking, and only then is the UI blocked.
		form.assertFormDataValid(null);
		assertOrderNotCancelled();

		updateOrderIfModified(false);
		ApplicationBlockedDialog.showFullyBlocked(this);

		// If anything between here and commit throws, this transaction stays active and
		// issueDocument2 rolls it back.
		Transaction tx = session.beginTransaction();

		// The form creates the new document or event on the order; the order is then marked
		// processed and saved in the same transaction.
		T updatedData = form.updateData(null);
		((Order) data).setProcessed(true);
		((Order) data).save(session);

		if (updatedData instanceof Invoice) {
			GlobalSettings globalSettings = GlobalSettings.getInstance();
			OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();

			Invoice invoice = (Invoice) updatedData;
			PartySummary salesAgent = invoice.getSalesAgent();

			// Refuses the invoice when the default party is fiscal and located in Slovenia, the
			// current date is past the cutoff built by DateUtils.createDate, and the organisation
			// unit is not registered.
			if (!Party.defaultParty().isNonFiscalParty()
					&& Party.isDefaultPartyInSlovenia()
					&& new Date().after(DateUtils.createDate(2016, Calendar.JANUARY, 2))
					&& !organizationUnitSettings.isRegisteredToFurs()) {
				throw new UserException(I18n.i18n("IssueInvoice.After01012016Message"));
			}
			// With fiscalisation on, the sales agent is validated and the invoice saved and handed
			// to the manager, all inside the open transaction.
			if (globalSettings.isFiscalisationNeeded()) {
				FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
				manager.validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
				invoice.save(session, true);
				manager.performAfterOrderSaved(session, invoice);
			}
		} else if (updatedData instanceof AdvancePaymentDocument) {
			// Advance payment documents take this path only under Slovenian fiscalisation; the
			// sales agent is validated before the save.
			if (GlobalSettings.getInstance().isSlovenianFiscalisation()) {
				AdvancePaymentDocument advancePaymentDocument = (AdvancePaymentDocument) updatedData;
				PartySummary salesAgent = advancePaymentDocument.getSalesAgent();

				FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
				manager.validateSalesAgent(salesAgent, advancePaymentDocument.getSalesAgentPublicName());
				advancePaymentDocument.save(session);
				manager.performAfterOrderSaved(session, advancePaymentDocument);

				// Orders with externally created lines go back to unprocessed after an advance
				// payment document is issued.
				if (((Order) data).hasExternallyCreatedLines())
					((Order) data).setProcessed(false);
			}
		}

		// Inventory is recalculated for every kind of issued document or event before the commit.
		InventoryUtils.recalculateInventory(session);
		tx.commit();

		// Fiscalisation here runs in a new transaction of its own, so if it fails the issued
		// document stays committed.
		if (updatedData instanceof Invoice) {
			performAfterCommit((Invoice) updatedData);
		} else if (updatedData instanceof AdvancePaymentDocument) {
			performAfterCommit((AdvancePaymentDocument) updatedData);
		}

		// Mirroring uses the order's valid invoice, whatever kind of document was just issued.
		ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDocumentMirroring(((Order) data).getValidInvoice(), session, false);

		// The form is redisplayed before the tab is selected, because updateForm rebuilds all
		// document tabs.
		updateFormAndRefreshTable();

		if (updatedData instanceof OrderEvent) {
			OrderEvent orderEvent = (OrderEvent) updatedData;
			documentTabsHelper.selectTabForEvent(orderEvent);
		} else if (updatedData instanceof Document) {
			Document document = (Document) updatedData;
			documentTabsHelper.selectTabForDocument(document);
		} else {
			throw new IllegalArgumentException("Unsupported: " + updatedData);
		}
		return updatedData;
	}

	private void performAfterCommit(AdvancePaymentDocument document) {
		// The in-transaction step checks isSlovenianFiscalisation, but this post-commit step
		// checks isFiscalisationNeeded.
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			fiscaliseAdvancedPaymentDocument(document);
		}
	}

	private void performAfterCommit(Invoice invoice) {
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			fiscaliseInvoice(invoice);
		}
	}

	public void fiscaliseInvoice(Invoice invoice) {
		// Opens its own transaction; a runtime exception rolls it back and is rethrown, so commit
		// runs only on success.
		Transaction tx = session.beginTransaction();
		try {
			fiscaliseInvoiceWithTransactionStarted(invoice, FiscalisationEventType.REGULAR);
		} catch (RuntimeException ex) {
			tx.rollback();
			throw ex;
		}
		tx.commit();
	}

	public void fiscaliseInvoiceWithTransactionStarted(Invoice invoice, FiscalisationEventType eventType) {
		// The caller must already hold an active transaction; fiscalisation errors are shown in a
		// message dialog over this form, then the invoice is saved.
		FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
			@Override
			public void handleError(String message, Throwable cause) {
				MgOptionPane.showMessageDialog(OrderForm.this, message);
			}
		}, eventType);
		invoice.save(session, true);
	}

	public void fiscaliseAdvancedPaymentDocument(AdvancePaymentDocument document) {
		Transaction tx = session.beginTransaction();
		try {
			fiscaliseAdvancePaymentDocumentWithTransactionStarted(document, FiscalisationEventType.REGULAR);
		} catch (RuntimeException ex) {
			tx.rollback();
			throw ex;
		}
		tx.commit();
	}

	public void fiscaliseAdvancePaymentDocumentWithTransactionStarted(AdvancePaymentDocument document, FiscalisationEventType eventType) {
		// Same pattern as for invoices, with the extra flag passed as false; the caller must hold
		// an active transaction.
		FiscalisationManagerFactory.getInstance().decorateAdvancedPayment(document, new FiscalisationErrorHandler() {
					@Override
					public void handleError(String message, Throwable cause) {
						MgOptionPane.showMessageDialog(OrderForm.this, message);
					}
				},
				false, eventType);
		document.save(session);
	}

	protected void updateFormAndRefreshTable() {
		// Redisplays the current order, never as a clone, then asks listeners to refresh its row.
		updateForm(false);
		refreshTable();
	}

	protected boolean isOrderLinesWereAdded() {
		// True only when the lines form exists and holds lines that were not in the last snapshot.
		return orderLinesForm != null && orderLinesForm.isLinesWereAdded(orderLineCopies);
	}

	/**
	 * Compares orderLineCopies (from dump) and current data.
	 */
	protected boolean orderLinesWereModified() {
		// A new order counts as modified when the lines form differs from the snapshot; a saved
		// order also needs a snapshot, and counts when either the form differs or the snapshot
		// itself reports a change.
		if (data == null) {
			if (orderLinesForm != null && orderLinesForm.isModified(orderLineCopies))
				return true;
		} else {
			if (orderLineCopies != null
					&& (orderLinesForm != null && orderLinesForm.isModified(orderLineCopies) || orderLineCopies.isModified()))
				return true;
		}
		return false;
	}

	public DocumentActionButtonsPanel getDocumentActionButtonsPanel() {
		return documentActionButtonsPanel;
	}

	public void showPayment(Payment payment) {
		// The payments tab is selected through its component factory, then the payment is
		// highlighted; paymentsForm must not be null.
		tabbedPane.setSelectedComponentFactory(paymentsFormFactory);
		paymentsForm.setSelectedPayment(payment);
	}

	public Language getLanguage() {
		return basicsForm.getLanguage();
	}

	private class StatusComboBoxActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Code that sets the combo box's client property "settingStatusProgramatically" to
			// TRUE avoids triggering this listener; a missing property lets it run.
			if (Boolean.TRUE.equals(basicsForm.getStatusComboBox().getClientProperty(
					"settingStatusProgramatically")))
				return;

			try {
				// A new order takes the initial status as its old status.
				boolean isNewData = data == null;
				OrderStatus oldStatus = isNewData ? OrderStatus.getInitialStatus()
						: ((Order) data).getStatus();
				OrderStatus newStatus = basicsForm.getStatusComboBox().getStatus();

				// No change is made for a new order, an unchanged status or no selection; a new
				// order that picks another status, say CLOSED, is set back to INITIALIZING, and
				// that re-entry ends in this same branch.
				if (isNewData || oldStatus == newStatus || newStatus == null) {
					if ((isNewData && newStatus != null && !newStatus.equals(OrderStatus.INITIALIZING))) {
						basicsForm.getStatusComboBox().setStatus(OrderStatus.INITIALIZING);
					}
				} else {
					// An order whose first service point carries the fixed name checked here
					// cannot change status.
					if (((Order) data).getServicePoints().iterator().hasNext() &&
							((Order) data).getServicePoints().iterator().next().
									getName().equals("Šankomat")) {
						throw new UserException(
								I18n.i18n("OrderForm.VendingMachineOrderCanNotBeAltered",
										"Vending machine order can not bo altered."));
					}
					// Any payment of the room transfer type blocks a status change.
					for (Payment payment : ((Order) data).getPayments()) {
						if (payment.getPaymentMethod().getType() == PaymentMethodType.ROOM_TRANSFER) {
							throw new UserException(
									I18n.i18n("OrderForm.RoomTransferOrderCanNotBeAltered",
											"Since this order is room transfer order it can not bo altered."));
						}
					}
					// CANCELLED to OPEN restores the order, any move to CANCELLED voids it, and
					// other changes go through changeStatus in a transaction.
					if (oldStatus == OrderStatus.CANCELLED && newStatus == OrderStatus.OPEN) {
						restoreOrder();
					} else if (newStatus == OrderStatus.CANCELLED) {
						voidOrder();
					} else {
						try {
							// Unsaved edits are saved without asking before the status changes.
							updateOrderIfModified(false);
							Transaction tx = session.beginTransaction();
							try {
								changeStatus(oldStatus, newStatus, (Order) data, session);
								InventoryUtils.recalculateInventory(session);
								tx.commit();
							} catch (RuntimeException ex) {
								tx.rollback();
								throw ex;
							} finally {
								updateFormAndRefreshTable();
							}
						} catch (StaleObjectStateException e1) {
							handleStaleObjectStateException(e1);
						}
					}
				}
			} catch (AbortActionException ex) {
				// AbortActionException passes on unchanged; ValidationException is shown through
				// handleException instead.
				throw ex;
			} catch (ValidationException ex) {
				handleException(ex);
			}
		}

		/**
		 * OPEN from INITIALIZING opens and saves, OPEN from CLOSED reopens with an empty note,
		 * CLOSED closes and saves, and INITIALIZING throws; CANCELLED is handled earlier and never
		 * arrives here.
		 */
		private void changeStatus(OrderStatus oldStatus, OrderStatus newStatus, Order order, Session session) {
			switch (newStatus) {

			case OPEN:
				if (oldStatus == OrderStatus.INITIALIZING) {
					order.open();
					order.save(session);
				} else if (oldStatus == OrderStatus.CLOSED) {
					order.reopen("");
				}
				break;
			case CLOSED:
				order.close();
				order.save(session);
				break;
			case INITIALIZING:
				throw new RuntimeException("Cannot change order status to INITIALIZING!");
			}
		}
	}

	/**
	 * Routes the commands of a document tab, or of the order lines tab when documentForm is null.
	 */
	public class DocumentActionListener<EVENT extends OrderEvent, ORDER_FORM extends OrderForm> implements ActionListener {

		/**
		 * Null for the order lines tab's buttons; errors then go to the order form's
		 * handleException instead of the tab's.
		 */
		private final DocumentForm<EVENT, ORDER_FORM> documentForm;

		public DocumentActionListener(DocumentForm<EVENT, ORDER_FORM> documentForm) {
			this.documentForm = documentForm;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// "Void" and "Restore" are matched exactly; any other command is treated as a
				// print or send action.
				if ("Void".equals(e.getActionCommand())) {
					voidDocument();
				} else if ("Restore".equals(e.getActionCommand())) {
					restoreDocument();
				} else {
					printOrSendDocument(e);
				}
			} catch (ValidationException ex) {
				if (documentForm == null) {
					handleException(ex);
				} else {
					documentForm.handleException(ex);
				}
			} catch (StaleObjectStateException ex) {
				handleStaleObjectStateException(ex);
			}
		}

		/**
		 * The order must not be cancelled and pending edits are saved first; a tab with no
		 * document does nothing.
		 */
		private void voidDocument() {
			assertOrderNotCancelled();
			updateOrderIfModified(false);
			Document document = documentForm.getDocument();
			if (document == null)
				return;
			DocumentType documentType = documentForm.getDocumentType();
			voidDocument(documentType, document);
			updateFormAndRefreshTable();
		}

		private void voidDocument(DocumentType documentType, Document document) {
			// The room transfer plugin is told about a dispatch document cancellation before the
			// transaction begins.
			if (documentType.equals(DocumentType.DISPATCH_DOCUMENT))
				ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDispatchDocumentCancellation((DispatchDocument) document, documentForm);

			// For an invoice, its order's POS dispatch events are deleted before the cancel
			// transaction begins.
			if (documentType.equals(DocumentType.INVOICE)) {
				Invoice invoice = (Invoice) document;
				Set<?extends DispatchEvent> dispatchEvents = invoice.getOrder().getDispatchEvents();

				for (DispatchEvent dispatchEvent : dispatchEvents) {
					if (isPosDispatchEvent(invoice, dispatchEvent)) {
						dispatchEvent.delete(session);
					}
				}
			}

			// Cancel, order save, reopening a closed order with an empty note and an optional
			// inventory recalculation commit together; the finally block rolls back if commit was
			// not reached.
			Transaction tx = session.beginTransaction();

			try {
				document.cancel();
				((Order) data).save(session);
				if (((Order) data).isClosed()) {
					((Order) data).reopen("");
				}
				if (document.affectsInventory()) {
					InventoryUtils.recalculateInventory(session);
				}
				tx.commit();
			} finally {
				if (tx.isActive()) {
					tx.rollback();
				}
			}

			// Mirroring runs after the commit for every type except dispatch documents, with the
			// flag set to true.
			if (!documentType.equals(DocumentType.DISPATCH_DOCUMENT)) {
				ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDocumentMirroring(document, session, true);
			}
		}

		private boolean isPosDispatchEvent(Invoice invoice, DispatchEvent dispatchEvent) {
			// For invoice lines {A, B}, a dispatch event with lines {A, B, C} and no dispatch
			// document qualifies; one that has a dispatch document does not.
			return dispatchEvent.getOrderLines().containsAll(invoice.getOrderLines())
					&& dispatchEvent.getDispatchDocument() == null;
		}

		/**
		 * The same checks as voiding come first; here the inventory is recalculated when the
		 * document type affects it, and the form is redisplayed even when there is no document.
		 */
		private void restoreDocument() {
			assertOrderNotCancelled();
			updateOrderIfModified(false);
			Document document = documentForm.getDocument();
			if (document != null) {
				DocumentType documentType = documentForm.getDocumentType();

				if (documentType.equals(DocumentType.DISPATCH_DOCUMENT))
					ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDispatchDocumentRestoration((DispatchDocument) document,
							documentForm);

				Transaction tx = session.beginTransaction();
				try {
					document.restore();
					((Order) data).save(session);
					if (documentType.affectsInventory())
						InventoryUtils.recalculateInventory(session);
					tx.commit();
				} finally {
					if (tx.isActive()) {
						tx.rollback();
					}
				}
			}
			updateFormAndRefreshTable();
		}

		/**
		 * Loads the printable document in a separate session, prints or sends it,
		 * then reloads the order in the form's session.
		 */
		private void printOrSendDocument(ActionEvent e) {
			// With no document tab, the order's printable event is used; otherwise the tab's data
			// is written back first.
			updateOrderIfModified(false);

			PrintableDocument document;
			if (documentForm == null) {
				document = getPrintableEvent();
			} else {
				documentForm.updateData();
				document = documentForm.getPrintableDocument();
			}

			// Aborts for cancelled orders and saves the order again if writing back the tab
			// changed it.
			checkStatusAndUpdateOrder();

			// A separate session is opened for the document and is closed in the finally block
			// even if printing fails.
			Session session = HibernateUtils.createSession();
			try {
				document = document.loadInSession(session);

				// handleDocumentAction decides from the event's command whether to print or send.
				OrderPrintUtils.handleDocumentAction(orderLinesForm.getSuperTable().getTable(), e, document);
			} finally {
				session.close();
			}

			// Only a saved order is reloaded in the form's session; a new one stays as it is.
			if (HibernateUtils.isPersistent((Entity) data)) {
				data = (ORDER) HibernateUtils.reloadInSession(findOrCreateSession(), (Entity) data);
			}
			updateFormAndRefreshTable();
		}

		private OrderEvent getPrintableEvent() {
			// The form is refreshed before the printable event is read from the order.
			updateFormAndRefreshTable();
			return ((Order) data).getPrintableEvent();
		}
	}

	private class ExpandableSuperTabbedPane extends JSuperTabbedPane {
		@Override
		protected void processMouseEvent(MouseEvent e) {
			// Only a double click on a tab header toggles the basics form; clicks elsewhere are
			// ignored, and the event is always passed on so normal tab selection still works.
			if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2
					&& getUI().tabForCoordinate(this, e.getX(), e.getY()) != -1) {
				toggleBasicsForm();
			}
			super.processMouseEvent(e);
		}
	}

	protected class DocumentTabsHelper {

		/**
		 * Returns the document tabs in tab order, skipping the lines, events and attachments tabs.
		 */
		protected List<DocumentForm> getDocumentForms() {
			List<DocumentForm> list = new ArrayList<DocumentForm>();
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				Component tabComponent = tabbedPane.getComponentAt(i);
				if (tabComponent instanceof DocumentForm) {
					DocumentForm documentForm = (DocumentForm) tabComponent;
					list.add(documentForm);
				}
			}
			return list;
		}

		protected void updateDataFromDocumentTabs() {
			for (DocumentForm documentForm : getDocumentForms()) {
				documentForm.updateData();
			}
		}

		protected void assertDataValidInDocumentTabs() {
			// The first invalid tab stops the loop by throwing.
			for (DocumentForm documentForm : getDocumentForms()) {
				documentForm.assertFormDataValid();
			}
		}

		/**
		 * Matches by equals against each tab's document; returns null if no tab shows it, and the
		 * argument must not be null.
		 */
		protected <T extends OrderEvent> DocumentForm getDocumentForm(Document document) {
			for (DocumentForm documentForm : getDocumentForms()) {
				if (document.equals(documentForm.getDocument())) {
					return documentForm;
				}
			}
			return null;
		}

		/**
		 * Only event-based tabs are checked; returns null when none holds the event.
		 */
		protected <T extends OrderEvent> DocumentForm getDocumentForm(T event) {
			for (DocumentForm documentForm : getDocumentForms()) {
				if (documentForm instanceof EventBasedDocumentForm) {
					EventBasedDocumentForm eventBasedDocumentForm = (EventBasedDocumentForm) documentForm;
					if (eventBasedDocumentForm.getEvent().equals(event)) {
						return eventBasedDocumentForm;
					}
				}
			}
			return null;
		}

		protected void selectTabForDocument(Document document) {
			if (document != null) {
				selectDocumentForm(getDocumentForm(document));
			}
		}

		protected void selectTabForEvent(OrderEvent selectedEvent) {
			if (selectedEvent != null) {
				selectDocumentForm(getDocumentForm(selectedEvent));
			}
		}

		/**
		 * With no matching tab, index 0 (the order lines tab) is selected.
		 */
		private void selectDocumentForm(DocumentForm documentForm) {
			if (documentForm == null) {
				tabbedPane.setSelectedIndex(0);
			} else {
				tabbedPane.setSelectedComponent(documentForm);
			}
		}

		/**
		 * The selected document is remembered before the tabs are removed; if it is gone after the
		 * rebuild, the order lines tab is selected instead.
		 */
		private void recreateDocumentTabs() {
			Document selectedDocument = getSelectedDocument();
			removeDocumentTabs();
			createDocumentTabs();
			selectTabForDocument(selectedDocument);
		}

		private Document getSelectedDocument() {
			Document selectedDocument = null;
			if (tabbedPane.getSelectedComponent() instanceof DocumentForm) {
				DocumentForm documentForm = (DocumentForm) tabbedPane.getSelectedComponent();
				selectedDocument = documentForm.getDocument();
			}
			return selectedDocument;
		}

		private void removeDocumentTabs() {
			// After a removal, later tabs shift down by one, so i is stepped back: with [lines,
			// docA, docB, events], removing index 1 moves docB to index 1, which is checked again.
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				Component tabComponent = tabbedPane.getComponentAt(i);
				if (tabComponent instanceof DocumentForm) {
					tabbedPane.removeTabAt(i);
					i--;
				}
			}
		}

		private void createDocumentTabs() {
			// New orders get no document tabs.
			if (data == null)
				return;
			// Events are added before documents and the group invoice last; the subclass hooks
			// decide whether each item gets a tab.
			for (OrderEvent orderEvent : ((Order) data).getEvents()) {
				OrderForm.this.addDocumentTab(orderEvent);
			}
			for (Document document : ((Order) data).getDocuments()) {
				OrderForm.this.addDocumentTab(document);
			}

			// A group order's valid invoice also gets a tab on this order.
			if (((Order) data).getGroupOrder() != null) {
				Invoice groupInvoice = ((Order) data).getGroupOrder().getValidInvoice();
				if (groupInvoice != null) {
					OrderForm.this.addDocumentTab(groupInvoice);
				}
			}
		}

		/**
		 * Adds document tab into tabbed pane, right before the order events tab.
		 */
		protected <T extends Document> DocumentForm addDocumentTab(String title,
				DocumentEventForm<T> documentEventForm, T document, DocumentType documentType) {
			DocumentForm documentForm = new DocumentBasedDocumentForm(documentEventForm, OrderForm.this, document, documentType);
			addDocumentTab(title, documentForm);
			return documentForm;
		}

		protected <T extends OrderEvent> DocumentForm addDocumentTab(String title,
				DocumentEventForm<T> documentEventForm, T event) {
			EventBasedDocumentForm documentForm = new EventBasedDocumentForm<>(documentEventForm, OrderForm.this);
			documentForm.setEvent(event);
			addDocumentTab(title, documentForm);
			return documentForm;
		}

		private void addDocumentTab(String title, DocumentForm documentForm) {
			// Each tab gets its own listener bound to it, so Void and Restore act on that tab's
			// document.
			documentForm.addActionListener(new DocumentActionListener(documentForm));
			// Inserting at the events tab's current index places each new tab just before it,
			// keeping tabs in the order they were created.
			int tabIndex = tabbedPane.indexOfComponent(orderEventsForm);
			tabbedPane.insertTab(
					title,
					new ImageIcon(SalesOrderForm.class.getResource("/icons16/Document With Lines.png")),
					documentForm, null, tabIndex);
		}
	}

	private class IssueDocumentActionListener implements ActionListener {

		private final DocumentType documentType;
		private final String documentName;
		private final Validator preFormValidator;
		private final Validator postFormValidator;

		public IssueDocumentActionListener(DocumentType documentType, String documentName,
				Validator preFormValidator, Validator<? extends DocumentEventForm> postFormValidator) {
			this.documentType = documentType;
			this.documentName = documentName;
			this.preFormValidator = preFormValidator;
			this.postFormValidator = postFormValidator;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The order is saved first; the assert runs only when JVM assertions are enabled.
			fireSave();
			assert HibernateUtils.isPersistent((Entity) data);

			if (preFormValidator != null) {
				// The pre-validator gets null, since no dialog form exists yet.
				preFormValidator.validate(null);
			}

			final DocumentEventForm form = createDocumentEventForm(documentType);
			// The form is registered with this form's session before it loads its data.
			HibernateUtils.registerSession(form, session);
			form.updateForm(null);

			final OkCancelDialog dialog = new OkCancelDialog(OrderForm.this, createDocumentDialogTitle(documentName), form);
			dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
			dialog.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// On OK the dialog data is validated, the document is issued, its tab is found
					// and the follow-up dialog is shown; any other command only disposes.
					if ("OK".equals(e.getActionCommand())) {
						if (postFormValidator != null) {
							postFormValidator.validate(form);
						}

						// If validation or issuing throws, dispose is never reached and the dialog
						// stays open.
						Object object = issueDocument2(form);
						DocumentForm documentForm;
						if (object instanceof Document) {
							Document document = (Document) object;
							documentForm = documentTabsHelper.getDocumentForm(document);
						} else if (object instanceof OrderEvent) {
							OrderEvent orderEvent = (OrderEvent) object;
							documentForm = documentTabsHelper.getDocumentForm(orderEvent);
						} else {
							throw new RuntimeException("Not implemented!");
						}

						dialog.dispose();
						// The third flag holds only for periodic invoices whose order has no
						// payment platform product.
						AfterDocumentIssuedDialog.showDialog(OrderForm.this, new DocumentActionListener(documentForm),
								shouldShowEDocumentButton(object),
								((Order) data).isSameNextPeriodicInvoice() && !PaymentPlatformMgInternalService.orderContainsAdyenRelatedProduct((Order) data),
								shouldShowAdyenFundTransferButton(object));
					} else {
						dialog.dispose();
					}
				}

				// The e-document button is offered only for invoices whose purchaser has a
				// customer with an e-invoice option other than NO_E_INVOICE, and only for a
				// default party that passes the isQuasara check.
				private boolean shouldShowEDocumentButton(Object object) {
					if (Party.defaultParty().isQuasara()) {
						if (documentType == DocumentType.INVOICE) {
							Invoice invoice = (Invoice) object;
							Customer customer = invoice.getPurchaser().getParty().getCustomer();
							return customer != null && customer.getEInvoiceOption() != EInvoiceOption.NO_E_INVOICE;
						}
					}
					return false;
				}

				// Offered only for unpaid invoices when the payment platform service is enabled
				// and the customer uses fund transfer or the order contains a related product.
				private boolean shouldShowAdyenFundTransferButton(Object object) {
					if (PaymentPlatformMgInternalService.isEnabledAndConfigured()) {
						if (documentType == DocumentType.INVOICE) {
							Invoice invoice = (Invoice) object;
							Customer customer = invoice.getPurchaser().getParty().getCustomer();
							return !invoice.isPaid() && (customer != null && customer.isAdyenFundTransferInUse() ||
								PaymentPlatformMgInternalService.orderContainsAdyenRelatedProduct(invoice.getOrder()));
						}
					}
					return false;
				}

			});
			// For these periodic orders OK is fired straight away with the form's initial data,
			// and the dialog is never shown.
			if (((Order) data).isSameNextPeriodicInvoice()) {
				dialog.fireOK();
			} else {
				dialog.setVisible(true);
			}
		}
	}
}
