/*
 * Connects a points-based bonus card to the point-of-sale order and payment screens. At
 * construction it loads point-to-money conversion tiers. Card swipes or barcode scans on the sales
 * form or the payment form attach a card and its party to the order. Lines can be toggled to be
 * bought with points, and points spent that way are tracked per form as a "ReservedPoints" client
 * property. When the order finishes, all reserved points are charged to the card and points are
 * awarded for lines paid in money. Paying with the "pts" method picks a tier through getBoundary
 * and adds a payment of that tier's money value.
 */
package si.quasara.blagajna.card.plugin.bonuscard;

import static java.math.BigDecimal.ZERO;
import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.common.I18n.widgetI18n;
import static si.quasara.common.gui.mgwidget.MgOptionPane.showMessageDialog;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.CardBonusPeriodsForm;
import si.quasara.blagajna.card.CardPointToMoneyConversionsForm;
import si.quasara.blagajna.card.InsufficientCreditException;
import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.dao.CardPointToMoneyConversionDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardPointToMoneyConversion;
import si.quasara.blagajna.card.plugin.AbstractCardPlugin;
import si.quasara.blagajna.card.plugin.CardUtils;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.mainmenu.OpenInternalFrameMenuItem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.MoneyAndTax;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.UserException;
import si.quasara.common.collection.ReverseComparator;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgOptionPane.MessageType;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class BonusCardPlugin extends AbstractCardPlugin implements PaymentMethodSelectionPlugin {
    /**
     * Code of the payment method this plugin creates and recognises; addCardPayment looks the
     * method up by this code and isMyPointsPaymentMethod compares against it.
     */
    private static final String POINTS_PAYMENT_METHOD_CODE = "pts";

    protected final Color AVAILABLE_FOR_POINTS_BACKGROUND_COLOR = AdvantikConstants.YELLOW;
    /**
     * Tiers are kept in the reverse of the comparator's natural order, so getBoundary walks them
     * in that order and its choice depends on it.
     */
    private SortedSet<CardPointToMoneyConversion> pointToMoneyConversions = new TreeSet<>(new ReverseComparator());
    /**
     * Static, so the payment method check in initializeDatabase runs once per JVM no matter how
     * many plugin instances exist.
     */
    private static boolean initializeDatabaseCalled = false;
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private PaymentMethodSelectionForm posPaymentForm;
    private BonusCardOrderLineTableFooterPanel tableFooterPanel;
    private SwipeCardDialog swipeCardDialog;
    private TouchScreenSalesOrderFormCardListener touchScreenSalesOrderFormCardListener;
    private PaymentMethodSelectionFormCardListener paymentMethodSelectionFormCardListener;

    public BonusCardPlugin() {
        // A short-lived session is used only to read the tiers, and the finally block closes it
        // even if the query fails.
        Session session = HibernateUtils.createSession();
        try {
            pointToMoneyConversions
                    .addAll(CardPointToMoneyConversionDAO.getInstance(session).findAll());
            // Adds a zero-points, zero-money tier, so getBoundary still finds a match when the
            // balance is below every stored tier. addCardPayment treats that match as insufficient
            // credit. If an element the comparator deems equal is already present, TreeSet keeps
            // the existing one.
            pointToMoneyConversions
                    .add(new CardPointToMoneyConversion(ZERO, new Money(ZERO)));
        } finally {
            session.close();
        }
    }

    @Override
    public void initializeDatabase() {
        // Locks on the class object because the flag is static and shared by all instances, which
        // makes the check-then-set atomic.
        synchronized (BonusCardPlugin.class) {
            if (!initializeDatabaseCalled) {
                createPaymentMethodIfNeeded();
                initializeDatabaseCalled = true;
            }
        }
    }

    @Override
    protected PaymentMethod createPaymentMethod() {
        // Builds the points payment method with fixed English labels. The localized name map below
        // only has an entry for the default language.
        PaymentMethod paymentMethod = new PaymentMethod(getPaymentMethodCode(),
                "Redeem card points", "Redeem card points", true, null, true, false);
        HashMap<Language, String> map = new HashMap<>();
        Language defaultLanguage = OrganizationUnitSettings.getInstance().getDefaultLanguage();
        // A Slovenian default language gets a Slovenian label, and any other default language gets
        // the English one.
        map.put(defaultLanguage, defaultLanguage.equals(Language.SLOVENIAN) ? "Porabi točke"
                : "Redeem card points");
        paymentMethod.setNames(map);
        //zabranimo popravljanje
        paymentMethod.setEditable(false);
        return paymentMethod;
    }

    @Override
    public String getPaymentMethodCode() {
        return POINTS_PAYMENT_METHOD_CODE;
    }

    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        // Created lazily, and the same instance is returned by the barcode getter below, so card
        // swipes and barcode scans on the sales form share one listener.
        if (touchScreenSalesOrderFormCardListener == null) {
            touchScreenSalesOrderFormCardListener = new TouchScreenSalesOrderFormCardListener();
        }
        return touchScreenSalesOrderFormCardListener;
    }

    @Override
    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        // Returns the same shared listener as the card reader getter above.
        if (touchScreenSalesOrderFormCardListener == null) {
            touchScreenSalesOrderFormCardListener = new TouchScreenSalesOrderFormCardListener();
        }
        return touchScreenSalesOrderFormCardListener;
    }

    @Override
    public List<JMenuItem> createPartiesReportsMenuItems() {
        return Collections.singletonList(new OpenInternalFrameMenuItem(
                widgetI18n("BonusCardPlugin.MenuBar.Statistics.BonusCards",
                        "Bonus cards statistics"), BonusCardsReportForm.class,
                Privilege.VIEW_CARDS_STATISTICS));
    }

    /**
     * Lets the user pick a card and, only when a card is chosen, attaches it to the order. Null
     * means the selection was cancelled.
     */
    protected Card showCardSelector(JComponent parent, Session session, Order order) {
        Card card = CardUtils.selectCard(parent, session);
        if (card != null) {
            setSelectedCard(order, card);
        }
        return card;
    }

    /**
     * Puts the card on the order and pushes the card's party to every form that is currently set.
     * Either form may be null, which is why each one is checked.
     */
    private void setSelectedCard(Order order, Card card) {
        order.setCard(card);
        if (tableFooterPanel != null) {
            tableFooterPanel.setCard(card);
        }

        // The same party summary is used for both purchaser and delivery receiver on both forms.
        PartySummary partySummary = PartySummary.create(card.getParty());
        if (touchScreenSalesOrderForm != null) {
            touchScreenSalesOrderForm.setPurchaserAndDeliveryReceiver(partySummary, true);
        }
        if (posPaymentForm != null) {
            posPaymentForm.setDeliveryReceiver(partySummary);
            posPaymentForm.setPurchaser(partySummary);
        }
    }

    @Override
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        if (paymentMethodSelectionFormCardListener == null) {
            paymentMethodSelectionFormCardListener = new PaymentMethodSelectionFormCardListener();
        }
        return paymentMethodSelectionFormCardListener;
    }

    @Override
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
        // A newly assigned sales form starts with zero reserved points. orderEditingStarted later
        // recomputes the value from the order's lines.
        setReservedPoints(touchScreenSalesOrderForm, ZERO);
    }

    @Override
    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
        this.posPaymentForm = posPaymentForm;
        // Unlike the sales form setter, this one accepts null, and only a non-null form has its
        // reservation reset.
        if (posPaymentForm != null) {
            setReservedPoints(posPaymentForm, ZERO);
        }
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        // The footer is built once and reused. It receives the sales form present at first
        // creation, so setTouchScreenSalesOrderForm should run before this call.
        if (tableFooterPanel == null) {
            tableFooterPanel = new BonusCardOrderLineTableFooterPanel(this, touchScreenSalesOrderForm, readOnly);
        }
        return tableFooterPanel;
    }

    @Override
    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean isOrderLineSelected,
                                             Color defaultBackgroundColor) {
        // Returns the highlight colour only when the order has a card, the line can be bought with
        // points and the line is not selected. In every other case it returns null.
        Order order = (touchScreenSalesOrderForm == null) ? null : touchScreenSalesOrderForm.getOrder();
        Card card = (order == null) ? null : order.getCard();
        return (card == null) || !orderLine.isAvailableForPoints() ||
                isOrderLineSelected ? null : AVAILABLE_FOR_POINTS_BACKGROUND_COLOR;
    }

    @Override
    public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
        tableFooterPanel.setSelectedOrderLine(selectedOrderLine);
    }

    @Override
    public void finishOrder(Session session, SalesOrder order) {
        Card card = order.getCard();
        if (card != null) {
            // Points reserved on the payment screen for points payments. Points for lines bought
            // with points are summed from the lines themselves rather than read from the sales
            // form's reservation.
            BigDecimal reservedPoints = getReservedPoints(posPaymentForm);
            for (OrderLine orderLine : order.getOrderLines()) {
                BigDecimal totalPriceInPoints = orderLine.getTotalPriceInPoints();
                if (totalPriceInPoints != null) {
                    reservedPoints = reservedPoints.add(totalPriceInPoints);
                }
            }
            // The card is charged once for the combined total, and not at all when the total is
            // zero.
            if (reservedPoints.compareTo(ZERO) != 0) {
                card.charge(session, reservedPoints, order);
            }

            BigDecimal awardPoints = ZERO;
            for (OrderLine orderLine : order.getOrderLines()) {
                // Only lines whose product has award points and that were not bought with points
                // earn points. For example, a quantity of 3 with 2 award points each adds 6.
                if ((orderLine.getCatalogProduct().getPurchaserAwardPoints() != null)
                        && (orderLine.getTotalPriceInPoints() == null)) {
                    awardPoints = awardPoints
                            .add(orderLine.getQuantity().getAmount()
                                    .multiply(orderLine.getCatalogProduct().getPurchaserAwardPoints()));
                }
            }
            // Award points are booked separately from the charge, so an order can both spend and
            // earn points.
            if (awardPoints.compareTo(ZERO) != 0) {
                card.awardPoints(session, awardPoints, order);
            }
        }
    }

    @Override
    public void preQuantityChange(OrderLine orderLine) {
        // Vetoes the change by throwing. The line's point total is fixed when points are reserved,
        // so changing the quantity afterwards would leave the reservation stale.
        if (orderLine.getPriceInPoints() != null) {
            // UserException carries a localized message that is shown to the user.
            throw new UserException(i18n("BonusCardPlugin.QuantityChangeNotAllowedOnLinesBoughtWithPoints",
                    "Changing the quantity on order lines bought with points is not permitted!"));
        }
    }

    @Override
    public void orderLineRemoved(OrderLine orderLine) {
        if (orderLine.getTotalPriceInPoints() != null) {
            // Returns the removed line's points to the sales form's reservation and refreshes the
            // footer so the available balance shown stays current.
            changeReservedPoints(touchScreenSalesOrderForm, orderLine.getTotalPriceInPoints().negate());
            tableFooterPanel.cardUpdated();
        }
    }

    @Override
    public void preDiscountChange(OrderLine selectedOrderLine, Collection<OrderLine> orderLines) {
        // A single-line discount is refused when the selected line uses points. An order-wide
        // discount is refused when any line uses points.
        if ((selectedOrderLine != null) && (selectedOrderLine.getPriceInPoints() != null)) {
            throw new UserException(i18n("BonusCardPlugin.DiscountNotApplicable",
                    "This order line will be bought with points. You cannot add a discount to it!"));
        } else {
            for (OrderLine orderLine : orderLines) {
                if (orderLine.getPriceInPoints() != null) {
                    throw new UserException(i18n("BonusCardPlugin.OrderDiscountNotApplicable",
                            "One of the order lines will be bought with points. You cannot add a discount!"));
                }
            }
        }
    }

    @Override
    public void prePriceChange(OrderLine orderLine) {
        // Vetoes price edits on lines paid in points, for the same reason as the quantity guard.
        if (orderLine.getPriceInPoints() != null) {
            throw new UserException(i18n("BonusCardPlugin.PriceChangeNotPossible",
                    "This order line will be bought with points. You cannot change the price of this line's item!"));
        }
    }

    /**
     * Nothing to do after an invoice is saved; card changes are booked in finishOrder.
     */
    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }

    @Override
    public String getOrderLineNote(OrderLine orderLine) {
        // Returns a note only for products that have a points price. The note either offers the
        // points option or states the points the line will cost.
        if (orderLine.getCatalogProduct().getPriceInPoints() != null) {
            if (orderLine.getTotalPriceInPoints() == null) {
                return i18n("BonusCardPlugin.AlsoAvailableForPoints",
                        "This item is also available for {0} points.",
                        i18n(orderLine.getCatalogProduct().getPriceInPoints()));
            } else {
                return i18n("BonusCardPlugin.LineWillBeBoughtWithPoints",
                        "This item will be bought for {0} points.",
                        i18n(orderLine.getTotalPriceInPoints()));
            }
        } else {
            // Null means no note for products without a points price.
            return null;
        }
    }

    @Override
    public void orderEditingStarted() {
        // Runs when editing begins: it syncs the footer with the order's card and selected line,
        // then rebuilds the sales form reservation from scratch.
        Card card = touchScreenSalesOrderForm.getOrder().getCard();
        tableFooterPanel.setCard(card);
        tableFooterPanel.setSelectedOrderLine(touchScreenSalesOrderForm.getOrderLinesTable().getSelectedOrderLine());
        BigDecimal reservedPoints = ZERO;
        // Summing the point totals of the lines means an order that already has lines paid in
        // points starts with the correct reservation instead of zero.
        for (OrderLine orderLine : touchScreenSalesOrderForm.getOrder().getOrderLines()) {
            BigDecimal totalPriceInPoints = orderLine.getTotalPriceInPoints();
            if (totalPriceInPoints != null) {
                reservedPoints = reservedPoints.add(totalPriceInPoints);
            }
        }
        setReservedPoints(touchScreenSalesOrderForm, reservedPoints);
    }

    /**
     * Toggles the selected line between money and points, keeping the sales form reservation and
     * the line's price in step.
     */
    public void handleUsePointsClick() {
        OrderLine selectedOrderLine = touchScreenSalesOrderForm.getOrderLinesTable().getSelectedOrderLine();
        if (selectedOrderLine == null) {
            return;
        }

        // Lines not available for points are left unchanged, but the footer is still told about
        // the selection at the end.
        if (selectedOrderLine.isAvailableForPoints()) {
            if (selectedOrderLine.getPriceInPoints() == null) {
                BigDecimal priceInPoints = selectedOrderLine.getCatalogProduct().getPriceInPoints();
                // The total is the unit points price times the quantity. For example, 150 points ×
                // 2 gives 300 to reserve.
                BigDecimal totalPriceInPoints = priceInPoints
                        .multiply(selectedOrderLine.getQuantity().getAmount());
                // Checks the card against what is already reserved plus this line, so several
                // lines cannot together overspend the balance. When the check fails, its exception
                // aborts the method before anything is reserved.
                touchScreenSalesOrderForm.getOrder().getCard()
                        .checkChargePossible(getReservedPoints(touchScreenSalesOrderForm), totalPriceInPoints);

                changeReservedPoints(touchScreenSalesOrderForm, totalPriceInPoints);

                // Remembers the money price before zeroing it, so switching back can restore it
                // without asking the user.
                selectedOrderLine.putClientProperty("CachedGrossUnitPrice", selectedOrderLine.getGrossUnitPrice());
                selectedOrderLine.setGrossUnitPrice(new Money(ZERO));
                selectedOrderLine.setPriceInPoints(priceInPoints);
            } else {
                // Switching back releases exactly the line's current point total.
                BigDecimal points = selectedOrderLine.getTotalPriceInPoints();
                changeReservedPoints(touchScreenSalesOrderForm, points.negate());

                Money cachedGrossUnitPrice = (Money) selectedOrderLine
                        .getClientProperty("CachedGrossUnitPrice");
                // No cached price exists, for example when the line was already paid in points
                // before this form cached one, so the form supplies the price or asks the user for
                // it.
                if (cachedGrossUnitPrice == null) {
                    MoneyAndTax moneyAndTax = touchScreenSalesOrderForm
                            .getOrAskUserForGrossUnitPrice(selectedOrderLine.getCatalogProduct(),
                                    selectedOrderLine.getTaxOnLine().getTaxType());
                    cachedGrossUnitPrice = moneyAndTax.getMoney();
                }
                selectedOrderLine.setGrossUnitPrice(cachedGrossUnitPrice);
                selectedOrderLine.setPriceInPoints(null);
            }

            //sporočimo vsem, da je order line spremenjen
            touchScreenSalesOrderForm.getOrderLinesTable().orderLineChanged(selectedOrderLine);
            // Refreshes the footer after the line has changed, so the displayed reservation
            // matches the new state.
            tableFooterPanel.cardUpdated();
        }

        tableFooterPanel.setSelectedOrderLine(selectedOrderLine);
    }

    /**
     * Adds a signed delta to a form's reservation. A negative value releases points.
     */
    private void changeReservedPoints(JComponent form, BigDecimal points) {
        setReservedPoints(form, getReservedPoints(form).add(points));
    }

    private void setReservedPoints(JComponent form, BigDecimal points) {
        // Stores the reservation on the Swing component itself, so each form keeps its own total.
        form.putClientProperty("ReservedPoints", points);
    }

    private BigDecimal getReservedPoints(JComponent form) {
        // A null form counts as zero reserved points.
        return (form == null ? ZERO : (BigDecimal) form.getClientProperty("ReservedPoints"));
    }

    public BigDecimal getReservedPoints() {
        // The total reserved across both screens, used when reporting insufficient credit.
        return getReservedPoints(touchScreenSalesOrderForm).add(getReservedPoints(posPaymentForm));
    }

    @Override
    public boolean isMoneyCard() {
        return false;
    }

    @Override
    public boolean isPointsCard() {
        return true;
    }

    //// PaymentMethodSelectionPlugin: payment methods selection

    /**
     * Doda plačilo s točkami s podane kartice in rezervira porabljene točke.
     */
    private void addCardPayment(Card card) {
        // The tier is chosen against the payment form's gross total.
        CardPointToMoneyConversion conversion = getBoundary(card, posPaymentForm.getGrossTotal());
        BigDecimal points = conversion.getPoints();
        // Only the zero-points fallback tier has zero points, so reaching it means the balance is
        // below every real tier. For example, with tiers 1000, 500 and 0, a balance of 300 ends at
        // the zero tier and throws.
        if (points.compareTo(ZERO) == 0) {
            throw new InsufficientCreditException(card.getPointBalance(), getReservedPoints(), null);
        }
        // Reserves the full tier points before the payment is added, even if the money paid is
        // capped below.
        changeReservedPoints(posPaymentForm, points);

        Money money = conversion.getMoney();
        // When the tier is worth more than the gross total, the payment is cut to the amount still
        // due. For example, a tier worth 10 against a total of 8 pays only the amount due.
        if (money.compareTo(posPaymentForm.getGrossTotal()) > 0) {
            money = posPaymentForm.getAmountDue();
        }

        // Reloads the method through the payment form's session, so the payment refers to an
        // entity from that session.
        PaymentMethod pointsPaymentMethod = PaymentMethodDAO.getInstance(posPaymentForm.getSession())
                .findByCode(POINTS_PAYMENT_METHOD_CODE);
        posPaymentForm.addPayment(pointsPaymentMethod, money, points, false);
    }

    @Override
    public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
        // Returns true to claim the selection for this plugin even when no card is chosen, and
        // false for any other method.
        if (isMyPointsPaymentMethod(paymentMethod)) {
            Card card = order.getCard();
            // When no card is attached yet, the user picks one. If that is cancelled, no payment
            // is added.
            if (card == null) {
                card = showCardSelector(posPaymentForm, posPaymentForm.getSession(), order);
            }
            if (card != null) {
                addCardPayment(card);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isCardsButtonEnabled() {
        return true;
    }

    // END PaymentMethodSelectionPlugin: payment methods selection

    @Override
    public List<JMenuItem> createPartiesMenuItems() {
        return Arrays.asList(
                new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Lovs.Cards", "Cards"),
                        CardsForm.class, Privilege.CARDS_LOV),
                new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Lovs.BonusClasses", "Bonus classes"),
                        CardPointToMoneyConversionsForm.class, Privilege.CARDS_LOV),
                new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Lovs.BonusPeriods", "Bonus periods"),
                        CardBonusPeriodsForm.class, Privilege.CARDS_LOV));
    }

    /**
     * Vrne denarno vrednost točk na kartici glede na potreben znesek `moneyNeeded`.
     */
    public Money getPointsAsMoney(Card card, Money moneyNeeded) {
        // Gives only the money side of the tier that getBoundary picks for this balance and
        // amount.
        CardPointToMoneyConversion conversion = getBoundary(card.getPointBalance(), moneyNeeded);
        return conversion.getMoney();
    }

    public CardPointToMoneyConversion getBoundary(Card card, Money moneyNeeded) {
        return getBoundary(card.getPointBalance(), moneyNeeded);
    }

    /**
     * For example, with tiers iterated as (1000 pts, 10), (500, 4), (0, 0): a balance of 700
     * needing 6 skips 1000, matches 500 first, and returns (500, 4). A balance of 1200 needing 6
     * records (1000, 10), then matches 500 and returns the earlier (1000, 10).
     */
    public CardPointToMoneyConversion getBoundary(BigDecimal pointBalance, Money moneyNeeded) {
        CardPointToMoneyConversion lastCandidate = null;
        for (CardPointToMoneyConversion conversion : pointToMoneyConversions) {
            // Tiers with more points than the balance are skipped entirely.
            if (pointBalance.compareTo(conversion.getPoints()) >= 0) {
                // An affordable tier whose money does not exceed the amount needed ends the
                // search.
                if (moneyNeeded.compareTo(conversion.getMoney()) >= 0) {
                    if (lastCandidate == null) {
                        return conversion;
                    } else {
                        // Prefers the previously seen affordable tier, whose money exceeded the
                        // amount needed, over this smaller one.
                        return lastCandidate;
                    }
                }
                // Remembers an affordable tier worth more than needed, in case a smaller
                // affordable tier follows.
                lastCandidate = conversion;
            }
        }
        // Reached when no affordable tier fits within the amount needed. The result is the last
        // affordable tier seen, or null if none was affordable.
        return lastCandidate;
    }

    public boolean isMyPointsPaymentMethod(PaymentMethod paymentMethod) {
        // The constant comes first, so a null code yields false.
        return POINTS_PAYMENT_METHOD_CODE.equals(paymentMethod.getCode());
    }

    /**
     * Listener for cards swiped or scanned on a {@link TouchScreenSalesOrderForm}. The
     * listener then sets the card, purchaser and delivery receiver.
     */
    private class TouchScreenSalesOrderFormCardListener
            implements CardReaderListener, BarcodeScannerListener {
        @Override
        public void cardSwiped(CardSwipedEvent event) {
            processCard(event.getCode(), true);
        }

        /**
         * V bazi poišče kartico s to kodo in jo nastavi na naročilo.
         *
         * @param cardCode                      koda kartice
         * @param showUnknownCardErrorMessage   če je true in kartica ni najdena,
         *                                      prikažemo error dialog
         * @return  true če najde kartico
         */
        private boolean processCard(String cardCode, boolean showUnknownCardErrorMessage) {
            // Uses the sales form's own session for the lookup.
            Session session = MgWidgetUtils.getSession(touchScreenSalesOrderForm);
            Card card = CardDAO.getInstance(session).findById(cardCode);
            if (card == null) {
                if (showUnknownCardErrorMessage) {
                    showMessageDialog(touchScreenSalesOrderForm,
                            i18n("BonusCardPlugin.UnknownBonusCard.Message",
                                    "Unknown bonus card"),
                            i18n("BonusCardPlugin.UnknownBonusCard.Title",
                                    "Unknown card"),
                            MessageType.ERROR_MESSAGE);
                }
                // False tells barcodeScanned to leave the event for other listeners.
                return false;
            } else {
                setSelectedCard(touchScreenSalesOrderForm.getOrder(), card);
                return true;
            }
        }

        @Override
        public Integer getPriority() {
            // Both listeners report priority 0.
            return 0;
        }

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            // Scans pass false so an unknown code raises no error dialog, because a barcode may
            // belong to something other than a card.
            boolean cardFound = processCard(event.getBarcode(), false);
            if (cardFound) {
                // Consumed only when a card matched, so unmatched scans can still reach other
                // listeners.
                event.consume();
            }
        }
    }

    /**
     * Listener za kartice, potegnjene ali skenirane na zaslonu za plačila.
     */
    private class PaymentMethodSelectionFormCardListener implements CardReaderListener, BarcodeScannerListener {
        @Override
        public void cardSwiped(CardSwipedEvent event) {
            processCard(event.getCode());
            // Card swipes on the payment screen are always consumed, whether or not the card is
            // known.
            event.consume();
        }

        private void processCard(String cardCode) {
            // Looks the card up in a fresh session, not in the payment form's session.
            Session session = HibernateUtils.createSession();
            Card swipedCard = CardDAO.getInstance(session).findById(cardCode);
            if (swipedCard == null) {
                // The error is shown over the swipe dialog when it is open, and over the payment
                // form otherwise.
                showMessageDialog(
                        (swipeCardDialog == null) || !swipeCardDialog.isVisible() ? posPaymentForm
                                : (JComponent) swipeCardDialog.getContentPane(),
                        i18n("BonusCardPlugin.UnknownBonusCard.Message", "Unknown bonus card"),
                        i18n("BonusCardPlugin.UnknownBonusCard.Title", "Unknown card"),
                        MessageType.ERROR_MESSAGE);
            } else {
                if ((swipeCardDialog != null) && swipeCardDialog.isVisible()) {
                    // A recognised card closes the swipe dialog before the payment is processed.
                    swipeCardDialog.dispose();
                }

                Card previouslySwipedCard = posPaymentForm.getOrder().getCard();
                // A second, different card on the same order is refused, so points are only taken
                // from the card already attached.
                if ((previouslySwipedCard != null) && !swipedCard.equals(previouslySwipedCard)) {
                    throw new UserException(
                            "You have just swiped a different card than before. This is not allowed!");
                }

                PartySummary partySummary = PartySummary.create(swipedCard.getParty());
                posPaymentForm.setPurchaser(partySummary);
                posPaymentForm.setDeliveryReceiver(partySummary);
                // Sets purchaser and delivery receiver from the card's party, then adds the points
                // payment. This may throw InsufficientCreditException.
                addCardPayment(swipedCard);
            }
        }

        @Override
        public Integer getPriority() {
            return 0;
        }

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            processCard(event.getBarcode());
            // Barcode scans on the payment screen are always consumed, unlike on the sales form.
            event.consume();
        }
    }

}
