/*
 * Builds the touchscreen button panel for sales orders and issued documents: a grid of two rows of
 * four slots, with the "issue other document" popup trigger, an invoice button picked from
 * settings, and two close-order buttons chosen per workstation on top, and split/join, transfer or
 * dispatch, cancel or void, and save or edit below. Clicks on grid and popup buttons are forwarded
 * as action events to listeners registered on the panel. Callers pass the current selection to
 * updateButtons, which first restores the default slot contents and then relabels, enables and
 * sets privileges by document type, status, ownership and transfer state. The card plugin may then
 * replace the top and bottom slots. Three flags set through public setters are combined to enable
 * or disable the document-issuing buttons.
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

import org.hibernate.LazyInitializationException;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.workstation.data.CloseOrderButton;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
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
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.SessionSafeEntityOperation;
import si.quasara.common.util.TouchScreenUtils;

public class SalesOrderButtonsPanel extends JPanel {

    /**
     * Single button whose label and action command switch between split order, print slip and join
     * orders, depending on the selection.
     */
    private MgButton splitJoinOrderButton;

    private MgButton transferButton;

    private MgButton voidButton;

    private MgButton backButton;

    private MgButton cancelButton;

    private MgButton editButton;

    private MgButton saveButton;

    private MgButton invoiceButton;

    private MgButton invoiceOtherButton;

    private MgButton invoiceCreditCardButton;

    private MgButton invoiceCreditButton;

    private MgButton invoiceEdavkiBonButton;

    private MgButton invoicePrepaidCardButton;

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

    /**
     * When true, enableOrDisableOrderButtons turns off the receipt and document buttons, while
     * representation and combine follow orderButtonsEnabled alone.
     */
    private boolean onlyAllowRepresentation;

    private boolean orderButtonsEnabled;

    /**
     * Index of the bottom close-order slot, captured in createButtons. setButton removes and
     * re-adds at this index, so it stays valid only while the components keep their count and
     * order.
     */
    private int bottomCloseOrderButtonPosition;

    /**
     * Index of the top close-order slot. It is captured the same way and has the same constraint
     * as the bottom slot index.
     */
    private int topCloseOrderButtonPosition;

    /**
     * Index of the "issue other document" slot. With the add order in createButtons it is 0.
     */
    private int otherButtonPosition;

    /**
     * Configured default for the top slot, resolved through getButton from the workstation
     * setting. updateButtons puts it back before any plugin replacement.
     */
    private MgButton topCloseOrderButton;

    private MgButton bottomCloseOrderButton;

    /**
     * Queried for replacement components for the top and bottom slots in refreshInvoiceButtons and
     * changeIssueDocumentAndPayButtons.
     */
    private CardPlugin cardPlugin;

    /**
     * When null, the grid shows cancel and save instead of void and edit. Its orders table is also
     * the data isMyLastDocument scans.
     */
    private OpenOrdersForm openOrdersForm;

    /**
     * Optional. When non-null, it supplies externalInvoicingButton, which appears only in the
     * popup.
     */
    private final RoomTransferPlugin roomTransferPlugin;

    /**
     * Extra gate ANDed only into the credit receipt button's enabled state in
     * enableOrDisableOrderButtons. It starts false, so that button starts disabled.
     */
    private boolean invoiceCreditButtonEnabled;

    /**
     * Construction order matters: buttons must exist before they are decorated, and the popup
     * reads the button fields and workstation settings. The initial enable pass must come last
     * because it touches every issue button.
     */
    public SalesOrderButtonsPanel(final CardPlugin cardPlugin, OpenOrdersForm openOrdersForm,
                                  RoomTransferPlugin roomTransferPlugin) {
        this.cardPlugin = cardPlugin;
        this.openOrdersForm = openOrdersForm;
        this.roomTransferPlugin = roomTransferPlugin;
        createButtons();
        ForwardingActionListener forwardingListener = new ForwardingActionListener(this);
        // Reads getComponents, so only the eight grid slots are decorated here. Buttons that are
        // only created (for example receiptWithoutPrintingButton) get no forwarding listener from
        // this call.
        decorateButtons(getComponents(), forwardingListener);
        final JPopupMenu additionalActionsPopup = createPopupMenu();
        // The other button gets no action listener; it opens the popup on mouse press instead. The
        // popup is right-aligned with the button and placed above it: for a 200-wide button and a
        // 150x300 popup, it appears at x = 200 - 150 - 1 = 49, y = -300 - 3 = -303.
        otherButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (!otherButton.isEnabled()) {
                    return;
                }
                // A second press while the popup is open does nothing, so the popup is not
                // re-packed or moved.
                if (!additionalActionsPopup.isVisible()) {
                    additionalActionsPopup.pack();
                    additionalActionsPopup.show(otherButton,
                            otherButton.getWidth() - additionalActionsPopup.getPreferredSize().width - 1,
                            -additionalActionsPopup.getPreferredSize().height - 3);
                }
            }
        });
        // Sets orderButtonsEnabled and runs the first enable pass. It also overrides the disabled
        // state that createButtons2 gives importOrderButton.
        setOrderButtonsEnabled(true);
    }

    /**
     * Throws a localized UserException when the organization unit setting isRegisteredToFurs is
     * true, and returns normally otherwise.
     */
    private void throwExceptionIfFiscalisationSlo() {
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            throw new UserException(I18n.i18n("SalesOrderButtonsPanel.ChangeNotAllowedUserException", "Changing the invoice is not allowed. You can void the invoice with another invoice with negative quantities."));
        }
    }

    private void createButtons() {
        // The layout gets 2 and 4 as its first arguments, matching the two rows of four components
        // added below.
        setLayout(new EnhancedGridLayout(2, 4, new float[] { 1, 1, 1, 1 }, new int[] { 1, 0, 0 },
                new float[] { 1, 1 }, new int[] { 0 }));
        // The helpers must run before the adds below because they assign the fields being added.
        // createButtons3 also resolves the top and bottom slot buttons.
        createButtons2();
        createButtons3();
        createButtons4();

        // Add order defines the component indices: other is 0, invoice 1, bottom close 2, top
        // close 3, and the second row is 4 to 7.
        add(otherButton);
        add(getInvoiceButton());
        add(bottomCloseOrderButton);
        add(topCloseOrderButton);
        // second row
        add(splitJoinOrderButton);
        // With the swap flag set, the dispatch button takes the transfer slot, and createPopupMenu
        // puts transfer in the popup instead.
        if (Workstation.currentWorkstation().isSwapTransferOrderAndDispatchDocument()) {
            add(dispatchDocumentButton);
        } else {
            add(transferButton);
        }
        add(openOrdersForm == null ? cancelButton : voidButton);
        add(openOrdersForm == null ? saveButton : editButton);

        // For components added without an index, the Z-order index equals the add position, so
        // these are 3, 2 and 0. setButton relies on these values.
        topCloseOrderButtonPosition = getComponentZOrder(topCloseOrderButton);
        bottomCloseOrderButtonPosition = getComponentZOrder(bottomCloseOrderButton);
        otherButtonPosition = getComponentZOrder(otherButton);
    }

    /**
     * The first matching rule wins. The ADK canteen party gets the credit receipt. A card plugin
     * plus the workstation's prepaid preference gets prepaid. POS terminal integration gets credit
     * card, then tourist voucher, then a plain card plugin gets prepaid, and credit card is the
     * fallback. Example: card plugin set, no prepaid preference and POS integration on gives the
     * credit card button.
     */
    private MgButton getInvoiceButton() {
        if (Party.defaultParty().isMenzaADK()) {
            return invoiceCreditButton;
        }
        if (OrganizationUnitSettings.getInstance().isCardPluginSet() && Workstation.currentWorkstation().isShowPrepaidCardInsteadOfCreditCardButton()) {
            return invoicePrepaidCardButton;
        }
        if (OrganizationUnitSettings.getInstance().isIntegrationWithPosTerminalInUse()) {
            return invoiceCreditCardButton;
        }
        if (OrganizationUnitSettings.getInstance().isEdavkiBonInUse()) {
            return invoiceEdavkiBonButton;
        }
        if (OrganizationUnitSettings.getInstance().isCardPluginSet()) {
            return invoicePrepaidCardButton;
        }
        return invoiceCreditCardButton;
    }

    /**
     * Maps a configured close-order choice to its button field; any other value yields null. It
     * only gives real buttons after createButtons3 has assigned these fields.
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
     * Components that are not buttons are skipped. Non-focusable buttons do not take keyboard
     * focus when pressed, and zero margins leave the whole button area for the label. otherButton
     * is excluded because it works through its mouse listener.
     */
    private void decorateButtons(Component[] components, ActionListener actionListener) {
        for (Component component : components) {
            if (component instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) component;
                button.setFocusable(false);
                button.setMargin(new Insets(0, 0, 0, 0));
                if (button != otherButton) {
                    button.addActionListener(actionListener);
                }
            }
        }
    }

    private void createButtons3() {
        invoiceOtherButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ReceiptOtherButton", "Receipt\n(other)",
                "Opens a window, where you issue a receipt and also specify how the receipt will be paid and what kind of receipt should be issued."),
                Privilege.ISSUE_INVOICE, "ReceiptOther");
        // The action chosen by getReceiptCreditCardAction depends on whether POS terminal
        // integration is in use.
        invoiceCreditCardButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ReceiptCreditCardButton", "Receipt\n(credit card)",
                "Issues a receipt and marks it as being paid with credit card."), Privilege.ISSUE_INVOICE,
                getReceiptCreditCardAction());
        invoiceEdavkiBonButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ReceiptEdavkiBonButton", "Receipt\n(tourist voucher)",
                "Issues a receipt and marks it as being paid with tourist voucher."), Privilege.ISSUE_INVOICE,
                "ReceiptEdavkiBon");
        invoicePrepaidCardButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ReceiptPrepaidCardButton", "Receipt\n(prepaid card)",
                "Issues a receipt and marks it as being paid with prepaid card."), Privilege.ISSUE_INVOICE,
                "ReceiptPrepaidCard");
        invoiceCreditButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ReceiptCreditButton", "Receipt\n(credit)",
                "Issues a receipt and marks it as being paid with credit."), Privilege.ISSUE_INVOICE,
                "ReceiptCredit");
        receiptWithoutPrintingButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.RecepitWithoutPrintingButton",
                "Receipt (cash)\nwithout printing", "Issues a receipt, but does not print it."),
                Privilege.ISSUE_INVOICE, "ReceiptWithoutPrinting");
        originalInvoiceButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.OriginalInvoiceButton",
                "Original\ninvoice", "Opens a window, where you issue an original invoice."),
                Privilege.ISSUE_INVOICE, "OriginalInvoice");
        // With quick issue without print set, the cash receipt button issues the same action as
        // receiptWithoutPrintingButton.
        invoiceButton = new MgButton(I18n.widgetI18n("SalesOrderButtonsPanel.ReceiptButton", "Receipt\n(cash)",
                "Issues a receipt and marks it as being paid with cash."), Privilege.ISSUE_INVOICE,
                getReceiptAction());
        invoiceButton.setAccelerator(KeyboardShortcuts.INVOICE);
        dispatchDocumentButton = createDispatchDocumentButton();
        internalConsumptionButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.InternalConsumptionButton",
                "Internal\nconsumption", "Issues an internal consumption document and closes the order."),
                Privilege.ISSUE_INTERNAL_CONSUMPTION, "InternalConsumption");
        writeOffButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.WriteOffButton",
                "Write-off", "Issues a write-off document and closes the order."),
                Privilege.ISSUE_WRITE_OFF, "WriteOff");
        representationButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.RepresentationButton",
                "Representation", "Issues a representation document and closes the order."),
                Privilege.ISSUE_REPRESENTATION, "Representation");
        consumptionButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.ConsumptionButton",
                "Consumption"),
                Privilege.ISSUE_CONSUMPTION, "Consumption");
        addToGroupOrderButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.AddToGroupOrderButton", "Add to\ngroup order", "Adds this order to a group order and issues a dispatch document."), "AddToGroupOrder");
        // Without a room transfer plugin the field stays null, and createPopupMenu and
        // enableOrDisableOrderButtons check for that.
        if (roomTransferPlugin != null) {
            externalInvoicingButton = roomTransferPlugin.getSalesOrderButton();
        }
        otherButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.OtherButton",
                "Issue other\ndocument"));
        otherButton.putClientProperty("BulbTooltip", Boolean.FALSE);
        // Resolved last, once every candidate button field exists, because getButton returns the
        // field values as they are at call time.
        topCloseOrderButton = getButton(Workstation.currentWorkstation().getTopCloseOrderButton());
        bottomCloseOrderButton = getButton(Workstation.currentWorkstation().getBottomCloseOrderButton());
    }

    /**
     * Picks the cash receipt command: the without-printing variant when quick issue without print
     * is configured, otherwise the plain receipt.
     */
    private String getReceiptAction() {
        return OrganizationUnitSettings.getInstance().isQuickIssuePOSReceiptWithoutPrint() ? "ReceiptWithoutPrinting" : "Receipt";
    }

    /**
     * Picks the credit card command depending on whether the POS terminal integration is in use.
     */
    private String getReceiptCreditCardAction() {
        return OrganizationUnitSettings.getInstance().isIntegrationWithPosTerminalInUse() ?
                "ReceiptCreditCard" : "ReceiptCreditCardWithoutPosIntegration";
    }

    /**
     * Creates the navigation and order-editing buttons. Only one of each pair (cancel or void,
     * save or edit) goes into the grid, depending on openOrdersForm.
     */
    private void createButtons4() {
        backButton = new JClose(I18n.widgetI18n("TouchScreenSalesOrderForm.BackButton", "Order\nlist",
                "Stops editing the current order and opens show a list of open orders or issued documents."));
        backButton.setIconVisible(false);
        cancelButton = new JCancel(I18n.widgetI18n("TouchScreenSalesOrderForm.CancelOrVoidButton",
                "Cancel changes/\nvoid order",
                "Allows you to void the order completely or just cancel the changes you have made since you last saved it."), true);
        voidButton = new MgButton("Void", "Void");
        voidButton.setAccelerator(KeyboardShortcuts.VOID);
        editButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.EditButton", "Edit\norder",
                "Opens the selected order for editing."), "EditOrder");
        saveButton = new MgButton(I18n.widgetI18n("TouchScreenSalesOrderForm.SaveButton", "Save\norder",
                "Saves the current order."), Privilege.SAVE_ORDER, "Save");
        saveButton.setAccelerator(KeyboardShortcuts.SAVE);
    }

    /**
     * Creates the split, combine and transfer buttons. Combine starts disabled, but the
     * constructor's setOrderButtonsEnabled(true) later enables it.
     */
    private void createButtons2() {
        splitJoinOrderButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.SplitOrderButton", "Split\norder"),
                "SplitOrder");
        splitJoinOrderButton.setAccelerator(KeyboardShortcuts.SPLIT_ORDER);
        importOrderButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.CombineOrdersButton",
                "Combine\norders"), "CombineOrders");
        importOrderButton.setEnabled(false);
        transferButton = new MgButton(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"),
                "Transfer");
    }

    /**
     * Uses a different translation key depending on whether the dispatch button sits in the grid
     * (swap flag set) or in the popup. Both keys share the same default text.
     */
    private MgButton createDispatchDocumentButton() {
        String baseKey;
        if (Workstation.currentWorkstation().isSwapTransferOrderAndDispatchDocument()) {
            baseKey = "TouchScreenSalesOrderForm.DispatchDocumentButton";
        } else {
            baseKey = "TouchScreenSalesOrderForm.DispatchDocumentPopupButton";
        }
        return new MgButton(I18n.widgetI18n(baseKey, "Dispatch",
                "Issues a dispatch document and closes the order."), Privilege.ISSUE_DISPATCH_DOCUMENT, "DispatchDocument");
    }

    /**
     * Builds the popup's button list in a fixed order. It leaves out the two buttons configured
     * for the close-order slots and adds the optional ones only when their restaurant setting or
     * module is on. Example: top RECEIPT and bottom RECEIPT_OTHER means the list starts with the
     * original invoice button.
     */
    private JPopupMenu createPopupMenu() {
        List<MgButton> buttons = new ArrayList<MgButton>();
        Set<MgButton> usedButtons = new HashSet<MgButton>();
        // The excluded set is fixed at construction, so later plugin replacements of the slots do
        // not change the popup's contents.
        usedButtons.add(getButton(Workstation.currentWorkstation().getTopCloseOrderButton()));
        usedButtons.add(getButton(Workstation.currentWorkstation().getBottomCloseOrderButton()));
        addButton(buttons, usedButtons, invoiceButton);
        addButton(buttons, usedButtons, invoiceOtherButton);
        addButton(buttons, usedButtons, originalInvoiceButton);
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
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CONSUMPTIONS)) {
            addButton(buttons, usedButtons, consumptionButton);
        }
        if (externalInvoicingButton != null) {
            addButton(buttons, usedButtons, externalInvoicingButton);
        }
        // Zero rows with one column gives a single vertical column with one row per collected
        // button.
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 0));
        for (MgButton button : buttons) {
            panel.add(button);
        }
        TouchScreenUtils.decorate(panel);
        final MgPopupMenu popup = new MgPopupMenu();
        popup.setBorder(null);
        popup.setLayout(new BorderLayout());
        popup.add(new ImagePanel(AdvantikConstants.KEYBOARD_BACKGROUND_IMAGE, AdvantikConstants.BACKGROUND_COLOR, panel));
        // The popup hides before the event is forwarded, so it is already closed when panel
        // listeners handle the action.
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
     * Skips a button already shown in a close-order slot. It does not check for duplicates within
     * the list itself.
     */
    private void addButton(List<MgButton> buttons, Set<MgButton> usedButtons, MgButton btn) {
        if (!usedButtons.contains(btn)) {
            buttons.add(btn);
        }
    }

    /**
     * Stores the credit gate and immediately recomputes the enabled state of all issue buttons.
     */
    public void setInvoiceCreditButtonEnabled(boolean enabled) {
        invoiceCreditButtonEnabled = enabled;
        enableOrDisableOrderButtons();
    }

    /**
     * The general on/off flag for issue buttons. updateButtonsForDocument clears it for valid
     * invoices, and updateButtonsForSalesOrder sets it again.
     */
    public void setOrderButtonsEnabled(boolean enabled) {
        orderButtonsEnabled = enabled;
        enableOrDisableOrderButtons();
    }

    /**
     * Stores the representation-only flag and recomputes enabled states, so the change takes
     * effect at once.
     */
    public void setEditingRepresentationOrder(boolean onlyAllowRepresentation) {
        this.onlyAllowRepresentation = onlyAllowRepresentation;
        enableOrDisableOrderButtons();
    }

    /**
     * Recomputes from the three flags and overwrites any enabled state that updateButtons set on
     * these buttons. Example: representation-only with buttons enabled gives enabled = false, so
     * receipts are off while representation and combine stay on. Edit, void, transfer, split/join
     * and other are not touched here.
     */
    private void enableOrDisableOrderButtons() {
        boolean enabled = !onlyAllowRepresentation && orderButtonsEnabled;
        invoiceButton.setEnabled(enabled);
        invoiceOtherButton.setEnabled(enabled);
        invoiceCreditCardButton.setEnabled(enabled);
        invoiceEdavkiBonButton.setEnabled(enabled);
        invoicePrepaidCardButton.setEnabled(enabled);
        invoiceCreditButton.setEnabled(enabled && invoiceCreditButtonEnabled);
        receiptWithoutPrintingButton.setEnabled(enabled);
        originalInvoiceButton.setEnabled(enabled);
        importOrderButton.setEnabled(orderButtonsEnabled);
        internalConsumptionButton.setEnabled(enabled);
        dispatchDocumentButton.setEnabled(enabled);
        writeOffButton.setEnabled(enabled);
        representationButton.setEnabled(orderButtonsEnabled);
        consumptionButton.setEnabled(enabled);
        if (externalInvoicingButton != null) {
            externalInvoicingButton.setEnabled(enabled);
        }
    }

    /**
     * Uses JComponent's inherited listenerList, so panel listeners are kept separately from the
     * buttons' own listeners.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ACTION_PERFORMED event with this panel as its source and the given command. It
     * delivers the event synchronously to each registered listener in the array order getListeners
     * returns.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Shows the card plugin's custom invoice buttons when it provides them, and otherwise restores
     * the configured close-order buttons in both slots.
     */
    public void refreshInvoiceButtons() {
        JComponent cardTopButton = cardPlugin.getCustomInvoiceButton();
        setTopButton(cardTopButton == null ? topCloseOrderButton : cardTopButton);
        JComponent cardBottomButton = cardPlugin.getCustomInvoiceOtherButton();
        setBottomButton(cardBottomButton == null ? bottomCloseOrderButton : cardBottomButton);
    }

    /**
     * Only replaces a slot when the plugin returns a component. Otherwise the slot keeps what
     * updateButtons restored. invoiceButton and invoiceOtherButton are passed as the defaults the
     * plugin may wrap or ignore.
     */
    private void changeIssueDocumentAndPayButtons(Collection<SalesOrder> selectedOrders) {
        JComponent customIssueDocumentButton = cardPlugin.getCustomIssueDocumentButton(openOrdersForm, selectedOrders,
                invoiceButton);
        if (customIssueDocumentButton != null) {
            setTopButton(customIssueDocumentButton);
        }
        JComponent customPaymentMethodButton = cardPlugin.getCustomPaymentMethodButton(openOrdersForm, selectedOrders,
                invoiceOtherButton);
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
     * Removes the component at the index and adds the new one at the same index, keeping its grid
     * position. The parameters shadow the fields of the same names, so no field changes.
     */
    private void setButton(JComponent otherButton, int otherButtonPosition) {
        remove(otherButtonPosition);
        add(otherButton, otherButtonPosition);
    }

    /**
     * Relabels the other button for open-order modes versus processed-order modes. Any other mode
     * leaves the label as it is.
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

    /**
     * Update button text depending on input parameter. Same as updateButtons(Collections.singleton(salesDocument))
     *
     * @param salesDocument sales document
     */
    public void updateButtons(SalesDocument salesDocument) {
        // Collections.singleton accepts null, so a null document becomes a one-element selection
        // that reaches disableAllButtons.
        updateButtons(Collections.singleton(salesDocument));
    }

    /**
     * Update button text depending on input parameter
     *
     * @param salesDocuments collection of sales documents, can be empty, only one element or many
     */
    public void updateButtons(Collection<? extends SalesDocument> salesDocuments) {
        // Restores the configured slot buttons first, so plugin replacements from the previous
        // selection do not carry over.
        setTopButton(getButton(Workstation.currentWorkstation().getTopCloseOrderButton()));
        setBottomButton(getButton(Workstation.currentWorkstation().getBottomCloseOrderButton()));
        setOtherButton(otherButton);
        // A selection of more than one is treated as sales orders and cast accordingly. Zero or
        // one goes to the single-selection path, with null for empty.
        if (salesDocuments.size() > 1) {
            updateButtonsForMultipleSelectedSalesOrders((Collection<SalesOrder>) salesDocuments);
        } else {
            updateButtonsForSingleSelection(salesDocuments.isEmpty() ? null : salesDocuments.iterator().next());
        }
    }

    /**
     * The split/join button is set up and enabled before the null check, so for a null selection
     * disableAllButtons turns it off again.
     */
    private void updateButtonsForSingleSelection(SalesDocument salesDocument) {
        boolean hasSlip = hasSlip(salesDocument);
        enableSplitOrderButton(hasSlip);
        if (salesDocument == null) {
            disableAllButtons();
        } else if (salesDocument.getDocumentType() == DocumentType.SALES_ORDER) {
            updateButtonsForSalesOrder((SalesOrder) salesDocument);
        } else {
            updateButtonsForDocument(salesDocument, hasSlip);
        }
    }

    /**
     * True only for an invoice whose order's valid invoice has a slip on its payments. The
     * valid-invoice lookup runs even for other document types, and its result is ignored there.
     */
    private boolean hasSlip(SalesDocument salesDocument) {
        if (salesDocument == null) {
            return false;
        }
        boolean isInvoice = salesDocument.getDocumentType() == DocumentType.INVOICE;
        Invoice validInvoice = getValidInvoice(salesDocument.getOrder());
        return isInvoice && validInvoice != null && validInvoice.hasSlipOnPayments();
    }

    /**
     * Runs order.getValidInvoice() inside a SessionSafeEntityOperation, passing the order to
     * execute.
     */
    private Invoice getValidInvoice(Order order) {
        return new SessionSafeEntityOperation<Invoice, Order>() {

            @Override
            protected Invoice performOperation(Session session, Order order) {
                return order.getValidInvoice();
            }
        }.execute(order);
    }

    /**
     * Sets baseline states for an issued document, then relabels void, print and correct for its
     * type and builds the reprint privilege. Unknown types throw after the baseline states are
     * already applied.
     */
    private void updateButtonsForDocument(SalesDocument salesDocument, boolean hasSlip) {
        PartySummary salesAgent = salesDocument.getSalesAgent();
        // A document with no sales agent never counts as the current user's.
        boolean isMine = salesAgent != null && salesAgent.getParty().equals(User.currentUser().getParty());
        // A document counts as voided if it is cancelled or its order has been replaced by another
        // order.
        boolean isVoided = salesDocument.isCancelled() || salesDocument.getOrder().getReplacedByOrder() != null;
        // For a valid invoice, clearing orderButtonsEnabled disables the issue buttons until a
        // sales order selection sets it again. The other button is disabled only for an
        // initializing VAT invoice.
        if (!isVoided && salesDocument instanceof Invoice) {
            setOrderButtonsEnabled(false);
            Invoice invoice = (Invoice) salesDocument;
            otherButton.setEnabled(!invoice.isInitializingVatInvoice());
        }
        // Baseline for every document type: edit and print on, void on unless voided, split/join
        // on only with a slip, and the payment-specific receipt buttons off. Invoices override
        // some of these below.
        editButton.setEnabled(true);
        voidButton.setEnabled(!isVoided);
        transferButton.setEnabled(false);
        splitJoinOrderButton.setEnabled(hasSlip);
        splitJoinOrderButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        invoiceButton.setEnabled(true);
        invoiceCreditCardButton.setEnabled(false);
        invoiceEdavkiBonButton.setEnabled(false);
        invoicePrepaidCardButton.setEnabled(false);
        invoiceCreditButton.setEnabled(false);
        invoiceOtherButton.setEnabled(false);
        receiptWithoutPrintingButton.setEnabled(false);
        originalInvoiceButton.setEnabled(false);
        setOtherButton(otherButton);
        setVoidOrCorrectReceiptPrivileges(voidButton, salesDocument, isMine);
        setVoidOrCorrectReceiptPrivileges(editButton, salesDocument, isMine);
        // The payment button becomes "change payment" for documents, but it is enabled only in the
        // invoice branch, and only if the invoice is not voided.
        invoiceOtherButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.ChangePaymentsButton", "Change\npayment"));
        Privilege reprintPrivilege;
        if (salesDocument.getDocumentType() == DocumentType.INVOICE) {
            isMyLastDocument(salesDocument);
            voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidReceiptButton",
                    "Void\nreceipt"));
            Invoice invoice = (Invoice) salesDocument;
            boolean isInitializingVatInvoice = invoice.isInitializingVatInvoice();
            voidButton.setEnabled(!isVoided && !isInitializingVatInvoice);
            // The original invoice button needs a non-voided, non-VAT invoice with a non-null,
            // non-empty tax reference.
            originalInvoiceButton.setEnabled(!isVoided && !invoice.isVatInvoice() &&
                    invoice.getTaxReference() != null && !invoice.getTaxReference().isEmpty());
            invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintReceiptButton",
                    "Print\nreceipt"));
            invoiceButton.setEnabled(!isInitializingVatInvoice);
            editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectReceiptButton",
                    "Correct\nreceipt"));
            editButton.setEnabled(!isVoided && !isInitializingVatInvoice);
            // Changing payments on another user's receipt needs both the edit-other-orders and the
            // edit-other-payments privileges.
            invoiceOtherButton.setPrivilege(isMine ? null : Privilege.and(new Privilege[] {
                    Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.EDIT_OTHER_USERS_PAYMENTS }));
            invoiceOtherButton.setEnabled(!isVoided);
            // A VAT invoice needs the original-receipt reprint privilege; other invoices need the
            // plain receipt reprint privilege.
            reprintPrivilege = invoice.isVatInvoice() ? Privilege.REPRINT_ORIGINAL_RECEIPT : Privilege.REPRINT_RECEIPT;
        } else if (salesDocument.getDocumentType() == DocumentType.DISPATCH_DOCUMENT) {
            voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidDispatchDocumentButton",
                    "Void\ndispatch"));
            invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintDispatchDocumentButton",
                    "Print\ndispatch"));
            editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectDispatchButton",
                    "Correct\ndispatch"));
            reprintPrivilege = Privilege.REPRINT_DISPATCH_DOCUMENT;
        } else if (salesDocument.getDocumentType() == DocumentType.CONSUMPTION) {
            voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidConsumptionButton",
                    "Void\nconsumption"));
            invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintConsumptionButton",
                    "Print\nconsumption"));
            editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectConsumptionButton",
                    "Correct\nconsumption"));
            reprintPrivilege = Privilege.REPRINT_CONSUMPTION;
        } else if (salesDocument.getDocumentType() == DocumentType.INTERNAL_CONSUMPTION) {
            voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidInternalConsumptionButton",
                    "Void int.\nconsumption"));
            invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintInternalConsumptionButton",
                    "Print int.\nconsumption"));
            editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectInternalConsumptionButton",
                    "Correct int.\nconsumption"));
            reprintPrivilege = Privilege.REPRINT_INTERNAL_CONSUMPTION;
        } else if (salesDocument.getDocumentType() == DocumentType.REPRESENTATION) {
            voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidRepresentationButton",
                    "Void \nrepresentation"));
            invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintRepresentationButton",
                    "Print\nrepresentation"));
            editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectRepresentationButton",
                    "Correct\nrepresentation"));
            reprintPrivilege = Privilege.REPRINT_REPRESENTATION;
        } else if (salesDocument.getDocumentType() == DocumentType.WRITE_OFF) {
            voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidWriteOffButton",
                    "Void \nwrite-off"));
            invoiceButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.PrintWriteOffButton",
                    "Print\nwrite-off"));
            editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CorrectWriteOffButton",
                    "Correct\nwrite-off"));
            reprintPrivilege = Privilege.REPRINT_WRITE_OFF;
        } else {
            throw new UnsupportedOperationException("Not implemented!");
        }
        // The OR is applied before the AND. For another user's non-last document the result is the
        // type privilege AND edit-other-orders. For the user's own last document, either the type
        // privilege or the last-own-document privilege is enough.
        if (isMyLastDocument(salesDocument)) {
            reprintPrivilege = Privilege.or(new Privilege[] { reprintPrivilege, Privilege.REPRINT_LAST_OWN_DOCUMENT });
        }
        if (!isMine) {
            reprintPrivilege = Privilege.and(new Privilege[] { reprintPrivilege, Privilege.EDIT_OTHER_USERS_ORDERS });
        }
        invoiceButton.setPrivilege(reprintPrivilege);
    }

    /**
     * Three tiers: own last document accepts any of three void privileges, own older document
     * needs all-own or all, and another user's document needs void-all.
     */
    private void setVoidOrCorrectReceiptPrivileges(MgButton button, SalesDocument salesDocument, boolean mine) {
        if (mine) {
            if (isMyLastDocument(salesDocument)) {
                button.setPrivilege(Privilege.or(new Privilege[] { Privilege.VOID_LAST_OWN_DOCUMENT,
                        Privilege.VOID_ALL_OWN_DOCUMENTS, Privilege.VOID_ALL_DOCUMENTS }));
            } else {
                button.setPrivilege(Privilege.or(new Privilege[] { Privilege.VOID_ALL_OWN_DOCUMENTS,
                        Privilege.VOID_ALL_DOCUMENTS }));
            }
        } else {
            button.setPrivilege(Privilege.VOID_ALL_DOCUMENTS);
        }
    }

    private void updateButtonsForSalesOrder(SalesOrder selectedOrder) {
        // Ownership requires a non-null current user, a sales agent, and matching parties.
        // Otherwise the other-user privileges apply.
        boolean isMine = !User.currentUser().isNull() && selectedOrder.getSalesAgent() != null &&
                User.currentUser().getParty().equals(selectedOrder.getSalesAgent().getParty());
        boolean isOpenOrder = selectedOrder.getStatus() == OrderStatus.OPEN;
        boolean isInitializingOrder = selectedOrder.getStatus() == OrderStatus.INITIALIZING;
        boolean isCancelledOrder = selectedOrder.getStatus() == OrderStatus.CANCELLED;
        // Resets the flag a document selection may have cleared. enableOrDisableOrderButtons still
        // respects representation-only, and the individual settings below then refine states.
        setOrderButtonsEnabled(true);
        editButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        editButton.setEnabled(isOpenOrder || isInitializingOrder);
        voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidOrderButton", "Void\norder"));
        voidButton.setPrivilege(isMine ? Privilege.VOID_OWN_ORDERS : Privilege.VOID_ALL_ORDERS);
        voidButton.setEnabled(!isCancelledOrder);
        // Three transfer cases: no pending transfer offers "transfer", a transfer aimed at the
        // current user offers "accept" with no privilege, and a transfer to someone else offers
        // "cancel".
        if (selectedOrder.getTransferTargetUser() == null) {
            transferButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"));
            transferButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        } else if (selectedOrder.getTransferTargetUser().equals(User.currentUser())) {
            transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.AcceptTransferOrderButton",
                    "Accept\norder"));
            transferButton.setPrivilege(null);
        } else {
            transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CancelTransferOrderButton",
                    "Cancel\ntransfer"));
            transferButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        }
        transferButton.setEnabled(isOpenOrder || isInitializingOrder);
        splitJoinOrderButton.setPrivilege(isMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        splitJoinOrderButton.setEnabled(isOpenOrder || isInitializingOrder);
        invoiceButton.setPrivilege(isMine ? Privilege.ISSUE_INVOICE
                : Privilege.and(new Privilege[] { Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_INVOICE }));
        invoiceButton.setEnabled(isOpenOrder || isInitializingOrder);
        // Relabels the cash button when the order is paid in full and sets the card, voucher and
        // prepaid buttons. Their state may be overwritten when the card plugin swaps slots.
        updateInvoiceButtons(selectedOrder.isPaidInFull(), isOpenOrder || isInitializingOrder);
        Party purchaserParty = selectedOrder.getPurchaserParty();
        boolean dailyOffersEnabled = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS);
        // The credit receipt needs the daily offers module and a purchaser whose customer allows
        // delayed payment. The invoiceCreditButtonEnabled flag is not consulted here.
        boolean invoiceCredit = dailyOffersEnabled && canBeIssuedDailyOfferDelayedPayment(purchaserParty);
        invoiceCreditButton.setEnabled(invoiceCredit && (isOpenOrder || isInitializingOrder));
        invoiceOtherButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptOtherButton", "Receipt\n(other)"));
        invoiceOtherButton.setPrivilege(isMine ? Privilege.ISSUE_INVOICE
                : Privilege.and(new Privilege[] { Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_INVOICE }));
        invoiceOtherButton.setEnabled(isOpenOrder || isInitializingOrder);
        receiptWithoutPrintingButton.setEnabled(isOpenOrder || isInitializingOrder);
        originalInvoiceButton.setEnabled(isOpenOrder || isInitializingOrder);
        dispatchDocumentButton.setPrivilege(isMine ? Privilege.ISSUE_DISPATCH_DOCUMENT
                : Privilege.and(new Privilege[] { Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_DISPATCH_DOCUMENT }));
        dispatchDocumentButton.setEnabled(isOpenOrder || isInitializingOrder);
        otherButton.setEnabled(true);
        setOtherButton(otherButton);
        // Plugin overrides run last, so they replace the default slots that updateButtons just
        // restored.
        changeIssueDocumentAndPayButtons(Collections.singleton(selectedOrder));
    }

    /**
     * Changes the cash button's label but not its enabled state. Example: isPaid true gives the
     * "already paid" label and disables the card, voucher and prepaid buttons even for an open
     * order.
     */
    public void updateInvoiceButtons(boolean isPaid, boolean isOpenOrInitializing) {
        invoiceButton.setWidgetI18n(isPaid ? I18n.widgetI18n("OpenOrdersForm.ReceiptAlreadyPaidButton", "Receipt\n(already paid)") :
                I18n.widgetI18n("OpenOrdersForm.ReceiptButton", "Receipt\n(cash)"));
        boolean invoiceButtonEnabled = !isPaid && isOpenOrInitializing;
        invoiceCreditCardButton.setEnabled(invoiceButtonEnabled);
        invoiceEdavkiBonButton.setEnabled(invoiceButtonEnabled);
        invoicePrepaidCardButton.setEnabled(invoiceButtonEnabled);
    }

    /**
     * First reads the customer from the party as given. If Hibernate throws
     * LazyInitializationException, it reloads the party in a fresh session, reads the customer
     * there, and closes the session in finally. A null purchaser or customer gives false.
     */
    private boolean canBeIssuedDailyOfferDelayedPayment(Party purchaserParty) {
        if (purchaserParty == null) {
            return false;
        }
        try {
            return purchaserParty.getCustomer() != null && purchaserParty.getCustomer().isDailyOfferDelayedPaymentEnabled();
        } catch (LazyInitializationException e) {
            Session session = HibernateUtils.createSession();
            try {
                Customer customer = HibernateUtils.loadInSession(session, purchaserParty).getCustomer();
                if (customer == null) {
                    return false;
                }
                return customer.isDailyOfferDelayedPaymentEnabled();
            } finally {
                session.close();
            }
        }
    }

    /**
     * Scans only the rows currently in the open orders table and compares sales-agent party ids as
     * long values. Any row of the current user strictly newer than the selected document makes it
     * not the last. Equal timestamps do not count, so the document's own row never disqualifies
     * it. Example: selected at 10:00 with an own row at 10:05 gives false.
     */
    private boolean isMyLastDocument(SalesDocument selectedDocument) {
        for (PosOrderTableEntry tableEntry : (List<PosOrderTableEntry>) openOrdersForm.getOrdersTable().getSuperTable().getSuperTableModel().getList()) {
            boolean isMyDocument = tableEntry.getSalesAgentPartyId() == User.currentUser().getParty().getId().longValue();
            if (isMyDocument) {
                boolean isNewerThanSelectedDocument = selectedDocument.getTimestamp().before(tableEntry.getTimestamp());
                if (isNewerThanSelectedDocument) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts from everything disabled and turns on only what a multi-selection allows. Each
     * all-flag starts true and is cleared by the first order that breaks it.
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
            if (order.getTransferTargetUser() == null) {
                allSelectedOrdersHaveNonNullTransferTargetUser = false;
            } else {
                allSelectedOrdersHaveNullTransferTargetUser = false;
            }
            // An order with no transfer target clears the "me as target" flag as well as the
            // non-null flag.
            if (!User.currentUser().equals(order.getTransferTargetUser())) {
                allSelectedOrdersHaveMeAsTransferTargetUser = false;
            }
        }
        enableJoinOrdersButton();
        invoiceButton.setEnabled(true);
        invoiceButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptButton", "Receipt\n(cash)"));
        invoiceButton.setPrivilege(allSelectedOrdersAreMine ? Privilege.ISSUE_INVOICE
                : Privilege.and(new Privilege[] { Privilege.EDIT_OTHER_USERS_ORDERS, Privilege.ISSUE_INVOICE }));
        voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidOrdersButton", "Void\norders"));
        voidButton.setPrivilege(allSelectedOrdersAreMine ? Privilege.VOID_OWN_ORDERS : Privilege.VOID_ALL_ORDERS);
        voidButton.setEnabled(true);
        // Transfer is enabled only if every order is open or initializing. A mix of orders with
        // and without a transfer target falls through to the last branch, which disables it
        // regardless.
        transferButton.setEnabled(allSelectedOrdersAreOpenOrInitializing);
        if (allSelectedOrdersHaveNullTransferTargetUser) {
            transferButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"));
            transferButton.setPrivilege(allSelectedOrdersAreMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        } else if (allSelectedOrdersHaveMeAsTransferTargetUser) {
            transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.AcceptTransferOrderButton",
                    "Accept\norder"));
            transferButton.setPrivilege(null);
        } else if (allSelectedOrdersHaveNonNullTransferTargetUser) {
            transferButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.CancelTransferOrderButton",
                    "Cancel\ntransfer"));
            transferButton.setPrivilege(allSelectedOrdersAreMine ? null : Privilege.EDIT_OTHER_USERS_ORDERS);
        } else {
            transferButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.TransferOrderButton", "Transfer\norder"));
            transferButton.setEnabled(false);
        }
        // Copies the selection into a list for the card plugin call.
        List<SalesOrder> selectedOrders = new ArrayList<SalesOrder>();
        for (SalesDocument selectedDocument : salesOrders) {
            SalesOrder selectedOrder = (SalesOrder) selectedDocument;
            selectedOrders.add(selectedOrder);
        }
        changeIssueDocumentAndPayButtons(selectedOrders);
    }

    /**
     * Switches the shared button to join mode, changing its command and privilege as well as its
     * label.
     */
    private void enableJoinOrdersButton() {
        splitJoinOrderButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.JoinOrdersButton", "Join\norders"));
        splitJoinOrderButton.setActionCommand("JoinOrders");
        splitJoinOrderButton.setEnabled(true);
        splitJoinOrderButton.setPrivilege(Privilege.JOIN_OPEN_ORDERS);
    }

    /**
     * Print slip replaces split when the selected invoice has a slip. The privilege is not changed
     * here, and callers set it separately.
     */
    private void enableSplitOrderButton(boolean hasSlip) {
        if (hasSlip) {
            splitJoinOrderButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.PrintSlipButton",
                    "Print\nslip"));
            splitJoinOrderButton.setActionCommand("PrintSlip");
        } else {
            splitJoinOrderButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.SplitOrderButton",
                    "Split\norder"));
            splitJoinOrderButton.setActionCommand("SplitOrder");
        }
        splitJoinOrderButton.setEnabled(true);
    }

    /**
     * Resets the labels of edit, void and both receipt buttons to their order defaults. Internal
     * consumption, write-off, representation, consumption and combine are not touched and keep
     * following the flags.
     */
    private void disableAllButtons() {
        editButton.setEnabled(false);
        voidButton.setEnabled(false);
        transferButton.setEnabled(false);
        splitJoinOrderButton.setEnabled(false);
        invoiceButton.setEnabled(false);
        invoiceCreditCardButton.setEnabled(false);
        invoiceEdavkiBonButton.setEnabled(false);
        invoicePrepaidCardButton.setEnabled(false);
        invoiceCreditButton.setEnabled(false);
        dispatchDocumentButton.setEnabled(false);
        invoiceOtherButton.setEnabled(false);
        receiptWithoutPrintingButton.setEnabled(false);
        originalInvoiceButton.setEnabled(false);
        otherButton.setEnabled(false);
        editButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.EditButton", "Edit\norder",
                "Opens the selected order for editing."));
        voidButton.setWidgetI18n(I18n.widgetI18n("TouchScreenSalesOrderForm.VoidOrderButton",
                "Void\norder"));
        invoiceButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptButton", "Receipt\n(cash)"));
        invoiceOtherButton.setWidgetI18n(I18n.widgetI18n("OpenOrdersForm.ReceiptOtherButton", "Receipt\n(other)"));
    }

    /**
     * Reports the edit button's current enabled state as the last update left it.
     */
    public boolean isEditButtonEnabled() {
        return editButton.isEnabled();
    }

    /**
     * Delegates to the edit button's doInvisibleClick.
     */
    public void doEditButtonClick() {
        editButton.doInvisibleClick();
    }
}
