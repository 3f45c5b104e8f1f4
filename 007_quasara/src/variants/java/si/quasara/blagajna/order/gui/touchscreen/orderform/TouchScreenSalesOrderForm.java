/*
 * Touch-screen point-of-sale panel that edits one sales order at a time. A stack of forms sits
 * beside an order info and lines panel with the order action buttons, with the product selector
 * normally at the bottom of that stack. setData opens a fresh Hibernate session and then builds or
 * loads the order: a new order, one from a reservation or service point, a copy of an order being
 * voided, or an existing order. It then prepares the lines table and the first selector, and
 * entities shown in the form are re-attached to that session through HibernateUtils.loadInSession.
 * Product picks, discounts, purchaser and service point changes are made in the order lines table,
 * and saveOrder or updateOrder copy the table back into the order. getData, closeForm, close and
 * removeNotify close the session, so the session field is null until setData runs.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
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
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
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
import si.quasara.blagajna.device.vending.favero.FaveroHandler;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.PartialDispatchPrinter;
import si.quasara.blagajna.order.QuantityValidator;
import si.quasara.blagajna.order.data.OnSaveHook;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.PreSaveHook;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.order.gui.touchscreen.InactiveProductsForm;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.PosOrderLineCommentAndDescriptionPanel;
import si.quasara.blagajna.order.gui.touchscreen.PriceAndDiscountInputForm;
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
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.RuleContextProvider;
import si.quasara.blagajna.sale.DocumentType;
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
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PrintingException;

/**
 * Supplies the rule context used for price lookups by delegating to the order lines table.
 * Listeners of the whole form are kept in the inherited listenerList and are notified through
 * closeForm.
 */
public class TouchScreenSalesOrderForm extends JStackPanel implements RuleContextProvider {

    public static final Logger LOG = Logger.getLogger(TouchScreenSalesOrderForm.class);

    /**
     * Stack of forms shown beside the lines panel; the product selector normally sits at the
     * bottom, with add-on and comment forms pushed above it.
     */
    private JStackPanel stackPanel;
    private TouchScreenProductSelector productSelector;
    private OrderInfoAndLinesPanel orderInfoAndLinesPanel;
    protected PaymentMethodSelectionForm paymentMethodForm;
    private SalesOrderButtonsPanel salesOrderButtonsPanel;

    /**
     * Hibernate session for the order being edited; opened by setData, closed and unregistered by
     * closeSession, and null in between.
     */
    private Session session;
    /**
     * Order being edited; cancelOrder sets it to null before cancelling it.
     */
    private SalesOrder order;
    /**
     * Reservation the current order was created from, if any; saveOrder marks it HONORED in the
     * same transaction as the order.
     */
    private Reservation reservation;
    /**
     * Document issued for the previous order. When it is set and setData starts a new order, the
     * lines panel shows this document instead of the empty order and the order buttons stay
     * disabled until clearLastIssuedDocument runs.
     */
    private SalesDocument lastIssuedDocument;
    /**
     * True only while the concurrent-modification message is being shown, so that canClose does
     * not try to save an order that has already failed with a stale state.
     */
    private boolean showingStaleObjectMessage;
    private CardPlugin cardPlugin;
    private ExternalInvoicingPlugin externalInvoicingPlugin;
    /**
     * Card and external invoicing plugins; each new payment method form receives this set.
     */
    private Set<Plugin> plugins = new HashSet<>();
    /**
     * Read by the on-save hook of an order built from an order to void, when that save runs, so it
     * must be set before saving.
     */
    private String voidReason;
    private boolean printVoidedDocument;

    /**
     * Set by both saveOrder variants and updateOrder, and reset by setData; it keeps canClose from
     * saving the same order a second time.
     */
    private boolean orderAlreadySaved;

    /**
     * Created on first use by showPredefinedCommentsForm and reused afterwards.
     */
    private EnterOrderLineCommentForm enterOrderLineCommentForm;

    private static int i = 0;

    /**
     * One listener instance is shared by the buttons panel and by the discount, coupon,
     * discount-lines and accommodation import buttons of the lines table.
     */
    private final OrderButtonsActionListener orderButtonsActionListener;

    /**
     * Build order matters: the stack panel and card plugin must exist before
     * OrderInfoAndLinesPanel, which receives both, and getOrderLinesTable only works once that
     * panel exists.
     */
    public TouchScreenSalesOrderForm() {
        productSelector = new TouchScreenProductSelector();
        productSelector.addActionListener(new ProductSelectorActionListener(this));
        productSelector.preload();

        stackPanel = createNewJStackPanel();

        cardPlugin = CardPluginFactory.getCardPlugin();
        cardPlugin.setTouchScreenSalesOrderForm(this);
        plugins.add(cardPlugin);

        externalInvoicingPlugin = ExternalInvoicingPluginFactory.getPlugin();
        plugins.add(externalInvoicingPlugin);

        // The third argument is false here; the lines panel is placed next to the stack panel
        // through LeftOrRightHandedPanel below.
        orderInfoAndLinesPanel = new OrderInfoAndLinesPanel(stackPanel, cardPlugin, false);
        getOrderLinesTable().setShowLastDocumentIssuedText(true);
        add(new LeftOrRightHandedPanel(stackPanel, orderInfoAndLinesPanel));

        salesOrderButtonsPanel = new SalesOrderButtonsPanel(cardPlugin, null, externalInvoicingPlugin);
        orderButtonsActionListener = new OrderButtonsActionListener(this);
        salesOrderButtonsPanel.addActionListener(orderButtonsActionListener);
        // Order buttons stay disabled until setData reaches setShowingLastIssuedDocument(false)
        // for an order that is not showing a previous document.
        salesOrderButtonsPanel.setOrderButtonsEnabled(false);
        // With BorderLayout and no constraint, the sales order buttons panel is added at CENTER
        // and fills the area.
        orderInfoAndLinesPanel.getButtonsPanel().setLayout(new BorderLayout());
        orderInfoAndLinesPanel.getButtonsPanel().add(salesOrderButtonsPanel);

        getOrderLinesTable().addDiscountButtonActionListener(orderButtonsActionListener);
        getOrderLinesTable().addRedeemCouponButtonActionListener(orderButtonsActionListener);
        getOrderLinesTable().addDiscountLinesButtonActionListener(orderButtonsActionListener);

        // Two separate action listeners are registered on the same table: this one and the order
        // line buttons listener added below.
        getOrderLinesTable().addActionListener(new OrderLinesTableActionListener(this));
        // Purchaser changes go to handlePurchaserChanged, which reapplies the purchaser discount
        // and refreshes line prices.
        getOrderLinesTable().addPurchaserChangedListener(new PurchaserChangedListener() {

            @Override
            public void purchaserChanged(PartySummary oldPurchaser, PartySummary newPurchaser) {
                handlePurchaserChanged(oldPurchaser, newPurchaser);
            }
        });
        // Service point changes only refresh line prices, with the purchaser passed unchanged as
        // both old and new.
        getOrderLinesTable().addServicePointsChangedListener(new ServicePointsChangedListener() {

            @Override
            public void servicePointsChanged(Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
                handleServicePointsChanged(oldServicePoints, newServicePoints);
            }
        });

        getOrderLinesTable().addActionListener(new OrderLineButtonsActionListener(this));
        getOrderLinesTable().addImportAccommodationReservationButtonActionListener(orderButtonsActionListener);
    }

