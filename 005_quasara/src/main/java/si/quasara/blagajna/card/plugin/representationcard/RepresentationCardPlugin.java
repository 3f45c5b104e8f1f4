/*
 * Handles representation cards on the touch-screen sales order form. A swiped code is looked up as
 * a card, the card's party becomes the purchaser, the form is switched into representation
 * editing, and an internal representation document is issued if the order already has lines. The
 * order-form listener is created lazily, kept in a field and uses the form's session, so
 * setTouchScreenSalesOrderForm must run before any swipe. In the payment method form, every swipe
 * is rejected with a message asking the user to swipe again from the order form.
 */
package si.quasara.blagajna.card.plugin.representationcard;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.plugin.AbstractCardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.UserException;

public class RepresentationCardPlugin extends AbstractCardPlugin {
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;
    private PaymentMethodSelectionForm posPaymentForm;
    private Card swipedCard;
    private CardReaderListener cardReaderListener;

    @Override
    public void initializeDatabase() {
    }

    @Override
    public void setTouchScreenSalesOrderForm(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }


    public void setSwipedCard(Card swipedCard) {
        this.swipedCard = swipedCard;
    }

    @Override
    public JComponent createOrderLinesTableFooter(boolean readOnly) {
        // Returns null, so this plugin adds no footer under the order lines table.
        return null;
    }

    @Override
    public void finishOrder(Session session, SalesOrder order) {
    }

    @Override
    public void orderEditingStarted() {
        // Each new editing session starts as a normal order; only a swipe handled by
        // MyCardReaderListener switches representation mode back on.
        touchScreenSalesOrderForm.setEditingRepresentationOrder(false);
    }


    @Override
    public boolean isCardsButtonEnabled() {
        return false;
    }


    @Override
    public CardReaderListener getTouchScreenSalesOrderFormCardReaderListener() {
        // Built on the first call and kept, so later calls return the same listener instance.
        if (cardReaderListener == null) {
            cardReaderListener = new MyCardReaderListener();
        }
        return cardReaderListener;
    }


    @Override
    public void performAfterInvoiceSaved(Invoice invoice, Session session) {
    }


    /**
     * A new listener is returned on every call, and any swipe it receives throws a UserException,
     * so this card takes effect only from the order form.
     */
    public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
        return new CardReaderListener() {
            @Override
            public void cardSwiped(CardSwipedEvent event) {
                throw new UserException(
                        I18n.i18n("RepresentationCardPlugin.RepresentationCardNotApplicableInPaymentMethodForm",
                                "Please close this window and swipe the card again. The card cannot be used in the context of issuing a receipt.")
                );
            }
        };

    }


    public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
        this.posPaymentForm = posPaymentForm;
    }


    @Override
    public boolean isMoneyCard() {
        return false;
    }


    @Override
    public boolean isPointsCard() {
        return false;
    }


    // ----- cardReaderListeners -----
    private class MyCardReaderListener implements CardReaderListener {
        @Override
        public void cardSwiped(CardSwipedEvent event) {
            // The swiped code is used directly as the card id, and the lookup result overwrites
            // swipedCard even when it is null.
            swipedCard = CardDAO.getInstance(touchScreenSalesOrderForm.getSession()).findById(event.getCode());
            if (swipedCard == null) {
                throw new UserException(
                        I18n.i18n("RepresentationCardPlugin.UnrecognizedRepresentationCard", "The swiped card is not a valid representation card.")
                );
            }
            // The purchaser is set before the charge check, so it stays set even if
            // checkChargePossible below throws.
            touchScreenSalesOrderForm.setPurchaser(PartySummary.create(swipedCard.getParty()), false);
            touchScreenSalesOrderForm.setEditingRepresentationOrder(true);
            // With no order lines yet, the swipe only sets the purchaser and representation mode;
            // no document is issued here.
            if (!touchScreenSalesOrderForm.getOrderLinesTable().isEmpty()) {
                // If this check throws, issueInternalDocument is not reached and no representation
                // document is created.
                swipedCard.checkChargePossible(touchScreenSalesOrderForm.getTotal(), null);
                touchScreenSalesOrderForm.issueInternalDocument(SalesOrderType.REPRESENTATION);
            }
        }
    }
}
