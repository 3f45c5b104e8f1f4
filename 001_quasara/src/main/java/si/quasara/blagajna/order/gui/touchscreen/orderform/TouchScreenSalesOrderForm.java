/*
 * Touch-screen point-of-sale panel that edits one sales order at a time. Catalog products chosen
 * in a selector on the left become lines in an order-lines table, and a buttons panel drives
 * payment, document issuing and saving through separate listener classes. Each editing cycle
 * starts with setData, which opens a new Hibernate session that every loaded entity is attached
 * to; getData, closeForm, close and removeNotify each close that session. The current order, the
 * last issued document and the void settings are shared state, read by those listeners and by the
 * save hook of a replacement order. saveOrder runs persistence in one transaction and prints only
 * after the commit.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.bentral.gui.SelectReservationForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.dao.CommentDAO;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProductDiscountExceededException;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.workstation.data.CustomerEntryInPosOption;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.device.vending.favero.FaveroHandler;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystem;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.PartialDispatchPrinter;
import si.quasara.blagajna.order.QuantityValidator;
import si.quasara.blagajna.order.data.OnSaveHook;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PaymentPluginPaymentsValidator;
import si.quasara.blagajna.order.data.PreSaveHook;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.touchscreen.InactiveProductsForm;
import si.quasara.blagajna.order.gui.touchscreen.ManualAmount;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm.MethodAndAmount;
import si.quasara.blagajna.order.gui.touchscreen.PosOrderLineCommentAndDescriptionPanel;
import si.quasara.blagajna.order.gui.touchscreen.PriceAndDiscountInputForm;
import si.quasara.blagajna.order.gui.touchscreen.PriceAndDiscountInputForm.Mode;
import si.quasara.blagajna.order.gui.touchscreen.SalesOrderButtonsPanel;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.SimplifiedOrderLinesMatcher;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcessFactory;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderInfoAndLinesPanel;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.PurchaserChangedListener;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.ServicePointsChangedListener;
import si.quasara.blagajna.order.gui.touchscreen.productselector.TouchScreenProductSelector;
import si.quasara.blagajna.order.gui.touchscreen.productselector.catalog.AddOnProductSelectorPanel;
import si.quasara.blagajna.order.pointsplugin.StaticPointsManager;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.RuleContextProvider;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.gui.EnterOrderLineCommentForm;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Entity;
import si.quasara.common.data.Language;
import si.quasara.common.gui.InputDialogAnswer;
import si.quasara.common.gui.LeftOrRightHandedPanel;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.NumberInputDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPane.OptionType;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;

/**
 * Serves as a rule-context provider by delegating to the lines table, so price lookups follow the
 * purchaser and service points shown there. It notifies its host through plain ActionEvents on the
 * inherited listenerList.
 */
public class TouchScreenSalesOrderForm extends JStackPanel implements RuleContextProvider {

    public static final Logger LOG = Logger.getLogger(TouchScreenSalesOrderForm.class);

    /**
     * Left-hand stack of forms. The product selector normally sits low in it, and the add-on,
     * comment and service-point forms are pushed above it and later popped back to it.
     */
    private JStackPanel stackPanel;
    private TouchScreenProductSelector productSelector;
    private OrderInfoAndLinesPanel orderInfoAndLinesPanel;
    protected PaymentMethodSelectionForm paymentMethodForm;
    private SalesOrderButtonsPanel salesOrderButtonsPanel;

    /**
     * Session owned by the form for the current order. openNewSession replaces it and closeSession
     * sets it to null, so code that reads the field directly must run between setData and a close
     * call. getSession reopens it on demand.
     */
    private Session session;
    private SalesOrder order;
    /**
     * Document issued from the previous order. When a new order is loaded while this is set, the
     * document is shown instead of the order and the order buttons are disabled, until
     * clearLastIssuedDocument resets it.
     */
    private SalesDocument lastIssuedDocument;

    /**
     * True only while the concurrent-modification message is on screen, so canClose does not try
     * to save the stale order during that time.
     */
    private boolean showingStaleObjectMessage;

    private CardPlugin cardPlugin;
    private RoomTransferPlugin roomTransferPlugin;
    /**
     * Holds the card and room-transfer plugins, which are handed to every new payment method
     * selection form.
     */
    private Set<Plugin> plugins = new HashSet<>();
    /**
     * Read by the on-save hook of a replacement order built from an order being voided, so it must
     * be set through setVoidReason before that order is first saved.
     */
    private String voidReason;
    /**
     * Passed with voidReason to the void process when the replacement order is saved.
     */
    private boolean printVoidedDocument;
    /**
     * Set by saveOrder and updateOrder and reset by setData, so canClose does not save the same
     * order a second time.
     */
    private boolean orderAlreadySaved;
    private EnterOrderLineCommentForm enterOrderLineCommentForm;
    private static int i = 0;
    private final OrderButtonsActionListener orderButtonsActionListener;
    /**
     * Reservation chosen in the reservation dialog. Every action from the info-and-lines panel
     * clears it first, and getAccommodationReservationIds appends it after the ids of the external
     * lines.
     */
    private String selectedAccommodationReservationId;

    /**
     * Quantity validator that adds a product-type availability check on the lines table after the
     * base validation. Both the old and the new quantity are passed to that check.
     */
    private class TSQuantityValidator extends QuantityValidator {

        private final ProductType productType;
        private final BigDecimal oldQuantity;

        public TSQuantityValidator(ProductType productType, BigDecimal oldQuantity) {
            super(productType);
            this.productType = productType;
            this.oldQuantity = oldQuantity;
        }

        @Override
        public void validate(BigDecimal newQuantity) throws ValidationException {
            // The base rules run first, so a quantity they reject never reaches the availability
            // check.
            super.validate(newQuantity);
            getOrderLinesTable().checkProductTypeAvailability(productType, oldQuantity, newQuantity);
        }
    }

    /**
     * Wiring order matters. The card and room-transfer plugins are created before the panels that
     * receive them, and the lines-table listeners are attached only after orderInfoAndLinesPanel
     * exists, because getOrderLinesTable reads that panel.
     */
    public TouchScreenSalesOrderForm() {
        productSelector = new TouchScreenProductSelector();
        productSelector.addActionListener(new ProductSelectorActionListener(this));
        // The selector is preloaded when the form is built rather than when it is first shown.
        productSelector.preload();
        stackPanel = createNewJStackPanel();

        cardPlugin = CardPluginFactory.getCardPlugin();
        // The card plugin gets a back reference to this form, and the form later calls its
        // register and unregister hooks from addNotify and removeNotify.
        cardPlugin.setTouchScreenSalesOrderForm(this);
        plugins.add(cardPlugin);

        roomTransferPlugin = ExternalInvoicingPluginFactory.getRoomTransferPlugin();
        plugins.add(roomTransferPlugin);

        orderButtonsActionListener = new OrderButtonsActionListener(this);

        orderInfoAndLinesPanel = new OrderInfoAndLinesPanel(stackPanel, cardPlugin, false);
        orderInfoAndLinesPanel.addActionListener(e -> {
            // Every action from the panel, including TotalUpdated, discards a previously chosen
            // reservation id before the command is dispatched.
            selectedAccommodationReservationId = null;
            switch (e.getActionCommand()) {
                case "AccommodationReservationSearch":
                    showAccommodationReservationDialog(orderButtonsActionListener);
                    break;
                case "TotalUpdated":
                    // Recomputes which invoice buttons are enabled from the payment state and the
                    // order status.
                    updateInvoiceButtons();
            }
        });
        getOrderLinesTable().setShowLastDocumentIssuedText(true);

        add(new LeftOrRightHandedPanel(stackPanel, orderInfoAndLinesPanel));

        salesOrderButtonsPanel = new SalesOrderButtonsPanel(cardPlugin, null, roomTransferPlugin);
        // Order buttons start disabled. setShowingLastIssuedDocument enables them once an order,
        // rather than the last document, is shown.
        salesOrderButtonsPanel.setInvoiceCreditButtonEnabled(false);
        salesOrderButtonsPanel.addActionListener(orderButtonsActionListener);
        salesOrderButtonsPanel.setOrderButtonsEnabled(false);
        // The buttons panel is placed inside the info-and-lines panel's own button area, which is
        // given a BorderLayout first.
        orderInfoAndLinesPanel.getButtonsPanel().setLayout(new BorderLayout());
        orderInfoAndLinesPanel.getButtonsPanel().add(salesOrderButtonsPanel);

        // The same listener handles the discount, coupon, discount-lines and reservation buttons,
        // so it tells them apart by their action commands.
        getOrderLinesTable().addDiscountButtonActionListener(orderButtonsActionListener);
        getOrderLinesTable().addRedeemCouponButtonActionListener(orderButtonsActionListener);
        getOrderLinesTable().addDiscountLinesButtonActionListener(orderButtonsActionListener);
        getOrderLinesTable().addActionListener(new OrderLinesTableActionListener(this));
        // Purchaser changes on the table reapply the purchaser discount and refresh the line
        // prices through handlePurchaserChanged.
        getOrderLinesTable().addPurchaserChangedListener(new PurchaserChangedListener() {
            @Override
            public void purchaserChanged(PartySummary oldPurchaser, PartySummary newPurchaser) {
                handlePurchaserChanged(oldPurchaser, newPurchaser);
            }
        });
        // A service-point change keeps the purchaser and only refreshes the prices for the new
        // service points.
        getOrderLinesTable().addServicePointsChangedListener(new ServicePointsChangedListener() {
            @Override
            public void servicePointsChanged(Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
                handleServicePointsChanged(oldServicePoints, newServicePoints);
            }
        });
        getOrderLinesTable().addActionListener(new OrderLineButtonsActionListener(this));
        getOrderLinesTable().addAccommodationReservationButtonActionListener(orderButtonsActionListener);
    }

