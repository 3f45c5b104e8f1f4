/*
 * Points-card plugin for the touch-screen sales order form. A card reaches an order through the
 * shared swipe/barcode listener or the card selector; setSelectedCard then attaches it to the
 * order, refreshes the footer and sets the purchaser. The use-points button toggles a Discount
 * built from the catalog product's price in points on the selected line and records that value as
 * the line's price in points. Such lines are then locked against quantity, discount and price
 * changes. When the order is finished, the card is charged the points those lines need and is
 * awarded points for service lines. The form and the footer must be set before handlers that
 * dereference them run.
 */
package si.quasara.blagajna.card.plugin.lassanacard;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.plugin.AbstractCardPlugin;
import si.quasara.blagajna.card.plugin.CardUtils;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.card.plugin.bonuscard.BonusCardsReportForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.mainmenu.OpenInternalFrameMenuItem;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Points card. Points are awarded for services bought and can be redeemed for a fixed discount on order lines.
 */

public class LassanaCardPlugin extends AbstractCardPlugin {

    /**
     * Row colour for lines that can be bought with points. It applies only while the order has a
     * card and the row is not selected.
     */
    protected final Color AVAILABLE_FOR_POINTS_BACKGROUND_COLOR = AdvantikConstants.YELLOW;

    /**
     * Set through setTouchScreenSalesOrderForm. While it is null, the point calculations return
     * null and no row is coloured.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private PaymentMethodSelectionForm posPaymentForm;

    /**
     * Created lazily by the first createOrderLinesTableFooter call, so that call's readOnly flag
     * is the one that sticks. Several handlers dereference it without a null check.
     */
    private LassanaCardOrderLineTableFooterPanel tableFooterPanel;

    /**
     * One lazily created instance serves as both the card-reader and the barcode-scanner listener.
     */
    private TouchScreenSalesOrderFormCardListener touchScreenSalesOrderFormCardListener;

