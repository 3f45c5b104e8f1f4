/*
 * Builds the touch-screen button bar for sales orders and issued documents, and switches which
 * buttons are enabled, how they are labelled and what privileges they carry as the selection
 * changes. The constructor creates every button and places eight of them in a grid. The remaining
 * document buttons go into a popup opened from the "other" button. Button clicks reach listeners
 * registered on this panel, either through a ForwardingActionListener or through the popup's own
 * listener. After that, callers drive updateButtons, refreshInvoiceButtons and
 * setEditingRepresentationOrder, which share the flag fields and the recorded grid slot indexes.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.workstation.data.CloseOrderButton;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.EnhancedGridLayout;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.ImagePanel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.ui.MgPopupMenu;
import si.quasara.common.util.TouchScreenUtils;

/**
 * One instance keeps its buttons for its whole life; update methods only relabel, re-enable,
 * re-privilege or swap them in fixed slots.
 */
public class SalesOrderButtonsPanel extends JPanel {
	
	private MgButton splitOrderButton;
	private MgButton joinOrdersButton;
	private MgButton transferButton;
	private MgButton voidButton;
	private MgButton backButton;
	private MgButton cancelButton;
	private MgButton editButton;
	private MgButton saveButton;
	private MgButton invoiceButton;
	private MgButton invoiceOtherButton;
	private MgButton receiptWithoutPrintingButton;
	private MgButton originalInvoiceButton;
	private MgButton otherButton;
	private MgButton importOrderButton;
	private MgButton dispatchDocumentButton;
	private MgButton internalConsumptionButton;
	private MgButton writeOffButton;
	private MgButton representationButton;
	private MgButton consumptionButton;
	private MgButton addToGroupOrderButton;
	private MgButton externalInvoicingButton;
	private MgButton myworldCardButton;
	
	/**
	 * Set while a representation order is being edited; it disables the issuing buttons but leaves
	 * representation and import enabled.
	 */
	private boolean onlyAllowRepresentation;
	/**
	 * Master switch for the issuing buttons, combined with onlyAllowRepresentation in
	 * enableOrDisableOrderButtons.
	 */
	private boolean orderButtonsEnabled;
	
	/**
	 * Child indexes of the three replaceable slots, recorded once in createButtons so setButton
	 * can put a different component into the same grid cell.
	 */
	private int bottomCloseOrderButtonPosition;
	private int topCloseOrderButtonPosition;
	private int otherButtonPosition;	
	
	/**
	 * Buttons chosen by the workstation's top and bottom close-order settings; each is one of the
	 * issuing buttons below, not a separate instance.
	 */
	private MgButton topCloseOrderButton;
	private MgButton bottomCloseOrderButton;
	
	/**
	 * Supplies optional replacement buttons for the top and bottom slots; it is dereferenced
	 * without a null check, so it must be non-null.
	 */
	private CardPlugin cardPlugin;
	
	/**
	 * When null, the grid shows cancel and save instead of void and edit; isMyLastDocument reads
	 * its orders table, so that method needs it non-null.
	 */
	private OpenOrdersForm openOrdersForm;

	/**
	 * Optional; when null, no external invoicing button is created or put in the popup.
	 */
	private ExternalInvoicingPlugin externalInvoicingPlugin;
	