    protected Language getLanguage() {
        return getOrderLinesTable().getLanguage();
    }

    /**
     * Only acts while a previous document is stored: it switches the lines panel back to the
     * current order and clears the reference, which also re-enables the order buttons.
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

    /**
     * While the form is shown, its table is the shared OrderLinesTable instance, sale-finished
     * notifications are on and the card plugin has its hooks registered; removeNotify undoes each
     * of these.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        OrderLinesTable.setInstance(getOrderLinesTable());
        SalesFinishedNotifier.getInstance().enable();
        cardPlugin.registerTouchScreenSalesOrderFormStuff();
    }

    @Override
    public void removeNotify() {
        // Taking the form out of its container also closes the Hibernate session, so setData must
        // run again before editing.
        super.removeNotify();
        OrderLinesTable.setInstance(null);
        SalesFinishedNotifier.getInstance().disable();
        cardPlugin.unregisterTouchScreenSalesOrderFormStuff();

        closeSession();
    }

    /**
     * Adds one line for the chosen product. Its price comes from getOrAskUserForGrossUnitPrice,
     * and a cancelled price dialog returns null and adds nothing. After adding, the comment form
     * opens when the product has comments, and the add-on selector opens when the product allows
     * add-ons.
     */
    protected void handleProductSelected(CatalogProduct catalogProduct, TaxType manuallySelectedTaxType, BigDecimal amount) {
        // Picking any product ends the display of the last issued document and goes back to the
        // current order.
        clearLastIssuedDocument();
        MoneyAndTax grossUnitPrice = getOrAskUserForGrossUnitPrice(catalogProduct, manuallySelectedTaxType);
        if (grossUnitPrice == null) {
            return;
        } else {
              // The selected product is loaded into this form's session before the current table
              // adds it, so the line refers to an entity of the order's session.
              orderInfoAndLinesPanel.getCurrentTable().addProduct((CatalogProduct) HibernateUtils.loadInSession(session, catalogProduct),
                    grossUnitPrice.getMoney(), grossUnitPrice.getTaxType(), amount);
        }

        if (catalogProduct.hasComments()) {
            showEnterCommentForm();
        }
        // Both conditions must hold: a positive add-on limit and at least one add-on.
        if (catalogProduct.getMaxNumberOfAddOns() > 0 && catalogProduct.hasAddOns()) {
            showAddOnsForm(catalogProduct);
        }
    }