    protected Language getLanguage() {
        return getOrderLinesTable().getLanguage();
    }

    /**
     * Switches the display from the last issued document back to the current order and forgets the
     * document. It does nothing when no document is kept, which is why it can run on every product
     * selection.
     */
    protected void clearLastIssuedDocument() {
        if (lastIssuedDocument != null) {
            orderInfoAndLinesPanel.updateForm(order);
            setLastIssuedDocument(null);
        }
    }

    private JStackPanel createNewJStackPanel() {
        return new JStackPanel();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        OrderLinesTable.setInstance(getOrderLinesTable());
        SalesFinishedNotifier.getInstance().enable();
        cardPlugin.registerTouchScreenSalesOrderFormStuff();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        productSelector.removeNotify();
        OrderLinesTable.setInstance(null);
        SalesFinishedNotifier.getInstance().disable();
        cardPlugin.unregisterTouchScreenSalesOrderFormStuff();
        // Because the session is closed on removal, setData must be called again before code uses
        // the session field directly.
        closeSession();
    }

    /**
     * Adds one line for the product at the resolved gross unit price, then may open the comment
     * form and the add-on form. If the user cancels the price dialog, nothing is added and neither
     * form opens.
     */
    protected void handleProductSelected(CatalogProduct catalogProduct, TaxType manuallySelectedTaxType, BigDecimal amount) {
        clearLastIssuedDocument();
        MoneyAndTax grossUnitPrice = getOrAskUserForGrossUnitPrice(catalogProduct, manuallySelectedTaxType);
        if (grossUnitPrice == null) {
            return;
        }

        // The product is reattached to this form's session before it is stored on the line, and
        // the line goes into the table that is currently shown.
        orderInfoAndLinesPanel.getCurrentTable().addProduct(HibernateUtils.loadInSession(session, catalogProduct), grossUnitPrice.getMoney(),
                grossUnitPrice.getTaxType(), amount);
        if (showEnterComments(catalogProduct)) {
            showEnterCommentForm();
        }

        // The add-on form opens only when the product allows at least one add-on and actually has
        // some. Add-ons picked there come back through this method with a quantity of one.
        if (catalogProduct.getMaxNumberOfAddOns() > 0 && catalogProduct.hasAddOns()) {
            showAddOnsForm(catalogProduct);
        }
    }

    /**
     * All five conditions must hold: the product has comments, asks for them after selection and
     * has preparation points, this workstation has a printer for those points, and a selected
     * service area has preparation points.
     */
    private boolean showEnterComments(CatalogProduct catalogProduct) {
        return catalogProduct.hasComments() && catalogProduct.isDisplayCommentsAfterSelected() && catalogProduct.hasOrderPreparationPoints()
                && Workstation.currentWorkstation().hasOrderPreparationPrinterSet(catalogProduct.getOrderPreparationPoints())
                && hasServiceAreaOrderPreparationPointsSet();
    }

    /**
     * Returns true at the first header service point whose area has preparation points, and false
     * when there are no service points. Each area is loaded into this form's session before it is
     * checked.
     */
    private boolean hasServiceAreaOrderPreparationPointsSet() {
        for (ServicePoint servicePoint : getOrderLinesTable().getHeaderPanel().getServicePoints()) {
            ServiceArea serviceArea = HibernateUtils.loadInSession(session, servicePoint.getServiceArea());
            if (serviceArea.hasOrderPreparationPoints()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes an add-on selector onto the stack. It stays there until it fires Close, so several
     * add-ons can be picked in turn, each one added as a new line.
     */
    private void showAddOnsForm(CatalogProduct catalogProduct) {
        AddOnProductSelectorPanel addOnProductSelector = new AddOnProductSelectorPanel(catalogProduct);
        addOnProductSelector.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("CatalogEntrySelected".equals(e.getActionCommand())) {
                    handleProductSelected((CatalogProduct) addOnProductSelector.getSelectedCatalogEntry(getSession()), null, BigDecimal.ONE);
                } else if ("Close".equals(e.getActionCommand())) {
                    stackPanel.remove(addOnProductSelector);
                }
            }
        });
        stackPanel.add(addOnProductSelector);
    }

    /**
     * Products that are hidden on the receipt get a zero price in the order's currency with the
     * product's own tax type, and any manually chosen tax type is ignored. Visible products use
     * the active price for the current rule context. If there is no active price, or it must be
     * set at sale, the user is asked, with the active gross price (if any) as the starting value.
     * A null result means the user cancelled.
     */
    public MoneyAndTax getOrAskUserForGrossUnitPrice(CatalogProduct catalogProduct, TaxType manuallySelectedTaxType) {
        if (catalogProduct.isVisibleOnReceipt()) {
            CatalogProductPrice activePrice = getPrice(catalogProduct);
            // A manually chosen tax type wins over the type derived from the product and its
            // price.
            TaxType taxType = manuallySelectedTaxType == null ? CatalogProductPrice.getActualTaxType(catalogProduct, activePrice) : manuallySelectedTaxType;
            if (activePrice == null || activePrice.isSetPriceAtSale()) {
                Money grossPrice = activePrice == null ? null : activePrice.getGrossPrice();
                BigDecimal answer = showEnterPriceDialog(catalogProduct.getProductType(), grossPrice, null, taxType);
                if (answer == null) {
                    return null;
                } else {
                    // The entered amount is wrapped without a currency argument, while the zero
                    // price below takes the order's currency.
                    return new MoneyAndTax(new Money(answer), taxType);
                }
            } else {
                return new MoneyAndTax(activePrice.getGrossPrice(), taxType);
            }
        } else {
            return new MoneyAndTax(new Money(BigDecimal.ZERO, order.getCurrency()), catalogProduct.getTaxType());
        }
    }

    /**
     * A null unit price is replaced by Money.ZERO before the scale is queried, and the current
     * order total is passed along.
     */
    protected BigDecimal getNetWeightFromScale(CatalogProduct catalogProduct, Money grossUnitPrice, boolean warnIfScaleNotActive) {
        return WeightScaleUtils.getNetWeight(catalogProduct, grossUnitPrice == null ? Money.ZERO : grossUnitPrice, warnIfScaleNotActive,
                getTotal(), this);
    }

    public Money getGrossPrice(CatalogProduct catalogProduct) {
        CatalogProductPrice price = getPrice(catalogProduct);
        return price == null ? null : price.getGrossPrice();
    }

    /**
     * The active price depends on the rule context of the lines table, so a change of purchaser or
     * service point can change the price returned.
     */
    public CatalogProductPrice getPrice(CatalogProduct catalogProduct) {
        return catalogProduct.getActivePrice(getRuleContext());
    }