	/**
	 * Attached to the edit and change-payment buttons while an invoice is shown; throwing here
	 * aborts the click when the CRO fiscalisation module is enabled.
	 */
	private final ActionListener fiscalisationCroListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			throwExceptionIfFiscalisationCro();
		}
	};
	
	/**
	 * Order matters: buttons must exist before decorateButtons and createPopupMenu read them, and
	 * setOrderButtonsEnabled runs last so every issuing button starts in a known state.
	 */
	public SalesOrderButtonsPanel(CardPlugin cardPlugin, OpenOrdersForm openOrdersForm, ExternalInvoicingPlugin externalInvoicingPlugin) {
		this.cardPlugin = cardPlugin;
		this.openOrdersForm = openOrdersForm;
		this.externalInvoicingPlugin = externalInvoicingPlugin;
		
		createButtons();
		// Only the eight grid children are decorated here; popup buttons get a separate listener
		// in createPopupMenu.
		ForwardingActionListener forwardingListener = new ForwardingActionListener(this);
		decorateButtons(getComponents(), forwardingListener);		
		// The popup is created once and reused, so its contents reflect the workstation and module
		// settings at construction time.
		final JPopupMenu additionalActionsPopup = createPopupMenu();
		// The "other" button has no action listener, because decorateButtons skips it; pressing it
		// only opens the popup.
		otherButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!otherButton.isEnabled()) {
					return;
				}
				// Skipping show when the popup is already visible avoids re-showing it on a second
				// press; it opens to the right of the button, three pixels higher.
				if (!additionalActionsPopup.isVisible()) {
					additionalActionsPopup.pack();
					additionalActionsPopup.show(otherButton, otherButton.getWidth(), -3);
				}
			}
		});
		// With onlyAllowRepresentation still false, this enables the issuing buttons listed in
		// enableOrDisableOrderButtons.
		setOrderButtonsEnabled(true);
	}
	
	/**
	 * Throws a UserException with a localized message only when the CRO fiscalisation module is
	 * enabled globally; otherwise it returns without effect.
	 */
	private void throwExceptionIfFiscalisationCro() {
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
			throw new UserException(I18n.i18n("SalesOrderButtonsPanel.ChangeNotAllowedUserException", 
					"Changing the invoice is not allowed. You can void the invoice with another invoice with negative quantities."));
		}
	}
	
	/**
	 * Same message and behaviour as the CRO check, but driven by whether the organization unit is
	 * registered with FURS.
	 */
	private void throwExceptionIfFiscalisationSlo() {
		if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
			throw new UserException(I18n.i18n("SalesOrderButtonsPanel.ChangeNotAllowedUserException", 
					"Changing the invoice is not allowed. You can void the invoice with another invoice with negative quantities."));
		}
	}
	
	/**
	 * Grid child order defines the slots: 0 split, 1 other, 2 bottom close-order, 3 top
	 * close-order, 4 join, 5 transfer or dispatch, 6 cancel or void, 7 save or edit.
	 */
	private void createButtons() {
		setLayout(new EnhancedGridLayout(2, 4, 
				new float[]{1, 1, 1, 1}, 
				new int[] {1, 0, 0}, 
				new float[]{1, 1}, 
				new int[] {0})
		);
		// createButtons3 resolves the top and bottom buttons through getButton, so the issuing
		// buttons must already be assigned when it runs.
		createButtons2();
		createButtons3();
		createButtons4();
		add(splitOrderButton);
		add(otherButton);
		add(bottomCloseOrderButton);
		add(topCloseOrderButton);
		add(joinOrdersButton);
		// With the swap setting, dispatch takes the grid cell and transfer moves into the popup;
		// createPopupMenu applies the reverse choice.
		if (Workstation.currentWorkstation().isSwapTransferOrderAndDispatchDocument()) {
			add(dispatchDocumentButton);
		} else {
			add(transferButton);
		}
		// openOrdersForm selects between the order-editing pair (cancel, save) and the order-list
		// pair (void, edit).
		add(openOrdersForm == null ? cancelButton : voidButton);
		add(openOrdersForm == null ? saveButton : editButton);
		
		// For a container, getComponentZOrder returns the child's index, so these values are the
		// slot numbers 3, 2 and 1 from the order above.
		topCloseOrderButtonPosition = getComponentZOrder(topCloseOrderButton);
		bottomCloseOrderButtonPosition = getComponentZOrder(bottomCloseOrderButton);
		otherButtonPosition = getComponentZOrder(otherButton);
	}
	
	/**
	 * Maps a configured close-order choice to the matching button field; any enum value not listed
	 * yields null. Before createButtons3 has assigned the fields, every case returns null.
	 */
	private MgButton getButton(CloseOrderButton closeOrderButton) {
		switch (closeOrderButton) {
		case RECEIPT:
			return invoiceButton;
		case RECEIPT_OTHER:
			return invoiceOtherButton;
		case ORIGINAL_INVOICE:
			return originalInvoiceButton;
		case CONSUMPTION:
			return consumptionButton;
		case DISPATCH_DOCUMENT:
			return dispatchDocumentButton;
		case INTERNAL_CONSUMPTION:
			return internalConsumptionButton;
		case REPRESENTATION:
			return representationButton;
		case WRITE_OFF:
			return writeOffButton;
		default:
			return null;
		}
	}
	
	/**
	 * Applies only to AbstractButton children; each loses focusability and margins, and all except
	 * the "other" button receive the listener.
	 */
	private void decorateButtons(Component components[], ActionListener actionListener) {
		for (Component component : components) {
			if (component instanceof AbstractButton == false) {
				continue;
			}
			AbstractButton button = (AbstractButton)component;
			button.setFocusable(false);
			button.setMargin(new Insets(0, 0, 0, 0));
			// The "other" button still gets the look changes but no listener, so its press only
			// opens the popup.
			if (button == otherButton) {
				continue;
			}
			button.addActionListener(actionListener);
		}		
	}
	
	private void createButtons3() {
		invoiceOtherButton = new MgButton(I18n.widgetI18n(
				"SalesOrderButtonsPanel.ReceiptOtherButton", 
				"Receipt\n(other)",
				"Opens a window, where you issue a receipt and also specify how the receipt will be paid and what kind of receipt should be issued."),
				Privilege.ISSUE_INVOICE, "ReceiptOther");
		receiptWithoutPrintingButton = new MgButton(I18n.widgetI18n(
				"SalesOrderButtonsPanel.RecepitWithoutPrintingButton", 
				"Receipt (cash)\nwithout printing",
				"Issues a receipt, but does not print it."), "ReceiptWithoutPrinting");
		originalInvoiceButton = new MgButton(I18n.widgetI18n(
				"SalesOrderButtonsPanel.OriginalInvoiceButton", 
				"Original\ninvoice",
				"Opens a window, where you issue an original invoice."), "OriginalInvoice");
		invoiceButton = new MgButton(I18n.widgetI18n(
				"SalesOrderButtonsPanel.ReceiptButton", 
				"Receipt\n(cash)",
				"Issues a receipt and marks it as being paid with cash."), Privilege.ISSUE_INVOICE, "Receipt");
		invoiceButton.setAccelerator(KeyboardShortcuts.INVOICE);
		
		dispatchDocumentButton = createDispatchDocumentButton();
		internalConsumptionButton = new MgButton(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.InternalConsumptionButton", 
				"Internal\nconsumption",
				"Issues an internal consumption document and closes the order."), Privilege.ISSUE_INTERNAL_CONSUMPTION, "InternalConsumption");
		writeOffButton = new MgButton(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.WriteOffButton", 
				"Write-off",
				"Issues a write-off document and closes the order."), Privilege.ISSUE_WRITE_OFF, "WriteOff");
		representationButton = new MgButton(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.RepresentationButton", 
				"Representation",
				"Issues a representation document and closes the order."), Privilege.ISSUE_REPRESENTATION, "Representation");
		consumptionButton = new MgButton(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.ConsumptionButton", 
				"Consumption"), Privilege.ISSUE_CONSUMPTION, "Consumption");
		addToGroupOrderButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.AddToGroupOrderButton", 
				"Add to\ngroup order", 
				"Adds this order to a group order and issues a dispatch document."), "AddToGroupOrder");
		// The plugin creates its own button, so it is not built here like the others.
		if (externalInvoicingPlugin != null) {
			externalInvoicingButton = externalInvoicingPlugin.getSalesOrderButton();
		}
		myworldCardButton = new MgButton(I18n.widgetI18n(
				"SalesOrderButtonsPanel.MyworldCardButton", 
				"Cashback\nCard",
				"Opens a window, where you enter Cashback card number."), "MyWorldCard");
		// The "other" button is created after the issuing buttons but before getButton runs,
		// though getButton never returns it.
		otherButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.OtherButton", "Issue other\ndocument"));
		otherButton.putClientProperty("BulbTooltip", Boolean.FALSE);
		
		// These lookups depend on the fields assigned above in this method, so they must stay at
		// its end.
		topCloseOrderButton = getButton(Workstation.currentWorkstation().getTopCloseOrderButton());
		bottomCloseOrderButton = getButton(Workstation.currentWorkstation().getBottomCloseOrderButton());
	}
	
	/**
	 * The buttons for the grid's last two cells are created here; which of each pair is shown is
	 * decided in createButtons.
	 */
	private void createButtons4() {
		backButton = new JClose(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.BackButton", 
				"Order\nlist",
				"Stops editing the current order and opens show a list of open orders or issued documents."));
		backButton.setIconVisible(false);
		cancelButton = new JCancel(I18n.widgetI18n("TouchScreenSalesOrderForm.CancelOrVoidButton", 
				"Cancel changes/\nvoid order", 
				"Allows you to void the order completely or just cancel the changes you have made since you last saved it."), true);
		voidButton = new MgButton("Void", "Void");
		voidButton.setAccelerator(KeyboardShortcuts.VOID);
		editButton = new MgButton(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.EditButton", 
				"Edit\norder",
				"Opens the selected order for editing."), "EditOrder");
		saveButton = new MgButton(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.SaveButton", 
				"Save\norder",
				"Saves the current order."), Privilege.SAVE_ORDER, "Save"); 
		saveButton.setAccelerator(KeyboardShortcuts.SAVE);
	}
	
	/**
	 * Creates the split, join, combine and transfer buttons; the combine button starts disabled
	 * until enableOrDisableOrderButtons sets it from orderButtonsEnabled.
	 */
	private void createButtons2() {
		splitOrderButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.SplitOrderButton", "Split\norder"), "SplitOrder");
		splitOrderButton.setAccelerator(KeyboardShortcuts.SPLIT_ORDER);
		joinOrdersButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.JoinOrdersButton", "Join\norders"), "JoinOrders");
		importOrderButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.CombineOrdersButton", "Combine\norders"), "CombineOrders");
		importOrderButton.setEnabled(false);
		transferButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"), "Transfer");
	}

	/**
	 * The label key differs depending on whether dispatch sits in the grid or in the popup; the
	 * fallback text is the same.
	 */
	private MgButton createDispatchDocumentButton() {
		String baseKey;
		if (Workstation.currentWorkstation().isSwapTransferOrderAndDispatchDocument()) {
			baseKey = "TouchScreenSalesOrderForm.DispatchDocumentButton";
		} else {
			baseKey = "TouchScreenSalesOrderForm.DispatchDocumentPopupButton";
		}
		return new MgButton(I18n.widgetI18n(baseKey, "Dispatch", "Issues a dispatch document and closes the order."), 
				Privilege.ISSUE_DISPATCH_DOCUMENT, "DispatchDocument");
	}
	
	/**
	 * Builds the popup's button list in a fixed order, each entry gated by settings or modules,
	 * then lays them out in one column.
	 */
	private JPopupMenu createPopupMenu() {
		List<MgButton> buttons = new ArrayList<>();
		// Holds the top and bottom close-order buttons so they are not shown twice; for example,
		// if top is RECEIPT, invoiceButton is skipped below.
		Set<MgButton> usedButtons = new HashSet<>();
		usedButtons.add(getButton(Workstation.currentWorkstation().getTopCloseOrderButton()));
		usedButtons.add(getButton(Workstation.currentWorkstation().getBottomCloseOrderButton()));
		
		addButton(buttons, usedButtons, invoiceButton);
		addButton(buttons, usedButtons, invoiceOtherButton);
		addButton(buttons, usedButtons, originalInvoiceButton);
		// Mirrors the grid choice in createButtons: whichever of transfer and dispatch is not in
		// the grid goes here.
		if (Workstation.currentWorkstation().isSwapTransferOrderAndDispatchDocument()) {
			addButton(buttons, usedButtons, transferButton);
		} else {
			addButton(buttons, usedButtons, dispatchDocumentButton);
		}   
		if (OrganizationUnitSettings.getInstance().isRestaurant()) {
			addButton(buttons, usedButtons, representationButton);
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.INTERNAL_CONSUMPTIONS)) {
			addButton(buttons, usedButtons, internalConsumptionButton);
		}
		if (OrganizationUnitSettings.getInstance().isRestaurant() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WRITE_OFFS)) {
			addButton(buttons, usedButtons, writeOffButton);
		}
		if (externalInvoicingButton != null) {
			addButton(buttons, usedButtons, externalInvoicingButton);
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CONSUMPTIONS)) {
			addButton(buttons, usedButtons, consumptionButton);
		}
		if (OrganizationUnitSettings.getInstance().isMyWorldInUse()) {
			addButton(buttons, usedButtons, myworldCardButton);
		}
		
		// Zero rows with one column lets the grid grow to however many buttons were kept.
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 0));
		for (MgButton button : buttons) {
			panel.add(button);
		}
		TouchScreenUtils.decorate(panel);
		final MgPopupMenu popup = new MgPopupMenu();
		popup.setBorder(null);
		popup.setLayout(new BorderLayout());
		popup.add(new ImagePanel(AdvantikConstants.KEYBOARD_BACKGROUND_IMAGE, AdvantikConstants.BACKGROUND_COLOR, panel));
		// Hiding the popup before forwarding keeps it from staying open over any window the action
		// opens; the event goes to this panel's listeners as if from a grid button.
		decorateButtons(panel.getComponents(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.setVisible(false);
				ForwardingActionListener.forwardActionEvent(SalesOrderButtonsPanel.this, e);
			}
		});
		return popup;
	}

	/**
	 * Skips a button that is already one of the close-order slots; the used set is not updated, so
	 * the caller must not pass the same button twice.
	 */
	private void addButton(List<MgButton> buttons, Set<MgButton> usedButtons, MgButton btn) {
		if (!usedButtons.contains(btn)) {
			buttons.add(btn);
		}
	}
	
	/**
	 * Stores the flag, then reapplies it together with the representation-only flag.
	 */
	public void setOrderButtonsEnabled(boolean enabled) {
		orderButtonsEnabled = enabled;
		enableOrDisableOrderButtons();
	}
	
	/**
	 * Used while a representation order is edited; only representation and import remain governed
	 * by orderButtonsEnabled alone.
	 */
	public void setEditingRepresentationOrder(boolean onlyAllowRepresentation) {
		this.onlyAllowRepresentation = onlyAllowRepresentation;
		enableOrDisableOrderButtons();
	}
	
	/**
	 * Recomputes from both flags, so the two setters can be called in any order.
	 */
	private void enableOrDisableOrderButtons() {
		// For example, orderButtonsEnabled true and onlyAllowRepresentation true gives enabled
		// false: receipt buttons off, representation still on.
		boolean enabled = !onlyAllowRepresentation && orderButtonsEnabled;
		invoiceButton.setEnabled(enabled);
		invoiceOtherButton.setEnabled(enabled);
		receiptWithoutPrintingButton.setEnabled(enabled);
		originalInvoiceButton.setEnabled(enabled);
		// Import and representation ignore the representation-only flag and follow
		// orderButtonsEnabled only.
		importOrderButton.setEnabled(orderButtonsEnabled);
		internalConsumptionButton.setEnabled(enabled);
		dispatchDocumentButton.setEnabled(enabled);
		writeOffButton.setEnabled(enabled);
		representationButton.setEnabled(orderButtonsEnabled);
		consumptionButton.setEnabled(enabled);
		if (externalInvoicingButton != null) {
			externalInvoicingButton.setEnabled(enabled);
		}
		myworldCardButton.setEnabled(!orderButtonsEnabled && enabled);
	}
	
	/**
	 * Uses JComponent's listenerList, the same storage fireActionPerformed reads.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	/**
	 * Creates one ACTION_PERFORMED event with this panel as source and the given command, and
	 * hands it to each registered listener.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
	
	/**
	 * A card plugin button, when offered, takes the top or bottom slot; a null from the plugin
	 * restores the workstation's configured button.
	 */
	public void refreshInvoiceButtons() {
		JComponent cardTopButton = cardPlugin.getCustomInvoiceButton();
		setTopButton(cardTopButton == null ? topCloseOrderButton : cardTopButton);
		JComponent cardBottomButton = cardPlugin.getCustomInvoiceOtherButton();
		setBottomButton(cardBottomButton == null ? bottomCloseOrderButton : cardBottomButton);
	}
	
	/**
	 * The plugin receives the default receipt buttons and may return replacements for the slots; a
	 * null leaves whatever updateButtons already placed.
	 */
	private void changeIssueDocumentAndPayButtons(Collection<SalesOrder> selectedOrders) {
		JComponent customIssueDocumentButton = cardPlugin.getCustomIssueDocumentButton(openOrdersForm, selectedOrders, invoiceButton);
		if (customIssueDocumentButton != null) {
			setTopButton(customIssueDocumentButton);
		}
		JComponent customPaymentMethodButton = cardPlugin.getCustomPaymentMethodButton(openOrdersForm, selectedOrders, invoiceOtherButton);
		if (customPaymentMethodButton != null) {
			setBottomButton(customPaymentMethodButton);
		}
	}
	
	private void setBottomButton(JComponent bottomButton) {
		setButton(bottomButton, bottomCloseOrderButtonPosition);
	}

	private void setTopButton(JComponent topButton) {
		setButton(topButton, topCloseOrderButtonPosition);
	}
	
	private void setOtherButton(JComponent otherButton) {
		setButton(otherButton, otherButtonPosition);
	}
	
	/**
	 * Removing then inserting at the same index keeps the new component in the same grid cell; the
	 * parameters shadow the fields of the same names.
	 */
	private void setButton(JComponent otherButton, int otherButtonPosition) {
		remove(otherButtonPosition);
		add(otherButton, otherButtonPosition);
	}
	
	/**
	 * Relabels the "other" button for open-order modes versus processed-document modes; a mode not
	 * listed leaves the current label.
	 */
	public void updateOtherButton(SalesOrderDAO.Mode mode) {
		switch (mode) {
		case MY_OPEN_ORDERS:
		case ALL_OPEN_ORDERS:
		case ALL_OPEN_ORDERS_ON_SERVICE_POINTS:
			otherButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.OtherButton", "Issue other\ndocument"));
			break;
		case MY_PROCESSED_ORDERS:
		case ALL_PROCESSED_ORDERS:
			otherButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.AmendInvoiceButton", "Amend\ninvoice"));
			break;
		}		
	}
	
	public void updateButtons(SalesDocument salesDocument) {
		updateButtons(Collections.singleton(salesDocument));
	}
	
	/**
	 * Every call first restores the configured top, bottom and "other" buttons, which undoes any
	 * plugin replacement from an earlier selection.
	 */
	public void updateButtons(Collection<? extends SalesDocument> salesDocuments) {		
		setTopButton(getButton(Workstation.currentWorkstation().getTopCloseOrderButton()));
		setBottomButton(getButton(Workstation.currentWorkstation().getBottomCloseOrderButton()));
		setOtherButton(otherButton);
		// The unchecked cast assumes a multi-selection contains only sales orders; each element is
		// cast again when the list for the plugin is built.
		if (salesDocuments.size() > 1) {
			updateButtonsForMultipleSelectedSalesOrders((Collection<SalesOrder>) salesDocuments);
		} else {
			// An empty collection becomes null, which disables the buttons in
			// updateButtonsForSingleSelection.
			updateButtonsForSingleSelection(salesDocuments.isEmpty() ? null : salesDocuments.iterator().next());
		}
	}

	/**
	 * Orders and issued documents need different button sets; any non-order document type goes to
	 * updateButtonsForDocument.
	 */
	private void updateButtonsForSingleSelection(SalesDocument salesDocument) {
		if (salesDocument == null) {
			disableAllButtons();
		} else if (salesDocument.getDocumentType() == DocumentType.SALES_ORDER) {
			updateButtonsForSalesOrder((SalesOrder)salesDocument);
		} else {
			updateButtonsForDocument(salesDocument);
		}
	}
	
	/**
	 * Configures the buttons for an issued document: the receipt button becomes reprint, edit
	 * becomes correct, and void voids the document, each with labels and privileges for its type.
	 */
	private void updateButtonsForDocument(SalesDocument salesDocument) {
		PartySummary salesAgent = salesDocument.getSalesAgent();
		boolean isMine = salesAgent != null && salesAgent.getParty().equals(User.currentUser().getParty());
		// A document counts as voided when it was cancelled or when its order has been replaced by
		// another order.
		boolean isVoided = salesDocument.isCancelled() || salesDocument.getOrder().getReplacedByOrder() != null;
		// Viewing a valid invoice turns the issuing buttons off; the "other" button, labelled
		// amend invoice in processed modes, is allowed only when the invoice was not paid
		// electronically.
		if (!isVoided && salesDocument instanceof Invoice) {
			setOrderButtonsEnabled(false);
			Invoice invoice = (Invoice)salesDocument;
			otherButton.setEnabled(!invoice.isPayedElectronically());
		} 
		// These defaults apply to every document type; the type branches below override labels and
		// some enabled states.
		editButton.setEnabled(true);
		voidButton.setEnabled(!isVoided);
		transferButton.setEnabled(false);
		splitOrderButton.setEnabled(false);
		invoiceButton.setEnabled(true);
		invoiceOtherButton.setEnabled(false);
		receiptWithoutPrintingButton.setEnabled(false);
		originalInvoiceButton.setEnabled(false);
		joinOrdersButton.setEnabled(false);
		setOtherButton(otherButton);
	
		// Void and correct share one privilege rule based on ownership and whether this is the
		// user's latest document.
		setVoidOrCorrectReceiptPrivileges(voidButton, salesDocument, isMine);
		setVoidOrCorrectReceiptPrivileges(editButton, salesDocument, isMine);
		invoiceOtherButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.ChangePaymentsButton", "Change\npayment"));
		Privilege reprintPrivilege;
		// An unknown type reaches the final else and throws, so each new document type needs its
		// own branch.
		if (salesDocument.getDocumentType() == DocumentType.INVOICE) {
			isMyLastDocument(salesDocument);
			voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidReceiptButton", "Void\nreceipt"));
			Invoice invoice = (Invoice)salesDocument;
			// The original invoice button needs a non-voided, non-VAT invoice with a non-empty tax
			// reference.
			originalInvoiceButton.setEnabled(!isVoided && !invoice.isVatInvoice() &&
					invoice.getTaxReference() != null && !invoice.getTaxReference().isEmpty());
			invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintReceiptButton", "Print\nreceipt"));
			editButton.setWidgetI18n(
					I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectReceiptButton", "Correct\nreceipt"));
			editButton.setEnabled(!isVoided);
			// Removing before adding keeps a single registration on repeated updates and puts it
			// last; a standard Swing button notifies the last-added listener first, so its
			// exception stops the forwarded click.
			editButton.removeActionListener(fiscalisationCroListener);
			editButton.addActionListener(fiscalisationCroListener);
			// Changing payment on another user's invoice requires both edit-other-orders and
			// edit-other-payments privileges; for one's own invoice no privilege is set.
			invoiceOtherButton.setPrivilege(isMine ? null :
				Privilege.and(Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.EDIT_OTHER_USERS_PAYMENTS));
			invoiceOtherButton.setEnabled(!isVoided);
			// VAT invoices use the original-receipt reprint privilege, others the plain receipt
			// reprint privilege.
			reprintPrivilege = invoice.isVatInvoice() ? Privilege.REPRINT_ORIGINAL_RECEIPT : Privilege.REPRINT_RECEIPT;
			invoiceOtherButton.removeActionListener(fiscalisationCroListener);
			invoiceOtherButton.addActionListener(fiscalisationCroListener);
			myworldCardButton.setEnabled(!isVoided);
		} else if (salesDocument.getDocumentType() == DocumentType.DISPATCH_DOCUMENT) {
			voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidDispatchDocumentButton", "Void\ndispatch"));
			invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintDispatchDocumentButton", "Print\ndispatch"));
			editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectDispatchButton", "Correct\ndispatch"));
			reprintPrivilege = Privilege.REPRINT_DISPATCH_DOCUMENT;			
		} else if (salesDocument.getDocumentType() == DocumentType.CONSUMPTION) {
			voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidConsumptionButton", "Void\nconsumption"));
			invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintConsumptionButton", "Print\nconsumption"));
			editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectConsumptionButton", "Correct\nconsumption"));
			reprintPrivilege = Privilege.REPRINT_CONSUMPTION;
		} else if (salesDocument.getDocumentType() == DocumentType.INTERNAL_CONSUMPTION) {
			voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidInternalConsumptionButton", "Void int.\nconsumption"));
			invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintInternalConsumptionButton", "Print int.\nconsumption"));
			editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectInternalConsumptionButton", "Correct int.\nconsumption"));
			reprintPrivilege = Privilege.REPRINT_INTERNAL_CONSUMPTION;
		} else if (salesDocument.getDocumentType() == DocumentType.REPRESENTATION) {
			voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidRepresentationButton", "Void \nrepresentation"));
			invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintRepresentationButton", "Print\nrepresentation"));
			editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectRepresentationButton", "Correct\nrepresentation"));
			reprintPrivilege = Privilege.REPRINT_REPRESENTATION;
		} else if (salesDocument.getDocumentType() == DocumentType.WRITE_OFF) {
			voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidWriteOffButton", "Void \nwrite-off"));
			invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintWriteOffButton", "Print\nwrite-off"));
			editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectWriteOffButton", "Correct\nwrite-off"));
			reprintPrivilege = Privilege.REPRINT_WRITE_OFF;
		} else {
			throw new UnsupportedOperationException("Not implemented!");			
		}

		// Adds the last-own-document privilege as an alternative to the type's privilege.
		if (isMyLastDocument(salesDocument)) {
			reprintPrivilege = Privilege.or(reprintPrivilege, Privilege.REPRINT_LAST_OWN_DOCUMENT);
		}
		// Example: another user's write-off ends as REPRINT_WRITE_OFF (or
		// REPRINT_LAST_OWN_DOCUMENT when it is newest) joined with EDIT_OTHER_USERS_ORDERS.
		if (!isMine) {
			reprintPrivilege = Privilege.and(reprintPrivilege, Privilege.EDIT_OTHER_USERS_ORDERS);
		}
		invoiceButton.setPrivilege(reprintPrivilege);
	}
	
	/**
	 * Own documents allow progressively more privileges: the newest one adds
	 * VOID_LAST_OWN_DOCUMENT to the own-documents and all-documents privileges; others' documents
	 * need VOID_ALL_DOCUMENTS.
	 */
	private void setVoidOrCorrectReceiptPrivileges(MgButton button, SalesDocument salesDocument, boolean mine) {
		if (mine) {
			if (isMyLastDocument(salesDocument)) {
				button.setPrivilege(Privilege.or(Privilege.VOID_LAST_OWN_DOCUMENT, Privilege.VOID_ALL_OWN_DOCUMENTS, Privilege.VOID_ALL_DOCUMENTS));
			} else {
				button.setPrivilege(Privilege.or(Privilege.VOID_ALL_OWN_DOCUMENTS, Privilege.VOID_ALL_DOCUMENTS));
			}				
		} else {
			button.setPrivilege(Privilege.VOID_ALL_DOCUMENTS);
		}
	}

	/**
	 * Configures buttons for one sales order: most actions require OPEN or INITIALIZING status,
	 * and other users' orders need extra privileges.
	 */
	private void updateButtonsForSalesOrder(SalesOrder selectedOrder) {
		// With no current user the order is treated as someone else's; the order's sales agent is
		// dereferenced without a null check here.
		boolean isMine = User.currentUser() == null ? false : User.currentUser().getParty()
				.equals(selectedOrder.getSalesAgent().getParty());
		boolean isOpenOrder = selectedOrder.getStatus() == OrderStatus.OPEN;
		boolean isInitializingOrder = selectedOrder.getStatus() == OrderStatus.INITIALIZING;
		boolean isCancelledOrder = selectedOrder.getStatus() == OrderStatus.CANCELLED;
		joinOrdersButton.setEnabled(true);
		editButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS); 
		// Edit, transfer, split, both receipts, original invoice and dispatch share the same
		// status rule; void is refused only for cancelled orders.
		editButton.setEnabled(isOpenOrder || isInitializingOrder);		
		voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidOrderButton", "Void\norder"));
		voidButton.setPrivilege(isMine ? Privilege.VOID_OWN_ORDERS : Privilege.VOID_ALL_ORDERS);
		voidButton.setEnabled(!isCancelledOrder);
		// The transfer button has three roles: start a transfer, accept one aimed at the current
		// user, or cancel one aimed at someone else.
		if (selectedOrder.getTransferTargetUser() == null) {
			transferButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"));
			transferButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
		} else if (selectedOrder.getTransferTargetUser().equals(User.currentUser())) {
			transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.AcceptTransferOrderButton", "Accept\norder"));		
			transferButton.setPrivilege(null);
		} else {
			transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CancelTransferOrderButton", "Cancel\ntransfer"));
			transferButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
		}
		transferButton.setEnabled(isOpenOrder || isInitializingOrder);		
		splitOrderButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
		splitOrderButton.setEnabled(isOpenOrder || isInitializingOrder);
		invoiceButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptButton", "Receipt\n(cash)"));
		invoiceButton.setPrivilege(isMine ? Privilege.ISSUE_INVOICE : Privilege.and(Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_INVOICE));
		invoiceButton.setEnabled(isOpenOrder || isInitializingOrder);
		invoiceOtherButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptOtherButton", "Receipt\n(other)"));
		invoiceOtherButton.setPrivilege(isMine ? Privilege.ISSUE_INVOICE : Privilege.and(Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_INVOICE));
		invoiceOtherButton.setEnabled(isOpenOrder || isInitializingOrder);
		receiptWithoutPrintingButton.setEnabled(isOpenOrder || isInitializingOrder);
		originalInvoiceButton.setEnabled(isOpenOrder || isInitializingOrder);
		dispatchDocumentButton.setPrivilege(isMine ? Privilege.ISSUE_DISPATCH_DOCUMENT : Privilege.and(Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_DISPATCH_DOCUMENT));
		dispatchDocumentButton.setEnabled(isOpenOrder || isInitializingOrder);
		otherButton.setEnabled(true);
		setOtherButton(otherButton);
		// The issue buttons are re-enabled here for open or initializing orders because viewing an
		// invoice disables them; the representation-only flag still applies on top of this.
		setOrderButtonsEnabled(isOpenOrder || isInitializingOrder);
		
		// Plugin replacements are applied last so they override the slots reset in updateButtons.
		changeIssueDocumentAndPayButtons(Collections.singleton(selectedOrder));
	}
	
	// True when no document of the current user in the orders table is newer than the given one.
	private boolean isMyLastDocument(SalesDocument selectedDocument) {
		// Scans every row currently in the orders table, not only the selected rows, so the answer
		// depends on what the table lists.
		for (PosOrderTableEntry tableEntry : (List<PosOrderTableEntry>)openOrdersForm.getOrdersTable()
				.getSuperTable().getSuperTableModel().getList()) {
			// Rows are matched to the current user by party id, independent of whether the
			// selected document is the user's.
			boolean isMyDocument = tableEntry.getSalesAgentPartyId() == User.currentUser().getParty().getId();
			if (isMyDocument) {
				// The comparison is strict, so a row with the same timestamp, such as the selected
				// document's own row, does not make the result false; for example, selected 10:00
				// and own row 10:30 returns false.
				boolean isNewerThanSelectedDocument = selectedDocument.getTimestamp().before(tableEntry.getTimestamp());
				if (isNewerThanSelectedDocument) {
					return false;
				}
			}
		}
		// Also true when the table is empty or holds none of the user's documents.
		return true;
	}

	/**
	 * Starts from everything disabled, then enables only the actions valid for the whole
	 * selection, judged by flags that stay true only if every order passes.
	 */
	private void updateButtonsForMultipleSelectedSalesOrders(Collection<SalesOrder> salesOrders) {
		assert salesOrders.size() > 1;
		disableAllButtons();
		boolean allSelectedOrdersAreMine = true;
		boolean allSelectedOrdersAreOpenOrInitializing = true;
		boolean allSelectedOrdersHaveNullTransferTargetUser = true;
		boolean allSelectedOrdersHaveNonNullTransferTargetUser = true;
		boolean allSelectedOrdersHaveMeAsTransferTargetUser = true;
		for (SalesOrder order : salesOrders) {
			PartySummary salesAgent = order.getSalesAgent();
			boolean isMine = salesAgent != null && salesAgent.getParty().equals(User.currentUser().getParty());
			if (!isMine) {
				allSelectedOrdersAreMine = false;
			}
			if (order.getStatus() != OrderStatus.OPEN && order.getStatus() != OrderStatus.INITIALIZING) {
				allSelectedOrdersAreOpenOrInitializing = false;
			}
			// Exactly one of the two null/non-null flags is cleared per order, so a mix of
			// targeted and untargeted orders clears both.
			if (order.getTransferTargetUser() == null) {
				allSelectedOrdersHaveNonNullTransferTargetUser = false;
			} else {
				allSelectedOrdersHaveNullTransferTargetUser = false;
			}
			// An order with no transfer target also clears this flag, as does one targeted at
			// another user.
			if (!User.currentUser().equals(order.getTransferTargetUser())) {
				allSelectedOrdersHaveMeAsTransferTargetUser = false;
			}
		}
		// Join, cash receipt and void are always offered for a multi-selection; edit, split,
		// dispatch and other receipts stay disabled.
		joinOrdersButton.setEnabled(true);
		invoiceButton.setEnabled(true);
		invoiceButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptButton", "Receipt\n(cash)"));
		invoiceButton.setPrivilege(allSelectedOrdersAreMine ? 
				Privilege.ISSUE_INVOICE : Privilege.and(Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_INVOICE));
		voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidOrdersButton", "Void\norders"));
		voidButton.setPrivilege(allSelectedOrdersAreMine ? 
				Privilege.VOID_OWN_ORDERS : Privilege.VOID_ALL_ORDERS);
		voidButton.setEnabled(true);
		// Transfer is enabled only when every order is open or initializing; the last branch below
		// can still disable it.
		transferButton.setEnabled(allSelectedOrdersAreOpenOrInitializing);
		// Example: one untargeted order plus one targeted at the current user clears all three
		// target flags, so transfer is relabelled and disabled.
		if (allSelectedOrdersHaveNullTransferTargetUser) {
			transferButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"));
			transferButton.setPrivilege(allSelectedOrdersAreMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
		} else if (allSelectedOrdersHaveMeAsTransferTargetUser) {
			transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.AcceptTransferOrderButton", "Accept\norder"));
			transferButton.setPrivilege(null);			
		} else if (allSelectedOrdersHaveNonNullTransferTargetUser) {
			transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CancelTransferOrderButton", "Cancel\ntransfer"));
			transferButton.setPrivilege(allSelectedOrdersAreMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
		} else {
			transferButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"));
			transferButton.setEnabled(false);
		}
		// Copies into a list typed for the plugin call.
		List<SalesOrder> selectedOrders = new ArrayList<>();
		for (SalesDocument selectedDocument : salesOrders) {
			selectedOrders.add((SalesOrder)selectedDocument);
		}
		changeIssueDocumentAndPayButtons(selectedOrders);
	}	
	
	/**
	 * Also restores the default labels so texts set for a document, such as reprint or correct, do
	 * not carry over to the next selection.
	 */
	private void disableAllButtons() {
		editButton.setEnabled(false);
		voidButton.setEnabled(false);
		transferButton.setEnabled(false);
		splitOrderButton.setEnabled(false);
		invoiceButton.setEnabled(false);
		dispatchDocumentButton.setEnabled(false);
		invoiceOtherButton.setEnabled(false);
		receiptWithoutPrintingButton.setEnabled(false);
		originalInvoiceButton.setEnabled(false);
		joinOrdersButton.setEnabled(false);
		otherButton.setEnabled(false);
		editButton.setWidgetI18n(I18n.widgetI18n(
				"TouchScreenSalesOrderForm.EditButton", 
				"Edit\norder",
				"Opens the selected order for editing."));
		voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidOrderButton", "Void\norder"));
		invoiceButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptButton", "Receipt\n(cash)"));
		invoiceOtherButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptOtherButton", "Receipt\n(other)"));		
	}
	
	/**
	 * Reports the edit button's current state, as last set by the update methods.
	 */
	public boolean isEditButtonEnabled() {
		return editButton.isEnabled();
	}
	
	/**
	 * Triggers the edit button through MgButton's doInvisibleClick; callers can check
	 * isEditButtonEnabled first.
	 */
	public void doEditButtonClick() {
		editButton.doInvisibleClick();
	}
}