    /**
     * Money units per awarded point, rounded down. A service total of 100 earns 100/3 = 33 points.
     */
    private static final BigDecimal ADD_AWARD_POINTS_GLOBAL_EXCHANGE_RATE = new BigDecimal(3);
    /**
     * Money units per redeemed point, rounded up. A total of 45.20 costs 46 points.
     */
    private static final BigDecimal REDEEM_AWARD_POINTS_GLOBAL_EXCHANGE_RATE = new BigDecimal(1);

    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        if (touchScreenSalesOrderFormCardListener == null) {
            touchScreenSalesOrderFormCardListener = new TouchScreenSalesOrderFormCardListener();
        }
        return touchScreenSalesOrderFormCardListener;
    }

    @Override
    public BarcodeScannerListener getTouchScreenSalesOrderFormBarcodeScannerListener() {
        if (touchScreenSalesOrderFormCardListener == null) {
            touchScreenSalesOrderFormCardListener = new TouchScreenSalesOrderFormCardListener();
        }
        return touchScreenSalesOrderFormCardListener;
    }

    public List<JMenuItem> createPartiesReportsMenuItems() {
        return Collections.<JMenuItem>singletonList(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("LassanaCardPlugin.MenuBar.Statistics.BonusCards", "Cards statistics"),
                BonusCardsReportForm.class, Privilege.VIEW_CARDS_STATISTICS));
    }

    /**
     * A null result from the selector changes nothing. An expired card raises a UserException
     * before the order is touched.
     */
    protected Card showCardSelector(JComponent parent, Session session, Order order) {
        Card card = CardUtils.selectCard(parent, session);
        if (card != null) {
            if (card.isExpired()) {
                throw new UserException(I18n.i18n("LassanaCardPlugin.CardIsExpired", "This card is expired therefore it can not be selected."));
            }
            setSelectedCard(order, card);
        }
        return card;
    }

    /**
     * The order gets the card before the optional footer and forms are updated. The purchaser is
     * set only when the card has a party; otherwise the existing purchaser is left as it is.
     */
    private void setSelectedCard(Order order, Card card) {
        order.setCard(card);
        if (tableFooterPanel != null) {
            tableFooterPanel.setCard(card);
        }

        if (card.getParty() != null) {
            PartySummary partySummary = PartySummary.create(card.getParty());
            if (touchScreenSalesOrderForm != null) {
                touchScreenSalesOrderForm.setPurchaser(partySummary, true);
            }
            if (posPaymentForm != null) {
                posPaymentForm.setPurchaser(partySummary);
            }
        }
    }

    @Override
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
        this.posPaymentForm = posPaymentForm;
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        if (tableFooterPanel == null) {
            tableFooterPanel = new LassanaCardOrderLineTableFooterPanel(this, touchScreenSalesOrderForm, readOnly);
        }
        return tableFooterPanel;
    }

    @Override
    public Color getOrderLineBackgroundColor(OrderLine orderLine, boolean selected, Color tableBackground) {
        // Any other case returns null, so this plugin supplies no colour for that row.
        Order order = touchScreenSalesOrderForm == null ? null : touchScreenSalesOrderForm.getOrder();
        Card card = order == null ? null : order.getCard();
        return card != null && orderLine.isAvailableForPoints() && !selected ? AVAILABLE_FOR_POINTS_BACKGROUND_COLOR : null;
    }

    @Override
    public void orderLineSelectionChanged(OrderLine selectedOrderLine) {
        // Requires the footer to have been created through createOrderLinesTableFooter.
        tableFooterPanel.setSelectedOrderLine(selectedOrderLine);
    }

    /**
     * Works on the saved order's own lines rather than the table's lines. Passing null as the
     * extra total means only lines bought with points are counted. The charge happens before the
     * award, and a zero amount skips each call.
     */
    @Override
    public void finishOrder(Session session, SalesOrder order) {
        Card card = order.getCard();
        if (card != null) {
            // charge
            BigDecimal redeemPoints = getPointsNeededForOrder(null, order.getOrderLines());
            if (redeemPoints != null && redeemPoints.compareTo(BigDecimal.ZERO) != 0) {
                card.charge(session, redeemPoints, order);
            }
            // award
            BigDecimal awardPoints = BigDecimal.ZERO;
            for (OrderLine orderLine : order.getOrderLines()) {
                // Only SERVICE lines earn points, using their gross total after both discounts.
                // For example, services of 60 and 41 give 101/3 = 33 points.
                if (orderLine.getProductType().getType().equals(ProductTypeType.SERVICE)) {
                    awardPoints = awardPoints.add(orderLine.getGrossTotalWithBothDiscounts().getAmount());
                }
            }
            awardPoints = awardPoints.divide(ADD_AWARD_POINTS_GLOBAL_EXCHANGE_RATE, 0, BigDecimal.ROUND_DOWN);
            if (awardPoints.compareTo(BigDecimal.ZERO) != 0) {
                card.awardPoints(session, awardPoints, order);
            }
        }
    }

    @Override
    public void preQuantityChange(OrderLine orderLine) {
        if (orderLine.getPriceInPoints() != null) {
            throw new UserException(I18n.i18n("LassanaCardPlugin.QuantityChangeNotAllowedOnLinesBoughtWithPoints", "Changing the quantity on order lines bought with points is not permitted!"));
        }
    }

    @Override
    public void orderLineRemoved(OrderLine orderLine) {
        if (orderLine.getTotalPriceInPoints() != null) {
            tableFooterPanel.cardUpdated();
        }
    }

    @Override
    public void preDiscountChange(OrderLine selectedOrderLine, Collection<OrderLine> orderLines) {
        if (selectedOrderLine != null && selectedOrderLine.getPriceInPoints() != null) {
            throw new UserException(I18n.i18n("LassanaCardPlugin.DiscountNotApplicable", "This order line will be bought with points. You cannot add a discount to it!"));
        }
        for (OrderLine orderLine : orderLines) {
            if (orderLine.getPriceInPoints() != null) {
                throw new UserException(I18n.i18n("LassanaCardPlugin.OrderDiscountNotApplicable", "One of the order lines will be bought with points. You cannot add a discount!"));
            }
        }
    }

    @Override
    public void prePriceChange(OrderLine orderLine) {
        if (orderLine.getPriceInPoints() != null) {
            throw new UserException(I18n.i18n("LassanaCardPlugin.PriceChangeNotPossible", "This order line will be bought with points. You cannot change the price of this line's item!"));
        }
    }

    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }

    @Override
    public String getOrderLineNote(OrderLine orderLine) {
        // A note appears only for a product priced in points whose line is not yet bought with
        // points, and only while a form is set. points1 is the total needed if this line were
        // added, and points2 is the current need, so their difference is this line's cost. For
        // example, a current need of 20 and a line gross of 15.40 give 36 - 20 = 16.
        if (orderLine.getCatalogProduct().getPriceInPoints() != null && touchScreenSalesOrderForm != null && orderLine.getTotalPriceInPoints() == null) {
            BigDecimal points1 = getPointsNeededForOrder(orderLine.getGrossTotalWithoutDiscounts());
            BigDecimal points2 = getPointsNeededForOrder();
            if (points1 != null && points2 != null) {
                return I18n.i18n("LassanaCardPlugin.DiscountAvailableForPoints", "Discount of {0}% is available for {1} points on this item.", new Object[]{I18n.i18n(orderLine.getCatalogProduct().getPriceInPoints()), points1.subtract(points2)});
            }
            return null;
        }
        return null;
    }

    @Override
    public void orderEditingStarted() {
        Card card = touchScreenSalesOrderForm.getOrder().getCard();
        tableFooterPanel.setCard(card);
        tableFooterPanel.setSelectedOrderLine(touchScreenSalesOrderForm.getOrderLinesTable().getSelectedOrderLine());
        BigDecimal reservedPoints = BigDecimal.ZERO;
        for (OrderLine orderLine : touchScreenSalesOrderForm.getOrder().getOrderLines()) {
            BigDecimal totalPriceInPoints = orderLine.getTotalPriceInPoints();
            if (totalPriceInPoints != null) {
                reservedPoints = reservedPoints.add(totalPriceInPoints);
            }
        }
    }

    /**
     * A click toggles the selected line between being bought with points and not. With no
     * selection nothing happens. A line not available for points only refreshes the button state.
     */
    public void handleUsePointsClick() {
        OrderLine selectedOrderLine = touchScreenSalesOrderForm.getOrderLinesTable().getSelectedOrderLine();
        if (selectedOrderLine == null) {
            return;
        }

        if (selectedOrderLine.isAvailableForPoints()) {
            if (selectedOrderLine.getPriceInPoints() == null) {
                // Runs before the line is modified, so any exception it raises leaves the line
                // unchanged.
                checkChargePossible(selectedOrderLine);
                // Rounds to two significant digits using HALF_UP. For example, 12.5 becomes 13 and
                // 7.25 becomes 7.3.
                BigDecimal discount = selectedOrderLine.getCatalogProduct().getPriceInPoints().round(new MathContext(2, RoundingMode.HALF_UP));
                selectedOrderLine.setDiscount(new Discount(discount));
                selectedOrderLine.setPriceInPoints(discount);
            } else {
                // Clearing both the discount and the price in points returns the line to a normal
                // priced line, which releases its points.
                selectedOrderLine.setDiscount(null);
                selectedOrderLine.setPriceInPoints(null);
            }
            // The table row and the footer balance are refreshed after either branch, so the
            // colour, the note and the points needed stay current.
            touchScreenSalesOrderForm.getOrderLinesTable().orderLineChanged(selectedOrderLine);
            tableFooterPanel.cardUpdated();
        }
        tableFooterPanel.setSelectedOrderLine(selectedOrderLine);
    }

    /**
     * Asks the order's card whether it can cover the current need plus this line's gross total
     * without discounts. It assumes a card is attached; the footer only enables the button when
     * one is.
     */
    private void checkChargePossible(OrderLine selectedOrderLine) {
        touchScreenSalesOrderForm.getOrder().getCard().checkChargePossible(
                getPointsNeededForOrder(selectedOrderLine.getGrossTotalWithoutDiscounts()));
    }

    public BigDecimal getPointsNeededForOrder() {
        return getPointsNeededForOrder(null);
    }

    /**
     * Returns null when no form is set. Otherwise it counts the lines shown in the form's table.
     */
    public BigDecimal getPointsNeededForOrder(Money additionalOrderLineGrossTotal) {
        if (touchScreenSalesOrderForm == null) {
            return null;
        }
        return getPointsNeededForOrder(additionalOrderLineGrossTotal, touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines());
    }

    /**
     * Sums the gross totals, without discounts, of the lines bought with points, plus the optional
     * extra total, then divides at scale 0 rounding up. With no extra total and no such lines the
     * result is 0.
     */
    private BigDecimal getPointsNeededForOrder(Money additionalOrderLineGrossTotal, List<OrderLine> orderLines) {
        Money orderLinesWithCardDiscount = additionalOrderLineGrossTotal == null ? new Money(new BigDecimal(0)) : additionalOrderLineGrossTotal;
        for (OrderLine orderLine : orderLines) {
            if (orderLine.getPriceInPoints() != null) {
                orderLinesWithCardDiscount = orderLinesWithCardDiscount.add(orderLine.getGrossTotalWithoutDiscounts());
            }
        }
        return orderLinesWithCardDiscount.getAmount().divide(REDEEM_AWARD_POINTS_GLOBAL_EXCHANGE_RATE, 0, BigDecimal.ROUND_UP);
    }

    @Override
    public boolean isMoneyCard() {
        return false;
    }

    @Override
    public boolean isPointsCard() {
        return true;
    }

    @Override
    public boolean isCardsButtonEnabled() {
        return true;
    }

    @Override
    public List<JMenuItem> createPartiesMenuItems() {
        return Arrays.<JMenuItem>asList(
                new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Cards", "Cards"), CardsForm.class,
                        Privilege.CARDS_LOV)
        );
    }

    /**
     * Turns a swiped or scanned code into a card and attaches it to the form's current order.
     */
    private class TouchScreenSalesOrderFormCardListener implements CardReaderListener, BarcodeScannerListener {

        public void cardSwiped(CardSwipedEvent event) {
            processCard(event.getCode(), true);
        }

        /**
         * Returns whether the code matched a card at all. An expired card returns true after its
         * message, but it is not attached. A silent miss lets barcode scans of non-card codes pass
         * without an error dialog.
         */
        private boolean processCard(String cardCode, boolean showUnknownCardErrorMessage) {
            Session session = MgWidgetUtils.getSession(touchScreenSalesOrderForm);
            Card card = CardDAO.getInstance(session).findById(cardCode);
            if (card == null) {
                if (showUnknownCardErrorMessage) {
                    MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                            I18n.i18n("LassanaCardPlugin.UnknownBonusCard.Message", "Unknown card"),
                            I18n.i18n("LassanaCardPlugin.UnknownBonusCard.Title", "Unknown card"),
                            MgOptionPane.MessageType.ERROR_MESSAGE);
                }
                return false;
            }
            if (card.isExpired()) {
                MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                        I18n.i18n("LassanaCardPlugin.CardIsExpired", "This card is expired therefore it can not be selected."),
                        I18n.i18n("LassanaCardPlugin.CardIsExpired.Title", "Expired card"),
                        MgOptionPane.MessageType.ERROR_MESSAGE);
                return true;
            }
            setSelectedCard(touchScreenSalesOrderForm.getOrder(), card);
            return true;
        }

        public Integer getPriority() {
            return 0;
        }

        public void barcodeScanned(BarcodeScannedEvent event) {
            boolean cardFound = processCard(event.getBarcode(), false);
            // The event is consumed only when the code matched a card, whether or not that card
            // was expired.
            if (cardFound) {
                event.consume();
            }
        }
    }
}