    /**
     * Pushes an add-on selector onto the stack. Each chosen add-on goes through
     * handleProductSelected with quantity one and no manual tax type, so it can open its own
     * comment or add-on form. The selector is loaded in the current session, and Close removes it
     * from the stack.
     */
    private void showAddOnsForm(final CatalogProduct catalogProduct) {
        final AddOnProductSelectorPanel addOnProductSelector = new AddOnProductSelectorPanel(catalogProduct);
        addOnProductSelector.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("CatalogEntrySelected".equals(e.getActionCommand())) {
                    handleProductSelected((CatalogProduct) addOnProductSelector.getSelectedCatalogEntry(getSession()), null, BigDecimal.ONE);
                } else if ("Close".equals(e.getActionCommand())) {
                    TouchScreenSalesOrderForm.this.stackPanel.remove(addOnProductSelector);
                }
            }
        });
        stackPanel.add(addOnProductSelector);
    }

    /**
     * Resolves the unit gross price and tax type. A product not visible on the receipt gets zero
     * in the order currency with its own tax type. An active price not flagged set-at-sale is used
     * as is. Otherwise, when there is no active price or it is set-at-sale, the user is asked,
     * with the active price filled in if there is one. Returns null when the dialog is cancelled.
     * Example: an active price of 2.50 with set-at-sale off returns 2.50 and its tax type without
     * any dialog.
     */
    public MoneyAndTax getOrAskUserForGrossUnitPrice(CatalogProduct catalogProduct, TaxType manuallySelectedTaxType) {
        if (!catalogProduct.isVisibleOnReceipt()) {
            return new MoneyAndTax(new Money(BigDecimal.ZERO, order.getCurrency()), catalogProduct.getTaxType());
        }
        CatalogProductPrice activePrice = getPrice(catalogProduct);
        // A manually chosen tax type wins over the one derived from the product and its active
        // price.
        TaxType taxType = manuallySelectedTaxType == null
            ? CatalogProductPrice.getActualTaxType(catalogProduct, activePrice)
            : manuallySelectedTaxType;

        if (activePrice != null && !activePrice.isSetPriceAtSale()) {
            return new MoneyAndTax(activePrice.getGrossPrice(), taxType);
        }
        Money grossPrice = activePrice == null ? null : activePrice.getGrossPrice();
        BigDecimal answer = showEnterPriceDialog(catalogProduct.getProductType(), grossPrice, null, taxType);
        if (answer == null) {
            return null;
        }
        // The entered amount is wrapped without passing the order currency, unlike the zero-price
        // case above.
        return new MoneyAndTax(new Money(answer), taxType);
    }

    /**
     * Delegates to WeightScaleUtils, passing this form and the warnIfScaleNotActive flag
     * unchanged.
     */
    protected BigDecimal getNetWeight(CatalogProduct catalogProduct, Money grossUnitPrice, boolean warnIfScaleNotActive) {
        return WeightScaleUtils.getNetWeight(catalogProduct, grossUnitPrice, warnIfScaleNotActive, this);
    }

    public Money getGrossPrice(CatalogProduct catalogProduct) {
        CatalogProductPrice price = getPrice(catalogProduct);
        return price == null ? null : price.getGrossPrice();
    }

    /**
     * The active price depends on the rule context of the lines table, so the same product can
     * resolve to a different price after the purchaser or service points change.
     */
    public CatalogProductPrice getPrice(CatalogProduct catalogProduct) {
        return catalogProduct.getActivePrice(getRuleContext());
    }

    @Override
    public RuleContext getRuleContext() {
        return getOrderLinesTable().getRuleContext();
    }

    /**
     * Creates a new payment form on every call, so the plugins always hold the current instance.
     * The form is filled from the order, its payments, the table total, the purchaser, the
     * delivery receiver and the table lines, and is then shown in a dialog.
     */
    public void showPaymentMethodSelectionForm(boolean finalActionIsIssueReceipt, boolean originalInvoice) {
        createPaymentMethodSelectionForm(); 
        LOG.info("Payment method selection form created.");

        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("TouchScreenSalesOrderForm.PaymentMethodSelectionForm.Title", "Select payment method"),
                paymentMethodForm);
        paymentMethodForm.updateForm(order, order.getPayments(), getOrderLinesTable().getTotal(), getPurchaser(), getDeliveryReceiver(), true, null, getOrderLinesTable().getOrderLines());
        addActionListenerToPaymentSelectionForm(dialog);

        // Ticking the original-receipt checkbox is queued with EventQueue.invokeLater rather than
        // done directly on this call.
        if (originalInvoice) {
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
     * The anonymous listener reads the selected payments, the plugin amount and the plugin from
     * the paymentMethodForm field when its callbacks run, not when it is created.
     */
    public void addActionListenerToPaymentSelectionForm(final MgDialog dialog) {
        LOG.info("Adding action listener to payment selection form ...");
        paymentMethodForm.addActionListener(
                new PaymentMethodFormActionListener(this, dialog) {
                    @Override
                    protected List<PaymentMethodSelectionForm.MethodAndAmount> getSelectedPayments() {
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
     * Replaces the stored payment form and hands the new one to the plugins; setPurchaser and
     * setDeliveryReceiver keep updating it afterwards.
     */
    public PaymentMethodSelectionForm createPaymentMethodSelectionForm() {
        paymentMethodForm = new PaymentMethodSelectionForm(plugins);
        setPosPaymentFormToPlugins(paymentMethodForm);
        return paymentMethodForm;
    }

    /**
     * Only plugins that implement PaymentMethodSelectionPlugin receive the form; a null argument
     * is passed on as it is.
     */
    protected void setPosPaymentFormToPlugins(@Nullable PaymentMethodSelectionForm paymentMethodForm) {
        if (cardPlugin instanceof PaymentMethodSelectionPlugin) {
            ((PaymentMethodSelectionPlugin) cardPlugin).setPosPaymentForm(paymentMethodForm);
        }
        if (externalInvoicingPlugin instanceof PaymentMethodSelectionPlugin) {
            ((PaymentMethodSelectionPlugin) externalInvoicingPlugin).setPosPaymentForm(paymentMethodForm);
        }
    }

    /**
     * First runs the sale-interval check through SalesIntervalGuiUtils, then the lines table's
     * validation for the given document type.
     */
    public void checkIfCanIssueDocument(DocumentType documentType) {
        SalesIntervalGuiUtils.checkIfSaleInProgress(this);
        validateOrderBeforeIssuingDocument(documentType);
    }

    public void validateOrderBeforeIssuingDocument(DocumentType documentType) {
        getOrderLinesTable().validateOrderBeforeIssuingDocument(documentType);
    }

    /**
     * Copies the table into the order and persists it in one transaction. orderAlreadySaved is set
     * first, so canClose will not save again even if this throws. With openAndPrepareOrder, an
     * initializing order is opened and prepared before saving. modifiedByNonOwner becomes true
     * when the current user's party differs from the sales agent's party. A linked reservation is
     * marked HONORED in the same transaction.
     */
    protected void saveOrder(String reason, boolean openAndPrepareOrder) {
        orderAlreadySaved = true;
        order.setAmendReason(reason);
        orderInfoAndLinesPanel.updateData(order);

        // If anything throws before commit, including StaleObjectStateException, the finally block
        // rolls back the still active transaction and the exception propagates, so none of the
        // printing below runs.
        Transaction tx = session.beginTransaction();
        try {
            // Inventory triggers are disabled inside this transaction, before the order is
            // prepared and saved.
            InventoryUtils.disableInventoryTriggers(session);
            if (openAndPrepareOrder) {
                order.openIfInitializing();
                order.prepare(session);
            }
            order.setModifiedByNonOwner(!User.currentUser().getParty().equals(order.getSalesAgent().getParty()));
            order.save(session);

            if (reservation != null) {
                reservation.updateReservationsStatus(session, ReservationStatus.HONORED);
            }
            tx.commit();
        } finally {
            if (tx.isActive()) {
                tx.rollback();
            }
        }

        // Points printing comes after the commit, so a failed printout cannot undo the saved
        // order.
        printPointsIfNecessary();

        // Preparation events and partial dispatch are printed only for orders that were opened and
        // prepared; a PrintingException is shown to the user instead of being thrown.
        if (openAndPrepareOrder) {
            try {
                OrderPreparationPrintUtils.printPreparationEvents(order);
                new PartialDispatchPrinter(order).doPrint();
            } catch (PrintingException e) {
                UserExceptionDialog.showError(e);
            }
        }
        // The pool-product handling runs at the end of every save, whether or not the order was
        // opened.
        FaveroHandler.handlePoolProductsInSaveOrder(order);
    }

    /**
     * Prints only when the points module is enabled and points are not limited to issued invoices;
     * the points are calculated from the whole current order.
     */
    public void printPointsIfNecessary() {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN) && (!GlobalSettings.getInstance().isPrintPointsOnlyWhenIssuedInvoice())) {
            int points = StaticPointsManager.getInstance().calculatePoints(order);
            new PointsPrinter().printPoints(points);
        }
    }

    /**
     * The field is cleared before cancelling, so the form no longer holds the order even when the
     * cancel fails. The order is cancelled with the reason "Logout", and on a RuntimeException the
     * transaction is rolled back and the exception rethrown.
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
            throw (ex);
        }
    }

    /**
     * Starts editing an order; a null order means a new one. A reservation is accepted only
     * together with a null order. A fresh session is opened, and if building the order fails the
     * session is closed again before the exception propagates. Then the table edit rights, the
     * displayed order or last document, and the first selector are set up, and the card plugin is
     * told editing started.
     */
    public void setData(SalesOrder order, SalesOrder orderToVoid, Reservation reservation, ServicePoint servicePoint, boolean allowModificationOfOldLinesRegardlessOfPrivilege) {
        orderAlreadySaved = false;
        if (reservation != null && order != null) {
            throw new IllegalArgumentException("reservation can only be set when a new order is not set here yet (when the order parameter is not null)!");
        }
        // isNewOrder depends only on the order argument, so orders built from a reservation, a
        // service point or an order to void all count as new.
        boolean isNewOrder = order == null;

        openNewSession();

        try {
            initReservationAndOrder(order, orderToVoid, reservation, servicePoint);
        } catch (RuntimeException e) {
            closeSession();
            throw e;
        }
        enableOrDisableOrderLinesTable(allowModificationOfOldLinesRegardlessOfPrivilege, isNewOrder);
        updateOrderLinesTable(isNewOrder);
        showInitialSelector();
        cardPlugin.orderEditingStarted();
        // The initial gross total for points is stored under the same settings that allow points
        // printing in saveOrder.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN) && (!GlobalSettings.getInstance().isPrintPointsOnlyWhenIssuedInvoice())) {
                StaticPointsManager.getInstance().setInitialGrossTotal(this.order);
         }
    }

    /**
     * Precedence is reservation, then service point, then order to void, then existing order, then
     * a blank order. Example: with both a service point and an order passed, a new order for that
     * service point is created and the passed order is ignored. An existing order is loaded into
     * the session and checked with checkIfAlreadyProcessed.
     */
    private void initReservationAndOrder(SalesOrder order, SalesOrder orderToVoid, Reservation reservation, ServicePoint servicePoint) {
        // The reservation is loaded into the new session before it is stored, so the later HONORED
        // update runs on that session's instance.
        reservation = (Reservation) HibernateUtils.loadInSession(session, reservation);
        this.reservation = reservation;
    	if (reservation != null) {
            this.order = SalesOrder.createNewOrder(reservation);
    	} else if (servicePoint != null) {
            this.order = SalesOrder.createNewOrder(servicePoint);
    	} else if (orderToVoid != null) {
            this.order = createNewOrderFromOrderToVoid(session, orderToVoid);
    	} else if (order != null) {
            this.order = (SalesOrder) HibernateUtils.loadInSession(session, order);
            this.order.checkIfAlreadyProcessed();
    	} else {
            this.order = SalesOrder.createNewOrder();
    	}
    }

    /**
     * Builds a SALE order that repeats the order being voided: its variant, service points,
     * parties, card, customer reference and lines, with entity references loaded into the given
     * session. The pre-save hook clears amend line events, and the on-save hook voids the original
     * order inside the saving session, using voidReason and printVoidedDocument as they are when
     * the save runs.
     */
    private SalesOrder createNewOrderFromOrderToVoid(final Session session, final SalesOrder orderToVoid) {
        final SalesOrder newOrder = new SalesOrder(SalesOrderType.SALE);
        newOrder.setVariant(orderToVoid.getVariant());
        newOrder.changeServicePoints(HibernateUtils.loadInSession(session, orderToVoid.getServicePoints()));
        newOrder.setPurchaser((PartySummary) HibernateUtils.loadInSession(session, orderToVoid.getPurchaser()));
        newOrder.setVendor((PartySummary) HibernateUtils.loadInSession(session, orderToVoid.getVendor()));
        newOrder.setSalesAgent((PartySummary) HibernateUtils.loadInSession(session, orderToVoid.getSalesAgent()));
        newOrder.setDeliveryReceiver((PartySummary) HibernateUtils.loadInSession(session, orderToVoid.getDeliveryReceiver()));
        newOrder.setCard((Card) HibernateUtils.loadInSession(session, orderToVoid.getCard()));
        newOrder.setCustomerPurchaseOrderReference(orderToVoid.getCustomerPurchaseOrderReference());
        // The member code is copied only when the original order has it set.
        if (orderToVoid.isVecerMemberSet()) {
            newOrder.setVecerMemberCode(orderToVoid.getVecerMemberCode());
        }
        for (OrderLine orderLine : orderToVoid.getOrderLines()) {
            // Each line is copied with createFrom; its user, product type and catalog product are
            // then replaced by instances loaded in this session.
            final OrderLine copy = OrderLine.createFrom(orderLine);
            copy.setUser((User) HibernateUtils.loadInSession(session, orderLine.getUser()));
            copy.setProductType((ProductType) HibernateUtils.loadInSession(session, orderLine.getProductType()));
            copy.setCatalogProduct((CatalogProduct) HibernateUtils.loadInSession(session, orderLine.getCatalogProduct()));
            newOrder.getOrderLines().add(copy);
        }
        newOrder.open();
        newOrder.clearPendingLines();
        newOrder.setPreSaveHook(new PreSaveHook() {

            @Override
            public void preSave(Session session, SalesOrder order) {
                order.clearAmendOrderLineEvents();
            }
        });
        newOrder.setOnSaveHook(new OnSaveHook() {

            @Override
            public void onSave(Session session, SalesOrder order) {
                // The original order is loaded into the session the hook receives before the void
                // process is created with it.
                final VoidOrderProcess process = VoidOrderProcessFactory.createVoidOrderProcess((Order) HibernateUtils.loadInSession(session, orderToVoid), order, TouchScreenSalesOrderForm.this);
                process.voidOrder(voidReason, session, printVoidedDocument, false);
            }
        });
        return newOrder;
    }

    private void openNewSession() {
        // Any previous session is closed first, so at most one session per form is registered with
        // HibernateUtils.
        closeSession();
        session = HibernateUtils.createSession();
        HibernateUtils.registerSession(this, session);
    }

    /**
     * Old lines may be changed for a new order, when the caller allows it, or when the user holds
     * CHANGE_LINES_OF_OPEN_ORDER; recurring charge lines are always editable.
     */
    private void enableOrDisableOrderLinesTable(boolean allowModificationOfOldLinesRegardlessOfPrivilege, boolean newOrder) {
        getOrderLinesTable().setModificationOfOldLinesEnabled(newOrder || allowModificationOfOldLinesRegardlessOfPrivilege || User.currentUser().hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER));
        orderInfoAndLinesPanel.getRecurringChargeLinesTable().setModificationOfOldLinesEnabled(true);
    }

    /**
     * For a new order with a stored last document, that document is loaded into the new session
     * and shown, and the order buttons are disabled; otherwise the order is shown and the buttons
     * are enabled.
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
     * Clears the stack down to the product selector, then opens the service point selector when
     * one is required and the product selector otherwise.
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
        // Keeps the product selector from being pushed a second time when it is already on top.
        if (stackPanel.peek() != productSelector) {
            stackPanel.add(productSelector);
        }
    }

    /**
     * A service point is required only when the order has none and either the organization unit
     * makes selection MANDATORY or the workstation's order variant marks service points as
     * mandatory. Example: an order with no service points on a workstation without an order
     * variant, under an optional setting, goes straight to the product selector.
     */
    private boolean shouldShowServicePointSelector() {
        return order.getServicePoints().isEmpty() && 
                (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() == ServicePointSelectionOption.MANDATORY
                    || (Workstation.currentWorkstation().getOrderVariant() != null && Workstation.currentWorkstation().getOrderVariant().isServicePointMandatory()));
    }

    /**
     * When the product selector is in the stack, everything above it is popped and it stays;
     * otherwise the whole stack is emptied.
     */
    private void removeAllFormsAboveProductSelector() {
        if (stackPanel.contains(productSelector)) {
            stackPanel.popAllAbove(productSelector);
        } else {
            stackPanel.popAll();
        }
    }

    private void setShowingLastIssuedDocument(boolean showingLastIssuedDocument) {
        orderInfoAndLinesPanel.setShowingLastIssuedDocument(showingLastIssuedDocument);
        // The order buttons are enabled exactly when no previous document is being shown.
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
     * The event source is this form; listeners are called in the order getListeners returns them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * The session is closed before the order is returned, so the returned order is no longer
     * attached to an open session of this form.
     */
    public SalesOrder getData() {
        closeSession();
        return order;
    }

    public void closeSession() {
        // The field is set to null and unregistered, so a second call does nothing.
        if (session != null) {
            session.close();
            session = null;
            HibernateUtils.registerSession(this, null);
        }
    }

    public void close() {
        closeSession();
        // Besides the session, the product selector is closed too.
        if (productSelector != null) {
            productSelector.close();
        }
    }

    /**
     * Copies the table into the order without persisting it, after validating for the document
     * type. An open order gets an empty amend reason. For a representation with purchase prices
     * enabled in the global settings, lines are converted to purchase prices before the copy.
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

    @Override
    public boolean canClose() {
        // A non-empty table is saved on close only when the workstation allows saving orders, no
        // stale-order message is showing and the order has not been saved yet.
        if (!getOrderLinesTable().isEmpty() && Workstation.currentWorkstation().isSavingOrdersEnabled()) {
            if (!showingStaleObjectMessage && !orderAlreadySaved) {
                saveOrder();
            }
            return true;
        }
        return true;
    }

    /**
     * An initializing order is first marked as saved temporarily. The status is read again
     * afterwards, so the open-and-prepare flag reflects whatever status that call leaves. A
     * StaleObjectStateException is only logged, so closing goes on and the changes are lost.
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

    public Session getSession() {
        return session;
    }

    public Money getTotal() {
        return getOrderLinesTable().getTotal();
    }

    /**
     * Besides the table, any payment form created earlier is updated, even after its dialog has
     * closed.
     */
    public void setPurchaser(PartySummary partySummary, boolean fireEvent) {
        getOrderLinesTable().setPurchaser(partySummary, fireEvent);
        if (paymentMethodForm != null) {
            paymentMethodForm.setPurchaser(partySummary);
        }
    }

    public void setDeliveryReceiver(PartySummary partySummary, boolean fireEvent) {
        getOrderLinesTable().setDeliveryReceiver(partySummary, fireEvent);
        if (paymentMethodForm != null) {
            paymentMethodForm.setDeliveryReceiver(partySummary);
        }
    }

    /**
     * The purchaser and delivery receiver are read from the table, which holds the edited values
     * until updateData copies them into the order.
     */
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

    /**
     * Totals, discounts and parties use this main lines table, while product adds and the selected
     * line use getCurrentOrderLinesTable.
     */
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
     * The flag is true only for the duration of the message dialog call, which is what canClose
     * checks before saving.
     */
    void showStaleObjectMessage() {
        showingStaleObjectMessage = true;
        MgOptionPane.showMessageDialog(this,
                I18n.i18n("TouchScreenSalesOrderForm.ConcurrentOrderModification.Text", "While you were editing the current order, the order was changed by another user.\nYour changes will not be saved and you will need to enter them again."),
                I18n.i18n("TouchScreenSalesOrderForm.ConcurrentOrderModification.Title", "Cannot perform action"),
                MgOptionPane.MessageType.ERROR_MESSAGE);
        showingStaleObjectMessage = false;
    }

    public ExternalInvoicingPlugin getExternalInvoicingPlugin() {
        return externalInvoicingPlugin;
    }

    public TouchScreenProductSelector getProductSelector() {
        return productSelector;
    }
    
    /**
     * Uses a weight dialog when the product type has a packaging weight, passing that amount and
     * the product's metric, and a plain decimal dialog otherwise. Both use the same validator. A
     * cancelled dialog returns null.
     */
    protected BigDecimal showEnterQuantityDialog(ProductType productType, BigDecimal oldQuantity, BigDecimal initialQuantity) {
        Validator<BigDecimal> validator = new TSQuantityValidator(productType, oldQuantity);
        final Quantity packagingWeight = ProductUtils.getPackagingWeight(productType);
        InputDialogAnswer<BigDecimal> answer;
        if (packagingWeight == null) {
            answer = NumberInputDialog.showDecimalInputDialog(
                    this,
                    I18n.i18n("TouchScreenSalesOrderForm.EnterQuantityDialog.Title", "Enter quantity"),
                    initialQuantity, 5,
                    validator);
        } else {
            answer = NumberInputDialog.showWeightInputDialog(
                    this,
                    I18n.i18n("TouchScreenSalesOrderForm.EnterWeightDialog.Title", "Enter weight ({0})",
                        productType.getMetric().getCode()),
                    initialQuantity, productType.getMetric(),
                    packagingWeight.getAmount(),
                    validator);
        }
        return answer == null ? null : answer.getValue();
    }

    /**
     * Runs the standard quantity checks, then asks the lines table whether the product type is
     * available when going from the old to the new quantity.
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
            super.validate(newQuantity);
            getOrderLinesTable().checkProductTypeAvailability(productType, oldQuantity, newQuantity);
        }
    }

    /**
     * Shows a modal price dialog for one order line, with the product type's inventory unit value
     * on the order's received date and the current order discount. Only OK stores a price; any
     * other command closes the dialog with null. Only the amount is returned, not the currency.
     */
    protected BigDecimal showEnterPriceDialog(ProductType productType, Money price, Discount lineDiscount, TaxType taxType) {
        final Money inventoryUnitPrice = productType.getUnitValue(order.getDateReceived());
        final PriceAndDiscountInputForm priceAndDiscountInputForm = new PriceAndDiscountInputForm(PriceAndDiscountInputForm.Mode.ORDERLINE, true, false, price, inventoryUnitPrice, lineDiscount, getOrderLinesTable().getOrderDiscount(), taxType);
        final MgDialog dialog = new MgDialog(this, I18n.i18n("TouchScreenSalesOrderForm.EnterPriceTitle", "Price"), true, priceAndDiscountInputForm);
        // A one-element array lets the anonymous listener pass the price back to this method.
        final Money[] newPrice = new Money[]{null};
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
     * The inactive-products form is added to this form itself, not to the stack panel, and any
     * action it fires removes it.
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
     * Checks that a dispatch document may be issued, then takes the customer as set by the
     * organization unit settings. Without a customer, the purchaser dialog is shown with a
     * dispatch-recipient validator; if no purchaser results, nothing happens. Otherwise a
     * confirmation is asked: cancelling clears the purchaser again with an event, and confirming
     * runs the dispatch process. With a customer, the party check runs and the process starts
     * directly.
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
                    TouchScreenSalesOrderForm.this.getOrderLinesTable().setPurchaser(null, true);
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
     * The delivery receiver is the customer when the setting is DELIVERY_RECEIVER; any other
     * setting uses the purchaser.
     */
    private PartySummary getCustomer() {
        return OrganizationUnitSettings.getInstance().getCustomerEntryInPosOption() == CustomerEntryInPosOption.DELIVERY_RECEIVER 
                ? getDeliveryReceiver()
                : getPurchaser();
    }

    public void issueInternalDocument(SalesOrderType type) {
        new TSSOFIssueInternalDocumentProcess(this, type).execute();
    }

    /**
     * Limits the dialog to representation recipients; the validator rejects a null party, a party
     * without a customer record and a customer not allowed representation. The returned value is
     * whatever purchaser the table holds after the dialog, which can be null.
     */
    protected PartySummary showRepresentationPurchaserDialog() {
        showPurchaserDialog(PartyFilter.REPRESENTATION_RECIPIENTS_ONLY, new NotNullValidator<Party>() {

            @Override
            public void validate(Party party) throws ValidationException {
                super.validate(party);
                if (party.getCustomer() == null || !party.getCustomer().isCanBeIssuedRepresentation()) {
                    throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Message",
                        "{0} is not allowed to receive representation!",
                        party.getName()));
                }
            }
        });
        return getPurchaser();
    }

    protected void closeForm(String actionCommand) {
        // The session is closed before listeners are notified, so they never see an open session
        // of this form.
        closeSession();
        fireActionPerformed(actionCommand);
    }

    protected void showDiscountDialog(final PriceAndDiscountInputForm.Mode mode) {
        showDiscountDialog(null, mode);
    }

    protected void showDiscountDialog(OrderLine orderLine) {
        showDiscountDialog(orderLine, PriceAndDiscountInputForm.Mode.ORDERLINE);
    }

    protected void showDiscountDialog(OrderLine orderLine, final PriceAndDiscountInputForm.Mode mode) {
        // ORDERLINE mode needs a line; the other modes may be called without one.
        assert orderLine != null || mode != PriceAndDiscountInputForm.Mode.ORDERLINE;
        // Without a line, the dialog starts from the table total without discount and has no line
        // discount, unit value or tax type. With a line, it uses the line's gross unit price,
        // discount and tax type, and the product type's unit value on the order's received date.
        if (orderLine == null) {
            Money price = getOrderLinesTable().getTotalWithoutDiscount();
            String title = I18n.i18n("TouchScreenSalesOrderForm.OrderDiscountTitle", "Order discount");
            showDiscountDialog(mode, title, price, null, null, null, null);
        } else {
            Money inventoryUnitPrice = orderLine.getProductType().getUnitValue(order.getDateReceived());
            Money price = orderLine.getGrossUnitPrice();
            Discount orderLineDiscount = orderLine.getDiscount();
            TaxType taxType = orderLine.getTaxOnLine() == null ? null : orderLine.getTaxOnLine().getTaxType();
            String title = I18n.i18n("TouchScreenSalesOrderForm.OrderLineDiscountTitle", "Order line discount");
            showDiscountDialog(mode, title, price, orderLine, inventoryUnitPrice, orderLineDiscount, taxType);
        }
    }

    /**
     * On OK, applies the entered discount by mode: ALL_ORDER_LINES to each line that passes the
     * age check, ORDERLINE to the given line, and ORDER through setOrderDiscount. When
     * setOrderDiscount returns false the dialog stays open. A UserException is rethrown as
     * ValidationException before dispose is reached.
     */
    private void showDiscountDialog(final PriceAndDiscountInputForm.Mode mode, 
            String title, Money price, final OrderLine orderLine, 
            Money inventoryUnitPrice, Discount orderLineDiscount, TaxType taxType) {
        
        final PriceAndDiscountInputForm priceAndDiscountInputForm = new PriceAndDiscountInputForm(mode, false, true, price, inventoryUnitPrice, orderLineDiscount, getOrderLinesTable().getOrderDiscount(), taxType);
        final MgDialog dialog = new MgDialog(TouchScreenSalesOrderForm.this, title, true, priceAndDiscountInputForm);
        priceAndDiscountInputForm.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    Discount discount = priceAndDiscountInputForm.getDiscount();
                    // A zero percentage is treated as no discount; for example, entering 0 removes
                    // the existing discount instead of storing a 0% one.
                    if (discount != null && discount.getPercentage().compareTo(BigDecimal.ZERO) == 0) {
                        discount = null;
                    }
                    try {
                        if (mode != PriceAndDiscountInputForm.Mode.ORDER) {
                            if (mode == PriceAndDiscountInputForm.Mode.ALL_ORDER_LINES) {
                                for (OrderLine line : getOrderLinesTable().getOrderLines()) {
                                    if (OrderLineAgeCheck.getInstance().canBeAltered(line)) {
                                        setOrderLineDiscount(discount, line);
                                    } 
                                }
                            } else {
                                setOrderLineDiscount(discount, orderLine);
                            }
                        } else if (!setOrderDiscount(discount, true, true)) {
                            return;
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
     * The user's right to give this discount is checked, also against the current order discount,
     * before the line changes; the table is then told about the line.
     */
    private void setOrderLineDiscount(Discount discount, OrderLine orderLine) {
        User.currentUser().checkIfCanGiveDiscount(orderLine, discount,
                getOrderLinesTable().getOrderDiscount(), true);
        orderLine.setDiscount(discount);
        getOrderLinesTable().orderLineChanged(orderLine);
    }

    protected boolean setOrderDiscount(Discount discount, boolean checkMaxUserDiscount, boolean showCancelButton) {
        try {
            User.currentUser().checkIfCanGiveDiscount(
                    getOrderLinesTable().getOrderLines(), discount, checkMaxUserDiscount);
            getOrderLinesTable().setOrderDiscount(discount);
        } catch (ProductDiscountExceededException ex) {
            List<OrderLine> discountableLines =
                    OrderLine.findDiscountableLines(discount, getOrderLinesTable().getOrderLines());
            if (discountableLines.isEmpty()) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.NoOrderLineIsDiscountable",
                        "None of the orderlines can have selected discount!"));
            }
            // CANCEL is offered only when showCancelButton is true.
            MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(
                    this, I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesMessage",
                    "Entered discount exceeds maximum discount allowed for some of the order lines!\n Should it be applied to other lines?"),
                    I18n.i18n("TouchScreenSalesOrderForm.ConfirmApplyDiscountToLinesTitle", "Apply to lines"),
                    showCancelButton ? MgOptionPane.OptionType.YES_NO_CANCEL_OPTION : MgOptionPane.OptionType.YES_NO_OPTION);
            // NO has no case of its own and falls through to return true.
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
            }
        }
        return true;
    }

    /**
     * Storing the document does not show it; the buttons are enabled, and it is displayed only
     * when the next setData starts a new order.
     */
    public void setLastIssuedDocument(SalesDocument lastIssuedDocument) {
        this.lastIssuedDocument = lastIssuedDocument;
        setShowingLastIssuedDocument(false);
    }

    public void addOrderLines(Collection<OrderLine> orderLines) {
        for (OrderLine orderLine : orderLines) {
            addOrderLine(orderLine);
        }
    }

    /**
     * The product type, catalog product and tax type of the line are loaded into this form's
     * session before the table adds it; absent references are skipped.
     */
    public void addOrderLine(OrderLine orderLine) {
        ProductType productType = orderLine.getProductType();
        if (productType != null) {
            orderLine.setProductType((ProductType) HibernateUtils.loadInSession(session, productType));
        }
        CatalogProduct catalogProduct = orderLine.getCatalogProduct();
        if (catalogProduct != null) {
            orderLine.setCatalogProduct((CatalogProduct) HibernateUtils.loadInSession(session, catalogProduct));
        }
        TaxOnLine taxOnLine = orderLine.getTaxOnLine();
        if (taxOnLine != null) {
            taxOnLine.setTaxType((TaxType) HibernateUtils.loadInSession(session, taxOnLine.getTaxType()));
        }

        getOrderLinesTable().addOrderLine(orderLine);
    }

    public void refreshInvoiceButtons() {
        salesOrderButtonsPanel.refreshInvoiceButtons();
    }

    public void setVoidReason(String voidReason) {
        this.voidReason = voidReason;
    }

    public void setPrintVoidedDocument(boolean printVoidedDocument) {
        this.printVoidedDocument = printVoidedDocument;
    }

    /**
     * Opens the predefined comments form when predefined comments exist, otherwise a free-text
     * dialog; both depend on the current table's selected line.
     */
    public void showEnterCommentForm() {
        if (predefinedCommentsExist()) {
            showPredefinedCommentsForm();
        } else {
            showEnterCommentDialog();
        }
    }

    /**
     * Predefined comments exist when the selected line's catalog product has comments or the
     * organization unit has order line comments.
     */
    private boolean predefinedCommentsExist() {
        CatalogProduct catalogProduct = getSelectedOrderLine().getCatalogProduct();
        if (catalogProduct != null && catalogProduct.hasComments()) {
            return true;
        }
        List<Comment> predefinedComments = CommentDAO.getInstance(getSession()).find(CommentType.ORDERLINE_COMMENT, false, Party.currentOrganizationUnit());
        return !predefinedComments.isEmpty();
    }

    private void showPredefinedCommentsForm() {
        // When the comment form is already in the stack, only the forms above it are popped.
        if (stackPanel.contains(enterOrderLineCommentForm)) {
            stackPanel.popAllAbove(enterOrderLineCommentForm);
        } else {
            if (enterOrderLineCommentForm == null) {
                enterOrderLineCommentForm = new EnterOrderLineCommentForm(getOrderInfoAndLinesPanel());
                enterOrderLineCommentForm.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Close removes the form and stops its listening, so it follows order line
                        // selection only while it is in the stack.
                        if ("Close".equals(e.getActionCommand())) {
                            stackPanel.remove(enterOrderLineCommentForm);
                            enterOrderLineCommentForm.stopListeningForOrderLineSelectionEvents();
                        }
                    }
                });
            }
            // Buttons are rebuilt and selection listening restarts each time the form is pushed.
            enterOrderLineCommentForm.recreateButtons();
            enterOrderLineCommentForm.listenForOrderLineSelectionEvents();
            stackPanel.add(enterOrderLineCommentForm);
        }
    }

    /**
     * Fills the dialog with the selected line's comment and description; the line is captured when
     * the dialog opens. On OK, a null comment or description leaves that field unchanged.
     */
    private void showEnterCommentDialog() {
        final PosOrderLineCommentAndDescriptionPanel form = new PosOrderLineCommentAndDescriptionPanel();
        final OrderLine orderLine = getSelectedOrderLine();
        form.updateForm(orderLine.getComment(), orderLine.getDescription());
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("TouchScreenSalesOrderForm.EnterCommentDialogTitle", "Order line description and comment"),
                true,
                form);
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

    /**
     * The product selector is pushed only onto an empty stack; focus then moves to its focusable
     * component if it has one, and the table updates its no-data text.
     */
    void showProductSelectorIfNeeded() {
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
     * The tagged party is taken as the delivery receiver, its purchaser is derived from it, and
     * any open purchaser dialog is closed.
     */
    public void customerSelectedWithTag(PartySummary partySummary) {
        setPurchaserAndDeliveryReceiver(partySummary, true); 
        closePurchaserDialogIfVisible();
    }

    /**
     * A new purchaser with a non-zero discount sets it as the order discount without the user
     * maximum check and without a cancel option. A removed purchaser clears all discounts, and a
     * purchaser with zero discount leaves discounts alone. Prices are then refreshed with the
     * current service points passed as both old and new.
     */
    void handlePurchaserChanged(PartySummary oldPurchaser, PartySummary newPurchaser) {
        Discount discount = newPurchaser == null ? Discount.NO_DISCOUNT : newPurchaser.getDiscount();
        if (newPurchaser != null && discount.isNotZero()) {
            setOrderDiscount(discount, false, false);
        } else if (newPurchaser == null) {
            getOrderLinesTable().clearDiscounts();
        }
        refreshOrderLinePrices(oldPurchaser, newPurchaser, getOrderLinesTable().getHeaderPanel().getServicePoints(),
                getOrderLinesTable().getHeaderPanel().getServicePoints());
    }

    private void refreshOrderLinePrices(PartySummary oldPurchaser, PartySummary newPurchaser, Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        orderInfoAndLinesPanel.refreshOrderLinePrices(oldPurchaser, newPurchaser, oldServicePoints, newServicePoints);
    }

    void handleLanguageChanged() {
        // Only a language that differs from the order's language is passed on to the table.
        if (getOrder() != null && ObjectUtils.isDifferent(getOrder().getLanguage(), getLanguage())) {
            getOrderLinesTable().languageChanged(getLanguage());
        }
    }

    void handleServicePointSelectorClosed() {
        // Closing the service point selector ends the last-document display and brings back the
        // product selector if the stack is empty.
        clearLastIssuedDocument();
        showProductSelectorIfNeeded();
    }

    void handleServicePointsChanged(Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        refreshOrderLinePrices(getPurchaser(), getPurchaser(), oldServicePoints, newServicePoints);
    }

    public void setPurchaserAndDeliveryReceiver(PartySummary deliveryReceiver, boolean fireEvent) {
        // The purchaser is derived from the delivery receiver, and a null receiver clears both.
        PartySummary purchaser = deliveryReceiver == null ? null : deliveryReceiver.getPurchaser();
        setPurchaserAndDeliveryReceiver(purchaser, deliveryReceiver, fireEvent);
    }

    public void setPurchaserAndDeliveryReceiver(PartySummary purchaser, PartySummary deliveryReceiver, boolean fireEvent) {
        // The old purchaser is read before anything changes. The delivery receiver is set before
        // the purchaser, and handlePurchaserChanged is called directly whatever fireEvent is.
        PartySummary oldPurchaser = getPurchaser();
        setDeliveryReceiver(deliveryReceiver, fireEvent);
        setPurchaser(purchaser, fireEvent);
        handlePurchaserChanged(oldPurchaser, purchaser);
    }
    
    /**
     * Compares the order's stored lines with the table's lines through
     * SimplifiedOrderLinesMatcher; true when they do not match.
     */
    public boolean isModified() {
        List<OrderLine> orderLines = getOrder().getOrderLines().getSrcList();
        List<OrderLine> currentOrderLines = getOrderLinesTable().getOrderLines();
        return !SimplifiedOrderLinesMatcher.matches(orderLines, currentOrderLines);
    }
    
    /**
     * Reloads the order's card from the database through this form's session when it is open,
     * otherwise through the order's own session; nothing happens when there is no order, no card
     * or no open session.
     */
    public void reloadSelectedCard() {
        if (order != null && order.getCard() != null) {
            if (session != null && session.isOpen()) {
                session.refresh(order.getCard());
            } else if (order.getSession() != null && order.getSession().isOpen()) {
                order.getSession().refresh(order.getCard());
            }
        }
    }

    /**
     * Accepts a party only when its own dispatch-document check passes; that check decides the
     * outcome.
     */
    private static class DispatchDocumentRecipientPartyValidator implements Validator<Party> {

        @Override
        public void validate(Party party) throws ValidationException {
            party.checkIfPartyCanBeIssuedDispatchDocument();
        }
    }
}