    @Override
    public RuleContext getRuleContext() {
        return getOrderLinesTable().getRuleContext();
    }

    /**
     * Checks that the existing payments can be voided before any form is built, so a failure here
     * opens no dialog. Each call creates a new form and listener and fills them with the order,
     * its payments, the table total, both parties and the lines before the dialog is shown.
     */
    public void showPaymentMethodSelectionForm(boolean finalActionIsIssueReceipt, boolean originalInvoice) {
        Set<Payment> payments = order.getPayments();
        new PaymentPluginPaymentsValidator(payments).validateVoidable();

        createPaymentMethodSelectionForm();
        LOG.info("Payment method selection form created.");
        MgDialog dialog = new MgDialog(this, I18n.i18n("TouchScreenSalesOrderForm.PaymentMethodSelectionForm.Title", "Select payment method"),
                paymentMethodForm);
        addActionListenerToPaymentSelectionForm(dialog);
        paymentMethodForm.updateForm(order, payments, getOrderLinesTable().getTotal(), getPurchaser(), getDeliveryReceiver(), true, null,
                getOrderLinesTable().getOrderLines(), originalInvoice);
        if (originalInvoice) {
            // Deferred with invokeLater, so the original-receipt checkbox is ticked after the
            // current event finishes and after updateForm has filled the form.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    paymentMethodForm.selectOriginalReceiptCheckbox();
                }
            });
        }
        dialog.setVisible(true);
    }

    /**
     * The listener subclass reads the selected payments, the plugin amount and the plugin from the
     * paymentMethodForm field when an event arrives, so it follows the form created most recently.
     */
    public void addActionListenerToPaymentSelectionForm(MgDialog dialog) {
        LOG.info("Adding action listener to payment selection form ...");
        paymentMethodForm.addActionListener(new PaymentMethodFormActionListener(this, dialog) {

            @Override
            protected List<MethodAndAmount> getSelectedPayments() {
                return paymentMethodForm.getSelectedPayments();
            }

            @Override
            protected Money getPaymentPluginAmount() {
                return paymentMethodForm.getPaymentPluginAmount();
            }

            @Override
            protected PaymentPlugin getPaymentPlugin() {
                return paymentMethodForm.getPaymentPlugin();
            }
        });
        LOG.info("Action listener added.");
    }

    /**
     * Each call replaces paymentMethodForm and points both plugins at the new form.
     */
    public PaymentMethodSelectionForm createPaymentMethodSelectionForm() {
        paymentMethodForm = new PaymentMethodSelectionForm(plugins);
        setPosPaymentFormToPlugins(paymentMethodForm);
        return paymentMethodForm;
    }

    /**
     * Only plugins that implement the payment-method-selection interface are told. Passing null
     * detaches them from any form.
     */
    protected void setPosPaymentFormToPlugins(@Nullable PaymentMethodSelectionForm paymentMethodForm) {
        if (cardPlugin instanceof PaymentMethodSelectionPlugin) {
            ((PaymentMethodSelectionPlugin) cardPlugin).setPosPaymentForm(paymentMethodForm);
        }
        if (roomTransferPlugin instanceof PaymentMethodSelectionPlugin) {
            ((PaymentMethodSelectionPlugin) roomTransferPlugin).setPosPaymentForm(paymentMethodForm);
        }
    }

    /**
     * Runs the sales-interval check before the order validation.
     */
    public void checkIfCanIssueDocument(DocumentType documentType) {
        SalesIntervalGuiUtils.checkIfSaleInProgress(this);
        validateOrderBeforeIssuingDocument(documentType);
    }

    /**
     * Reservation lines are compared with the external system only when that system is enabled and
     * the table holds externally created lines. Passing false turns any difference into a
     * ValidationException instead of an update.
     */
    public void validateOrderBeforeIssuingDocument(DocumentType documentType) {
        getOrderLinesTable().validateOrderBeforeIssuingDocument(documentType);
        if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
            if (getOrderLinesTable().hasExternallyCreatedLines()) {
                checkAccommodationReservationOrderLinesChanges(false);
            }
        }
    }

    /**
     * Copies the form data into the order and, when the reservation system is on, activates an
     * order that has a reservation unit but is not yet activated. One transaction then disables
     * inventory triggers, opens and prepares the order if asked, flags it when the current user is
     * not its sales agent, and saves it. Printing runs only after the commit.
     */
    protected void saveOrder(String reason, boolean openAndPrepareOrder) {
        // Set before any step that can throw, so it stays true even when a later step fails.
        orderAlreadySaved = true;
        order.setAmendReason(reason);
        orderInfoAndLinesPanel.updateData(order);
        if (ExternalAccommodationReservationSystemFactory.isExternalAccommodationReservationSystemEnabled()) {
            if (!order.isAccommodationReservationActivated() && order.hasAccommodationReservationUnit()) {
                order.setAccommodationReservationActivated(true);
            }
        }
        Transaction tx = session.beginTransaction();
        try {
            InventoryUtils.disableInventoryTriggers(session);
            if (openAndPrepareOrder) {
                order.openIfInitializing();
                order.prepare(session);
            }
            order.setModifiedByNonOwner(!User.currentUser().getParty().equals(order.getSalesAgent().getParty()));
            order.save(session);
            tx.commit();
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }
        // Points are printed on every save, including temporary ones, subject to the settings
        // checked in printPointsIfNecessary.
        printPointsIfNecessary();
        if (openAndPrepareOrder) {
            // Preparation tickets and the partial dispatch print only on open-and-prepare saves. A
            // printing error is shown to the user and leaves the committed save in place, and an
            // error in the preparation step also skips the partial dispatch print.
            try {
                OrderPreparationPrintUtils.printPreparationEvents(order);
                new PartialDispatchPrinter(order).doPrint();
            } catch (PrintingException e) {
                UserExceptionDialog.showError(e);
            }
        }

        // The pool-product handler runs after each save, whether or not the order was opened and
        // prepared.
        FaveroHandler.handlePoolProductsInSaveOrder(order);
    }

    /**
     * Prints points for the whole order only when the points module is enabled and the global
     * setting does not restrict points printing to issued invoices.
     */
    public void printPointsIfNecessary() {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN)) {
            if (!GlobalSettings.getInstance().isPrintPointsOnlyWhenIssuedInvoice()) {
                int points = StaticPointsManager.getInstance().calculatePoints(order);
                new PointsPrinter().printPoints(points);
            }
        }
    }

    /**
     * Detaches the order from the form before it is cancelled with the reason Logout. On a runtime
     * failure the transaction is rolled back and the error is rethrown. The form's order stays
     * null in both cases.
     */
    protected void cancelOrder() {
        SalesOrder order = this.order;
        this.order = null;
        Transaction tx = session.beginTransaction();
        try {
            order.cancel("Logout");
            tx.commit();
        } catch (RuntimeException ex) {
            tx.rollback();
            throw ex;
        }
    }

    /**
     * Resets the saved flag, opens a new session and loads the order, then sets line editability,
     * fills the table and shows the first selector. isNewOrder depends only on the order argument,
     * so an order built from a service point or from an order to void still counts as new.
     */
    public void setData(SalesOrder order, SalesOrder orderToVoid, ServicePoint servicePoint,
            boolean allowModificationOfOldLinesRegardlessOfPrivilege) {
        orderAlreadySaved = false;
        boolean isNewOrder = order == null;
        openNewSession();
        // If loading the order throws, the session opened just before is closed and the error
        // propagates.
        try {
            initOrder(order, orderToVoid, servicePoint);
        } catch (RuntimeException e) {
            closeSession();
            throw e;
        }

        enableOrDisableOrderLinesTable(allowModificationOfOldLinesRegardlessOfPrivilege, isNewOrder);

        updateOrderLinesTable(isNewOrder);

        showInitialSelector();
        cardPlugin.orderEditingStarted();

        // Records the starting gross total of the loaded order with the points manager, under the
        // same settings that gate points printing.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN)) {
            if (!GlobalSettings.getInstance().isPrintPointsOnlyWhenIssuedInvoice()) {
                StaticPointsManager.getInstance().setInitialGrossTotal(this.order);
            }
        }
    }

    /**
     * Uses exactly one source, in this priority: a service point creates a new order there; an
     * order to void yields a replacement copy; an existing order is reloaded into the session and
     * checked; otherwise a blank order is created.
     */
    private void initOrder(SalesOrder order, SalesOrder orderToVoid, ServicePoint servicePoint) {
        if (servicePoint != null) {
            this.order = SalesOrder.createNewOrder(servicePoint);
        } else if (orderToVoid != null) {
            this.order = createNewOrderFromOrderToVoid(session, orderToVoid);
        } else if (order != null) {
            this.order = HibernateUtils.loadInSession(session, order);
            // Any RuntimeException from this check makes setData close the session.
            this.order.checkIfAlreadyProcessed();
        } else {
            this.order = SalesOrder.createNewOrder();
        }
    }

    /**
     * Builds a SALE order that copies the service points, parties, card, reference and every line
     * of the order to void, each reloaded into this session. The original is voided only when the
     * copy is first saved. The on-save hook runs the void process with the form's current reason
     * and print flag, then removes itself so that later saves do not void again.
     */
    private SalesOrder createNewOrderFromOrderToVoid(Session session, SalesOrder orderToVoid) {
        // Orders paid through a transitional payment plugin are refused before anything is copied.
        validatePaidWithTransactionalPaymentMethod(orderToVoid);

        final SalesOrder newOrder = new SalesOrder(SalesOrderType.SALE);
        newOrder.changeServicePoints(HibernateUtils.loadInSession(session, orderToVoid.getServicePoints()));
        newOrder.setPurchaser(HibernateUtils.loadInSession(session, orderToVoid.getPurchaser()));
        newOrder.setVendor(HibernateUtils.loadInSession(session, orderToVoid.getVendor()));
        newOrder.setSalesAgent(HibernateUtils.loadInSession(session, orderToVoid.getSalesAgent()));
        newOrder.setDeliveryReceiver(HibernateUtils.loadInSession(session, orderToVoid.getDeliveryReceiver()));
        newOrder.setCard(HibernateUtils.loadInSession(session, orderToVoid.getCard()));
        newOrder.setCustomerPurchaseOrderReference(orderToVoid.getCustomerPurchaseOrderReference());
        // The member code is copied only when the original has one set.
        if (orderToVoid.isVecerMemberSet()) {
            newOrder.setVecerMemberCode(orderToVoid.getVecerMemberCode());
        }
        for (OrderLine orderLine : orderToVoid.getOrderLines()) {
            // Lines are copied through createFrom, and their user, product type and catalog
            // product are then replaced by instances from this session.
            OrderLine copy = OrderLine.createFrom(orderLine);
            copy.setUser(HibernateUtils.loadInSession(session, orderLine.getUser()));
            copy.setProductType(HibernateUtils.loadInSession(session, orderLine.getProductType()));
            copy.setCatalogProduct(HibernateUtils.loadInSession(session, orderLine.getCatalogProduct()));
            newOrder.getOrderLines().add(copy);
        }

        // The copy is opened directly, and its pending lines are cleared after all copied lines
        // have been added.
        newOrder.open();
        newOrder.clearPendingLines();
        // Amend-line events are cleared before each save of the copy.
        newOrder.setPreSaveHook(new PreSaveHook() {
            @Override
            public void preSave(Session session, SalesOrder order) {
                order.clearAmendOrderLineEvents();
            }
        });
        newOrder.setOnSaveHook(new OnSaveHook() {
            @Override
            public void onSave(Session session, SalesOrder order) {
                // The original order is reloaded into the session passed to the hook, not into the
                // form's own session.
                VoidOrderProcess process = VoidOrderProcessFactory.createVoidOrderProcess(HibernateUtils.loadInSession(session, orderToVoid), order,
                        TouchScreenSalesOrderForm.this);
                process.voidOrder(voidReason, session, printVoidedDocument, false);
                newOrder.setOnSaveHook(null);
            }
        });
        return newOrder;
    }

    /**
     * Checks each payment's method code against the registered plugins and throws at the first
     * payment whose plugin is transitional.
     */
    private void validatePaidWithTransactionalPaymentMethod(SalesOrder orderToVoid) {
        for (Payment payment : orderToVoid.getPayments()) {
            PaymentPlugin paymentPlugin = PaymentPluginsHelper.getPluginByCode(payment.getPaymentMethod().getCode());
            if (paymentPlugin instanceof TransitionalPaymentPlugin) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.PaidWithTransactionalPaymentMethodCanNotBeAltered",
                        "Invoice is paid with payment method " + "that must be voided using void document process."));
            }
        }
    }

    /**
     * Closes any previous session first, so the form never keeps more than one registered session.
     */
    private void openNewSession() {
        closeSession();
        session = HibernateUtils.createSession();
        HibernateUtils.registerSession(this, session);
    }

    /**
     * Old lines can be edited for new orders, when the caller forces it, or when the current user
     * has the privilege to change lines of open orders.
     */
    private void enableOrDisableOrderLinesTable(boolean allowModificationOfOldLinesRegardlessOfPrivilege, boolean newOrder) {
        getOrderLinesTable().setModificationOfOldLinesEnabled(newOrder || allowModificationOfOldLinesRegardlessOfPrivilege
                || User.currentUser().hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER));
    }

    /**
     * For a new order with a remembered last document, that document is reloaded into the new
     * session and shown with the order buttons disabled. Otherwise the order is shown and the
     * buttons are enabled.
     */
    private void updateOrderLinesTable(boolean newOrder) {
        if (newOrder && lastIssuedDocument != null) {
            lastIssuedDocument = (SalesDocument) HibernateUtils.loadInSession(session, (Entity) lastIssuedDocument);
            orderInfoAndLinesPanel.updateForm(lastIssuedDocument);
            setShowingLastIssuedDocument(true);
        } else {
            orderInfoAndLinesPanel.updateForm(order);
            setShowingLastIssuedDocument(false);
        }
    }

    /**
     * Clears the forms stacked above the product selector. It then shows the service-point
     * selector if one is mandatory and the order has none, and the product selector otherwise.
     */
    private void showInitialSelector() {
        removeAllFormsAboveProductSelector();
        if (shouldShowServicePointSelector()) {
            showServicePointSelector(false);
        } else {
            showProductSelector();
        }
    }

    private void showProductSelector() {
        // The selector is pushed only when it is not already on top of the stack.
        if (stackPanel.peek() != productSelector) {
            stackPanel.add(productSelector);
        }
    }

    private boolean shouldShowServicePointSelector() {
        return order.getServicePoints().isEmpty()
                && OrganizationUnitSettings.getInstance().getServicePointSelectionOption() == ServicePointSelectionOption.MANDATORY;
    }

    /**
     * Keeps the product selector when it is in the stack; otherwise the stack is emptied entirely.
     */
    private void removeAllFormsAboveProductSelector() {
        if (stackPanel.contains(productSelector)) {
            stackPanel.popAllAbove(productSelector);
        } else {
            stackPanel.popAll();
        }
    }

    /**
     * Showing the last document and enabling the order buttons are kept opposite: while the
     * document is shown, the buttons are off.
     */
    private void setShowingLastIssuedDocument(boolean showingLastIssuedDocument) {
        orderInfoAndLinesPanel.setShowingLastIssuedDocument(showingLastIssuedDocument);
        salesOrderButtonsPanel.setOrderButtonsEnabled(!showingLastIssuedDocument);
    }

    private void showServicePointSelector(boolean showCancelButton) {
        getOrderLinesTable().showServicePointSelector(showCancelButton);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * The event source is this form, and listeners are called in the order that listenerList
     * returns them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Closes the session before returning, so the caller receives an order no longer attached to
     * this form's Hibernate session.
     */
    public SalesOrder getData() {
        closeSession();
        return order;
    }

    /**
     * Does nothing when there is no session. Otherwise it closes the session, clears the field and
     * removes the registration made in openNewSession.
     */
    public void closeSession() {
        if (session != null) {
            session.close();
            session = null;
            HibernateUtils.registerSession(this, null);
        }
    }

    public void close() {
        closeSession();
        if (productSelector != null) {
            productSelector.close();
        }
    }

    /**
     * Prepares the order for a document without saving it. It validates the order, marks it as
     * saved, clears the amend reason of an open order, converts to purchase prices for
     * representation documents when the global setting asks, and copies the panel data into the
     * order.
     */
    protected void updateOrder(DocumentType documentType) {
        validateOrderBeforeIssuingDocument(documentType);
        orderAlreadySaved = true;
        if (order.getStatus() == OrderStatus.OPEN) {
            order.setAmendReason("");
        }

        if (documentType == DocumentType.REPRESENTATION && GlobalSettings.getInstance().isUsePurchasePriceForRepresentation()) {
            orderInfoAndLinesPanel.convertToPurchasePrices();
        }

        orderInfoAndLinesPanel.updateData(order);
    }

    /**
     * Auto-saves a non-empty order on workstations that save orders, unless the stale-object
     * message is showing or the order was already saved. Every branch returns true.
     */
    @Override
    public boolean canClose() {
        if (!getOrderLinesTable().isEmpty() && Workstation.currentWorkstation().isSavingOrdersEnabled()) {
            if (!showingStaleObjectMessage && !orderAlreadySaved) {
                saveOrder();
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * An initializing order is first marked as temporarily saved. The open-and-prepare flag is
     * read after that call, so it depends on the status the call leaves. A stale-object conflict
     * is only logged, and closing goes on without the save.
     */
    private void saveOrder() {
        try {
            if (order.getStatus() == OrderStatus.INITIALIZING) {
                order.markAsSavedTemporarily();
            }
            saveOrder("", order.getStatus() != OrderStatus.INITIALIZING);
        } catch (StaleObjectStateException ex) {
            LOG.info("TouchScreenSalesOrderForm.canClose(): Order was updated on another workstation. Changes will not be saved.");
        }
    }

    /**
     * Reopens and re-registers a session when the field is null or the session has been closed.
     */
    public Session getSession() {
        openNewSessionIfNeeded();
        return session;
    }

    private void openNewSessionIfNeeded() {
        if (session == null || !session.isOpen()) {
            openNewSession();
        }
    }

    public Money getTotal() {
        return getOrderLinesTable().getTotal();
    }

    /**
     * Subtracts each recorded payment, in order currency, from the table total. For example, a
     * total of 50.00 with payments of 20.00 and 10.00 leaves 20.00.
     */
    public Money getUnpaidAmount() {
        Money total = getTotal();
        for (MethodAndAmount payment : getPayments()) {
            total = total.subtract(payment.getAmountInOrderCurrency());
        }
        return total;
    }

    /**
     * An open payment form is updated too, and it is passed the inverse of fireEvent.
     */
    public void setPurchaser(PartySummary party, boolean fireEvent) {
        getOrderLinesTable().setPurchaser(party, fireEvent);
        if (paymentMethodForm != null) {
            paymentMethodForm.setPurchaser(party, !fireEvent);
        }
    }

    /**
     * The payment form, if one exists, gets the new delivery receiver without a fire flag.
     */
    public void setDeliveryReceiver(PartySummary deliveryReceiver, boolean fireEvent) {
        getOrderLinesTable().setDeliveryReceiver(deliveryReceiver, fireEvent);
        if (paymentMethodForm != null) {
            paymentMethodForm.setDeliveryReceiver(deliveryReceiver);
        }
    }

    public PartySummary getPurchaser() {
        return getOrderLinesTable().getPurchaser();
    }

    public PartySummary getDeliveryReceiver() {
        return getOrderLinesTable().getDeliveryReceiver();
    }

    public void showPurchaserDialog(PartyFilter filter) {
        getOrderLinesTable().showPurchaserDialog(filter);
    }

    public void showPurchaserDialog(PartyFilter filter, Validator<Party> validator) {
        getOrderLinesTable().showPurchaserDialog(filter, validator);
    }

    public void closePurchaserDialogIfVisible() {
        getOrderLinesTable().closePurchaserDialogIfVisible();
    }

    public SalesOrder getOrder() {
        return order;
    }

    public CardPlugin getCardPlugin() {
        return cardPlugin;
    }

    public OrderLinesTable getOrderLinesTable() {
        return orderInfoAndLinesPanel.getLinesTable();
    }

    public void setEditingRepresentationOrder(boolean editingRepresentationOrder) {
        salesOrderButtonsPanel.setEditingRepresentationOrder(editingRepresentationOrder);
    }

    OrderLinesTable getCurrentOrderLinesTable() {
        return orderInfoAndLinesPanel.getCurrentTable();
    }

    public OrderInfoAndLinesPanel getOrderInfoAndLinesPanel() {
        return orderInfoAndLinesPanel;
    }

    /**
     * The flag is true only while the dialog is open, which keeps canClose from saving during that
     * time.
     */
    void showStaleObjectMessage() {
        showingStaleObjectMessage = true;
        MgOptionPane.showMessageDialog(this, I18n.i18n("TouchScreenSalesOrderForm.ConcurrentOrderModification.Text",
                "While you were editing the current order, the order was changed "
                        + "by another user.\nYour changes will not be saved and you will need to enter "
                        + "them again."),
                I18n.i18n("TouchScreenSalesOrderForm.ConcurrentOrderModification.Title", "Cannot perform action"),
                MgOptionPane.MessageType.ERROR_MESSAGE);
        showingStaleObjectMessage = false;
    }

    public RoomTransferPlugin getRoomTransferPlugin() {
        return roomTransferPlugin;
    }

    public TouchScreenProductSelector getProductSelector() {
        return productSelector;
    }

    public String getSelectedAccommodationReservationId() {
        return selectedAccommodationReservationId;
    }

    /**
     * Base quantity rules and availability are checked inside the dialog. Returns null when the
     * dialog is cancelled.
     */
    protected BigDecimal showEnterQuantityDialog(final ProductType productType, BigDecimal oldQuantity, BigDecimal initialQuantity) {
        Validator<BigDecimal> validator = new TSQuantityValidator(productType, oldQuantity);
        InputDialogAnswer<BigDecimal> answer = NumberInputDialog.showDecimalInputDialog(this,
                I18n.i18n("TouchScreenSalesOrderForm.EnterQuantityDialog.Title", "Enter quantity"), initialQuantity, 5, validator);
        return answer == null ? null : answer.getValue();
    }

    /**
     * The input dialog shows the product type's metric and tare amount. The scale dialog is shown
     * in addition only when no POS display is enabled. Returns the typed weight as a manual
     * amount, or null on cancel.
     */
    protected ManualAmount showEnterWeightDialog(CatalogProduct selectedCatalogProduct, ProductType productType, BigDecimal oldQuantity) {
        Validator<BigDecimal> validator = new TSQuantityValidator(productType, oldQuantity);
        Quantity tareWeight = ProductUtils.getTareWeight(productType);
        InputDialogAnswer<BigDecimal> answer = NumberInputDialog.showWeightInputDialog(this,
                I18n.i18n("TouchScreenSalesOrderForm.EnterWeightDialog.Title", "Enter weight ({0})", productType.getMetric().getCode()), null,
                productType.getMetric(), tareWeight.getAmount(), validator);
        if (answer == null) {
            return null;
        } else {
            if (!PosDisplay.isEnabled()) {
                WeightScaleUtils.showWeightScaleDialog(selectedCatalogProduct, tareWeight, new Quantity(answer.getValue(), productType.getMetric()),
                        this, true);
            }
            return new ManualAmount(answer.getValue());
        }
    }

    /**
     * The price leaves the listener through a one-element array because the anonymous class cannot
     * assign a local variable. It stays null unless OK was pressed, and it is read after
     * setVisible, so the code relies on that call returning only once the dialog is disposed.
     */
    protected BigDecimal showEnterPriceDialog(ProductType productType, Money price, Discount lineDiscount, TaxType taxType) {
        // The inventory unit value is taken at the order's received date and shown next to the
        // price.
        Money inventoryUnitPrice = productType.getUnitValue(order.getDateReceived());
        final PriceAndDiscountInputForm priceAndDiscountInputForm = new PriceAndDiscountInputForm(Mode.ORDERLINE,
                true, false, price, inventoryUnitPrice, lineDiscount, getOrderLinesTable().getOrderDiscount(), taxType);
        final MgDialog dialog = new MgDialog(this, I18n.i18n("TouchScreenSalesOrderForm.EnterPriceTitle", "Price"), true, priceAndDiscountInputForm);
        final Money[] newPrice = {null};
        priceAndDiscountInputForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    newPrice[0] = priceAndDiscountInputForm.getPrice();
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);

        return newPrice[0] == null ? null : newPrice[0].getAmount();
    }

    /**
     * On selection, the reservation id is stored first. Each reservation unit name must then match
     * at least one service point by name; otherwise a UserException is thrown before the service
     * points change. The matches replace the header's service points, ImportReservation is sent to
     * the given listener, and the stack returns to the product selector.
     */
    public void showAccommodationReservationDialog(final ActionListener actionListener) {
        final SelectReservationForm selectForm = new SelectReservationForm();
        final MgDialog dialog = new MgDialog(this, I18n.i18n("FindReservationDialog.Title", "Find reservation"), true, selectForm);
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("AccommodationReservationSelected".equals(e.getActionCommand())) {
                    selectedAccommodationReservationId = selectForm.getSelectedReservationId();
                    List<ServicePoint> servicePoints = new ArrayList<>();
                    for (String unit : selectForm.getReservationUnits()) {
                        List<ServicePoint> servicePointsToAdd = ServicePointDAO.getInstance(session).findByName(unit);
                        if (servicePointsToAdd.isEmpty()) {
                            throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.AccommodationUnitIsMissing",
                                    "Accommodation unit {0} is missing!", unit));
                        }
                        servicePoints.addAll(servicePointsToAdd);
                    }
                    // Collected through a HashSet, so a point matched by two unit names appears
                    // only once.
                    getOrderLinesTable().getHeaderPanel().setServicePoints(new HashSet<>(servicePoints));

                    actionListener.actionPerformed(new ActionEvent(TouchScreenSalesOrderForm.this, ActionEvent.ACTION_PERFORMED, "ImportReservation"));
                    removeAllFormsAboveProductSelector();
                    showProductSelectorIfNeeded();
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * The form is added to this panel itself rather than to stackPanel, and any action it fires
     * removes it.
     */
    protected void showInactiveProductsForm() {
        final InactiveProductsForm inactiveProductsForm = new InactiveProductsForm();
        inactiveProductsForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove(inactiveProductsForm);
            }
        });
        add(inactiveProductsForm);
    }

    /**
     * With no customer, the user picks a purchaser that is validated for dispatch documents. If
     * none is chosen the method returns; otherwise the user confirms, where cancelling clears the
     * purchaser and confirming runs the process. With a customer already set, that party is
     * checked and the process runs without asking.
     */
    public void issueDispatchDocument() {
        checkIfCanIssueDocument(DocumentType.DISPATCH_DOCUMENT);
        PartySummary customer = getCustomer();
        if (customer == null) {
            showPurchaserDialog(PartyFilter.ALL_PARTIES, new DispatchDocumentRecipientPartyValidator());
            if (getPurchaser() == null) {
                return;
            }
            new IssueDispatchDocumentConfirmation(this, getPurchaser()) {

                @Override
                public void onCanceled() {
                    getOrderLinesTable().setPurchaser(null, true);
                }

                @Override
                public void onConfirmed() {
                    new TSSOFIssueDispatchDocumentProcess(TouchScreenSalesOrderForm.this, false).execute();
                }
            }.handleConfirmation();
        } else {
            customer.getParty().checkIfPartyCanBeIssuedDispatchDocument();
            new TSSOFIssueDispatchDocumentProcess(this, false).execute();
        }
    }

    /**
     * The organization setting decides whether the delivery receiver or the purchaser counts as
     * the customer.
     */
    private PartySummary getCustomer() {
        return (OrganizationUnitSettings.getInstance().getCustomerEntryInPosOption() == CustomerEntryInPosOption.DELIVERY_RECEIVER)
                ? getDeliveryReceiver() : getPurchaser();
    }

    private static class DispatchDocumentRecipientPartyValidator implements Validator<Party> {

        @Override
        public void validate(Party party) throws ValidationException {
            party.checkIfPartyCanBeIssuedDispatchDocument();
        }
    }

    public void issueInternalDocument(SalesOrderType type) {
        new TSSOFIssueInternalDocumentProcess(this, type).execute();
    }

    /**
     * Only a non-null party allowed to receive representation passes validation. The method
     * returns whatever purchaser the table holds once the dialog closes.
     */
    protected PartySummary showRepresentationPurchaserDialog() {
        showPurchaserDialog(PartyFilter.REPRESENTATION_RECIPIENTS_ONLY, new NotNullValidator<Party>() {
            @Override
            public void validate(Party party) throws ValidationException {
                super.validate(party);
                if (party.getCustomer() == null || !party.getCustomer().isCanBeIssuedRepresentation()) {
                    throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Message",
                            "{0} is not allowed to receive representation!", party.getName()));
                }
            }
        });
        return getPurchaser();
    }

    /**
     * The session is closed before listeners are notified, so they see a form without a session.
     */
    protected void closeForm(String actionCommand) {
        closeSession();
        fireActionPerformed(actionCommand);
    }

    protected void showDiscountDialog(final Mode mode) {
        showDiscountDialog(null, mode);
    }

    protected void showDiscountDialog(OrderLine orderLine) {
        showDiscountDialog(orderLine, Mode.ORDERLINE);
    }

    /**
     * A null line opens a whole-order dialog priced at the total before discount. A line supplies
     * its gross unit price, discount, inventory value and tax type. The assertion requires a line
     * in ORDERLINE mode.
     */
    protected void showDiscountDialog(final OrderLine orderLine, final Mode mode) {
        assert orderLine != null || (mode != Mode.ORDERLINE);
        if (orderLine == null) {
            Money price = getOrderLinesTable().getTotalWithoutDiscount();
            String title = I18n.i18n("TouchScreenSalesOrderForm.OrderDiscountTitle", "Order discount");
            showDiscountDialog(mode, title, price, null, null, null, null);
        } else {
            Money inventoryUnitPrice = orderLine.getProductType().getUnitValue(order.getDateReceived());
            Money price = orderLine.getGrossUnitPrice();
            Discount orderLineDiscount = orderLine.getDiscount();
            TaxType taxType = (orderLine.getTaxOnLine() == null) ? null : orderLine.getTaxOnLine().getTaxType();
            String title = I18n.i18n("TouchScreenSalesOrderForm.OrderLineDiscountTitle", "Order line discount");
            showDiscountDialog(mode, title, price, orderLine, inventoryUnitPrice, orderLineDiscount, taxType);
        }
    }

    /**
     * On OK, ALL_ORDER_LINES applies the discount to each line the age check allows, ORDERLINE
     * applies it to the given line, and ORDER applies it to the whole order. Cancelling the
     * order-discount prompt returns early and leaves the dialog open. A UserException is rethrown
     * as a ValidationException.
     */
    private void showDiscountDialog(final Mode mode, String title, Money price, final OrderLine orderLine, Money inventoryUnitPrice,
            Discount orderLineDiscount, TaxType taxType) {
        final PriceAndDiscountInputForm priceAndDiscountInputForm = new PriceAndDiscountInputForm(mode, false, true,
                price, inventoryUnitPrice, orderLineDiscount, getOrderLinesTable().getOrderDiscount(), taxType);
        final MgDialog dialog = new MgDialog(this, title, true, priceAndDiscountInputForm);
        priceAndDiscountInputForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    Discount discount = priceAndDiscountInputForm.getDiscount();
                    if (discount != null) {
                        // A discount of 0 percent becomes null, so applying it removes any
                        // existing discount instead of storing a zero one.
                        if (discount.getPercentage().compareTo(BigDecimal.ZERO) == 0) {
                            discount = null;
                        }
                    }

                    try {
                        if (mode != Mode.ORDER) {
                            if (mode == Mode.ALL_ORDER_LINES) {
                                for (OrderLine line : getOrderLinesTable().getOrderLines()) {
                                    if (OrderLineAgeCheck.getInstance().canBeAltered(line)) {
                                        setOrderLineDiscount(discount, line);
                                    }
                                }
                            } else {
                                setOrderLineDiscount(discount, orderLine);
                            }
                        } else {
                            if (!setOrderDiscount(discount, true, true)) {
                                return;
                            }
                        }
                    } catch (UserException ex) {
                        throw new ValidationException(ex.getLocalizedMessage());
                    }
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * The user's permission is checked against the line and the order discount before anything
     * changes, so a rejected discount leaves the line as it was.
     */
    private void setOrderLineDiscount(Discount discount, OrderLine orderLine) {
        User.currentUser().checkIfCanGiveDiscount(orderLine, discount, getOrderLinesTable().getOrderDiscount(), true);
        orderLine.setDiscount(discount);
        getOrderLinesTable().orderLineChanged(orderLine);
    }

    /**
     * Sets the discount on the whole order once the user check passes. If some lines cannot take
     * it, the discountable lines are found: with none, a UserException is thrown; otherwise the
     * user chooses. YES clears the order discount and puts the discount on each discountable line.
     * NO changes nothing more. CANCEL, offered only when asked for, returns false. Every other
     * path returns true.
     */
    protected boolean setOrderDiscount(final Discount discount, boolean checkMaxUserDiscount, boolean showCancelButton) {
        try {
            User.currentUser().checkIfCanGiveDiscount(getOrderLinesTable().getOrderLines(), discount, checkMaxUserDiscount);
            getOrderLinesTable().setOrderDiscount(discount);
        } catch (ProductDiscountExceededException ex) {
            List<OrderLine> discountableLines = OrderLine.findDiscountableLines(discount, getOrderLinesTable().getOrderLines());
            if (discountableLines.isEmpty()) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.NoOrderLineIsDiscountable",
                        "None of the orderlines can have selected discount!"));
            } else {
                MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(this,
                        I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesMessage",
                                "Entered discount exceeds maximum discount allowed for some of the order lines!\n Should it be applied to other lines?"),
                        I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesTitle", "Apply to lines"),
                        showCancelButton ? OptionType.YES_NO_CANCEL_OPTION : OptionType.YES_NO_OPTION);
                switch (optionPaneAnswer) {
                case CANCEL:
                    return false;
                case YES:
                    getOrderLinesTable().setOrderDiscount(null);
                    for (OrderLine orderLine : discountableLines) {
                        orderLine.setDiscount(discount);
                        getOrderLinesTable().orderLineChanged(orderLine);
                    }
                    break;
                case NO:
                default:
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Storing a document also marks it as not shown and enables the order buttons.
     * updateOrderLinesTable shows it on the next setData of a new order.
     */
    public void setLastIssuedDocument(SalesDocument lastIssuedDocument) {
        this.lastIssuedDocument = lastIssuedDocument;
        setShowingLastIssuedDocument(false);
    }

    public void addOrderLines(final Collection<OrderLine> orderLines) {
        for (OrderLine line : orderLines) {
            addOrderLine(line);
        }
    }

    /**
     * Product type, catalog product and tax type are reattached to this session before the line
     * reaches the table. Null references are skipped.
     */
    public void addOrderLine(OrderLine orderLine) {
        ProductType productType = orderLine.getProductType();
        if (productType != null) {
            orderLine.setProductType(HibernateUtils.loadInSession(session, productType));
        }
        CatalogProduct catalogProduct = orderLine.getCatalogProduct();
        if (catalogProduct != null) {
            orderLine.setCatalogProduct(HibernateUtils.loadInSession(session, catalogProduct));
        }
        TaxOnLine taxOnLine = orderLine.getTaxOnLine();
        if (taxOnLine != null) {
            taxOnLine.setTaxType(HibernateUtils.loadInSession(session, taxOnLine.getTaxType()));
        }
        getOrderLinesTable().addOrderLine(orderLine);
    }

    public void refreshInvoiceButtons() {
        salesOrderButtonsPanel.refreshInvoiceButtons();
    }

    /**
     * The first flag is true only when the order has a payment and nothing is left to pay. The
     * second is true while the order is open or initializing. No order means no update.
     */
    private void updateInvoiceButtons() {
        if (getOrder() == null) {
            return;
        }

        salesOrderButtonsPanel.updateInvoiceButtons(getOrder().hasPayment() && getOrderLinesTable().getMoneyToPay().isZero(),
                getOrder().isOpen() || getOrder().isInitializing());
    }

    public void setVoidReason(String voidReason) {
        this.voidReason = voidReason;
    }

    public void setPrintVoidedDocument(boolean printVoidedDocument) {
        this.printVoidedDocument = printVoidedDocument;
    }

    /**
     * Predefined comments open the stacked comment form, and otherwise a dialog edits the selected
     * line. Both paths expect a selected line.
     */
    public void showEnterCommentForm() {
        if (predefinedCommentsExist()) {
            showPredefinedCommentsForm();
        } else {
            showEnterCommentDialog();
        }
    }

    /**
     * True when the selected line's product has comments. Otherwise it is true when the lookup
     * finds any order-line comment for the current organization unit.
     */
    private boolean predefinedCommentsExist() {
        final CatalogProduct catalogProduct = getSelectedOrderLine().getCatalogProduct();
        if (catalogProduct != null) {
            if (catalogProduct.hasComments()) {
                return true;
            }
        }
        List<Comment> predefinedComments = CommentDAO.getInstance(getSession()).find(CommentType.ORDERLINE_COMMENT, false,
                Party.currentOrganizationUnit());
        return !predefinedComments.isEmpty();
    }

    /**
     * The form is built once and reused. If it is already in the stack, the forms above it are
     * popped. Otherwise its buttons are rebuilt and it starts listening for line selection before
     * it is pushed. Close removes it and stops the listening.
     */
    private void showPredefinedCommentsForm() {
        if (stackPanel.contains(enterOrderLineCommentForm)) {
            stackPanel.popAllAbove(enterOrderLineCommentForm);
        } else {
            if (enterOrderLineCommentForm == null) {
                enterOrderLineCommentForm = new EnterOrderLineCommentForm(getOrderInfoAndLinesPanel());
                enterOrderLineCommentForm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("Close".equals(e.getActionCommand())) {
                            stackPanel.remove(enterOrderLineCommentForm);
                            enterOrderLineCommentForm.stopListeningForOrderLineSelectionEvents();
                        }
                    }
                });
            }
            enterOrderLineCommentForm.recreateButtons();
            enterOrderLineCommentForm.listenForOrderLineSelectionEvents();
            stackPanel.add(enterOrderLineCommentForm);
        }
    }

    /**
     * Works on the line selected when the dialog opens. A null comment or description from the
     * form leaves that value unchanged.
     */
    private void showEnterCommentDialog() {
        final PosOrderLineCommentAndDescriptionPanel form = new PosOrderLineCommentAndDescriptionPanel();
        final OrderLine orderLine = getSelectedOrderLine();
        form.updateForm(orderLine.getComment(), orderLine.getDescription());
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("TouchScreenSalesOrderForm.EnterCommentDialogTitle", "Order line description and comment"), true, form);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    String comment = form.getComment();
                    if (comment != null) {
                        orderLine.setComment(comment);
                    }
                    String description = form.getDescription();
                    if (description != null) {
                        orderLine.setDescription(description);
                    }
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    private OrderLine getSelectedOrderLine() {
        return getCurrentOrderLinesTable().getSelectedOrderLine();
    }

    /** If this form is already showing the product selector, just request focus for focusable component */
    void showProductSelectorIfNeeded() {
        // The selector is pushed only onto an empty stack. Focus is requested only when the
        // selector offers a focusable component.
        if (stackPanel.getStackSize() == 0) {
            stackPanel.add(productSelector);
        }
        Component focusableComponent = productSelector.getFocusableComponent();
        if (focusableComponent != null) {
            focusableComponent.requestFocusInWindow();
        }
        getOrderLinesTable().showOrHideNoDataText();
    }

    /**
     * Sets the tagged party as delivery receiver together with its purchaser, then closes the
     * purchaser dialog. When the default party's flag is set, the credit-invoice button follows
     * the customer's delayed-payment setting, and the product of a valid meal registration is
     * added unless the table already holds it.
     */
    public void customerSelectedWithTag(PartySummary partySummary) {
        setPurchaserAndDeliveryReceiver(partySummary, true);
        closePurchaserDialogIfVisible();
        if (partySummary != null && Party.defaultParty().isMenzaADK()) {
            salesOrderButtonsPanel
                    .setInvoiceCreditButtonEnabled(partySummary.getParty().getCustomer().isDailyOfferDelayedPaymentEnabled());
            MealRegistration mealRegistration = RegistrationManager.getValidRegistration(partySummary.getParty(), true, getSession());
            if (mealRegistration != null) {
                if (!catalogProductAlreadyAdded(mealRegistration.getCatalogProduct())) {
                    handleProductSelected(mealRegistration.getCatalogProduct(), null, BigDecimal.ONE);
                }
            }
        }
    }

    /**
     * Catalog products are compared with equals, and lines without a catalog product are skipped.
     */
    private boolean catalogProductAlreadyAdded(CatalogProduct catalogProduct) {
        for (OrderLine orderLine : getCurrentOrderLinesTable().getOrderLines()) {
            if (orderLine.getCatalogProduct() != null && orderLine.getCatalogProduct().equals(catalogProduct)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-zero purchaser discount becomes the order discount, without the user's maximum check
     * and without a cancel option. Removing the purchaser clears discounts. A purchaser with a
     * zero discount leaves discounts as they are. Prices are refreshed with the same service
     * points given as both old and new.
     */
    void handlePurchaserChanged(PartySummary oldPurchaser, PartySummary newPurchaser) {
        Discount discount = newPurchaser == null ? Discount.NO_DISCOUNT : newPurchaser.getDiscount();
        if ((newPurchaser != null) && discount.isNotZero()) {
            setOrderDiscount(discount, false, false);
        } else if (newPurchaser == null) {
            getOrderLinesTable().clearDiscounts();
        }
        refreshOrderLinePrices(oldPurchaser, newPurchaser, getOrderLinesTable().getHeaderPanel().getServicePoints(),
                getOrderLinesTable().getHeaderPanel().getServicePoints());
    }

    private void refreshOrderLinePrices(PartySummary oldPurchaser, PartySummary newPurchaser, Set<ServicePoint> oldServicePoints,
            Set<ServicePoint> newServicePoints) {
        orderInfoAndLinesPanel.refreshOrderLinePrices(oldPurchaser, newPurchaser, oldServicePoints, newServicePoints);
    }

    /**
     * Tells the table only when the order's language differs from the table's language.
     */
    void handleLanguageChanged() {
        if (getOrder() != null && ObjectUtils.isDifferent(getOrder().getLanguage(), getLanguage())) {
            getOrderLinesTable().languageChanged(getLanguage());
        }
    }

    void handleServicePointSelectorClosed() {
        clearLastIssuedDocument();
        showProductSelectorIfNeeded();
    }

    /**
     * Passes the current purchaser as both old and new, so only the service-point change affects
     * the refreshed prices.
     */
    void handleServicePointsChanged(Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        refreshOrderLinePrices(getPurchaser(), getPurchaser(), oldServicePoints, newServicePoints);
    }

    /**
     * The purchaser is taken from the delivery receiver's own purchaser, so a null receiver clears
     * both parties.
     */
    public void setPurchaserAndDeliveryReceiver(PartySummary deliveryReceiver, boolean fireEvent) {
        PartySummary purchaser = deliveryReceiver != null ? deliveryReceiver.getPurchaser() : null;
        setPurchaserAndDeliveryReceiver(purchaser, deliveryReceiver, fireEvent);
    }

    /**
     * The old purchaser is captured before either setter runs, so handlePurchaserChanged sees the
     * value from before this call.
     */
    public void setPurchaserAndDeliveryReceiver(final PartySummary purchaser, PartySummary deliveryReceiver, boolean fireEvent) {
        PartySummary oldPurchaser = getPurchaser();
        setDeliveryReceiver(deliveryReceiver, fireEvent);
        setPurchaser(purchaser, fireEvent);
        handlePurchaserChanged(oldPurchaser, purchaser);
    }

    /**
     * Returns true if products in order have changed since the order was loaded into the form.
     */
    public boolean isModified() {
        // Compares the order's source line list with the lines currently in the table, using the
        // simplified matcher.
        List<OrderLine> orderLines = getOrder().getOrderLines().getSrcList();
        List<OrderLine> currentOrderLines = getOrderLinesTable().getOrderLines();
        return !SimplifiedOrderLinesMatcher.matches(orderLines, currentOrderLines);
    }

    /**
     * Refreshes the order's card from the database.
     */
    public void reloadSelectedCard() {
        // Uses the form's session when it is open and falls back to the order's own session. If
        // neither is open, nothing is refreshed.
        if (order != null && order.getCard() != null) {
            if (session != null && session.isOpen()) {
                session.refresh(order.getCard());
            } else if (order.getSession() != null && order.getSession().isOpen()) {
                order.getSession().refresh(order.getCard());
            }
        }
    }

    /**
     * Builds a new list each call from the order's stored payments, using the money received or
     * paid in each one.
     */
    public List<MethodAndAmount> getPayments() {
        List<MethodAndAmount> payments = new ArrayList<>();
        for (Payment payment : getOrder().getPayments()) {
            payments.add(new MethodAndAmount(payment.getPaymentMethod(), payment.getMoneyReceivedOrPaid()));
        }
        return payments;
    }

    /**
     * Takes the first id in the list, so an external line's reservation wins, and the
     * dialog-selected id is used only when no external line exists. Returns null for an empty
     * list.
     */
    public String getAccommodationReservationId() {
        List<String> reservationIds = getAccommodationReservationIds();

        if (!reservationIds.isEmpty()) {
            return reservationIds.get(0);
        }

        return null;
    }

    /**
     * Ids are added in line order with no removal of duplicates, so one reservation can appear
     * several times.
     */
    public List<String> getAccommodationReservationIds() {
        ArrayList<String> reservationIds = new ArrayList<>();

        for (OrderLine orderLine : getCurrentOrderLinesTable().getOrderLines()) {
            if (orderLine.isExternal()) {
                reservationIds.add(orderLine.getAccommodationReservationId());
            }
        }

        if (!StringUtils.isEmptyOrNull(selectedAccommodationReservationId)) {
            reservationIds.add(selectedAccommodationReservationId);
        }

        return reservationIds;
    }

    /**
     * Removes the existing external lines and then inserts the reservation's current lines into
     * the table that is shown.
     */
    public void updateAccommodationReservationOrderLines(String reservationId) {
        ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();
        removeAccommodationReservationOrderLines();
        getCurrentOrderLinesTable().insertOrderLines(reservationSystem.getReservationOrderLines(getSession(), reservationId));
    }

    private void removeAccommodationReservationOrderLines() {
        // Lines are collected first and removed in a second loop, so the table is not changed
        // while it is being iterated.
        List<OrderLine> orderLinesToRemove = new ArrayList<>();

        for (OrderLine orderLine : getCurrentOrderLinesTable().getOrderLines()) {
            if (orderLine.isExternal()) {
                orderLinesToRemove.add(orderLine);
            }
        }

        for (OrderLine orderLine : orderLinesToRemove) {
            getCurrentOrderLinesTable().removeOrderLine(orderLine);
        }
    }

    /**
     * Returns at once when there is no reservation id. Otherwise it loads the reservation and asks
     * for lines that are missing from the table. With silentlyUpdate false, any difference throws.
     * With true, the lines are replaced and the order's payments are removed and then added again
     * from the reservation.
     */
    public void checkAccommodationReservationOrderLinesChanges(boolean silentlyUpdate) {
        String reservationId = getAccommodationReservationId();
        if (StringUtils.isEmptyOrNull(reservationId)) {
            return;
        }
        ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();
        reservationSystem.setReservation(reservationId);
        List<OrderLine> missingOrderLines = reservationSystem.getMissingReservationOrderLines(getSession(), reservationId,
                getCurrentOrderLinesTable().getOrderLines());
        if (!missingOrderLines.isEmpty()) {
            if (!silentlyUpdate) {
                throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.MissingOrRemovedAccommodationReservationOrderLines",
                        "Missing or removed reservation lines exists!"));
            } else {
                updateAccommodationReservationOrderLines(reservationId);
                reservationSystem.removePayments(getOrder());
                reservationSystem.addPayments(getOrder(), reservationId);
            }
        }
    }
}
