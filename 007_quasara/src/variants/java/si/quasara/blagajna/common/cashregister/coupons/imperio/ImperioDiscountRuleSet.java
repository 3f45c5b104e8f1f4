/*
 * Defines a coupon rule set with four Money-to-Discount entries, a 90-day validity and two
 * exclusions matched by keyword. An order touching a service point whose name contains the first
 * keyword gets no discount at all. Lines whose product's default payment method name contains the
 * second keyword are taken out of the amount the discount is based on.
 */
package si.quasara.blagajna.common.cashregister.coupons.imperio;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.coupons.AbstractDiscountRuleSet;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;

public class ImperioDiscountRuleSet extends AbstractDiscountRuleSet {

    /**
     * Both keywords are lowercase because the names they are matched against are lowercased first;
     * an uppercase letter here would never match.
     */
    private static final String NOT_APPLICABLE_SERVICE_POINT_KEYWORD = "dostava";
    private static final String NOT_APPLICABLE_PAYMENT_METHOD_KEYWORD = "študentski bon";

    private static final Map<Money, Discount> DISCOUNT_MAP = new TreeMap<Money, Discount>();

    private static final int VALIDITY_DAYS = 90;

    static {
        DISCOUNT_MAP.put(new Money("10"), new Discount(new BigDecimal(8)));
        DISCOUNT_MAP.put(new Money("20"), new Discount(new BigDecimal(10)));
        DISCOUNT_MAP.put(new Money("30"), new Discount(new BigDecimal(12)));
        DISCOUNT_MAP.put(new Money("50"), new Discount(new BigDecimal(15)));
    }

    @Override
    public Map<Money, Discount> getSortedDiscountsMap() {
        return DISCOUNT_MAP;
    }

    @Override
    public int getCouponValidityDays() {
        return VALIDITY_DAYS;
    }

    @Override
    protected boolean isDiscountApplicable(Invoice invoice) {
        // A single matching service point disqualifies the whole invoice; an order with no service
        // points qualifies.
        Set<ServicePoint> orderServicePoints = invoice.getOrder().getServicePoints();
        for (ServicePoint servicePoint : orderServicePoints) {
            boolean isDelivery = servicePoint.getName().toLowerCase().contains(NOT_APPLICABLE_SERVICE_POINT_KEYWORD);
            if (isDelivery) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected Money getApplicableAmount(Invoice invoice) {
        // Example: a gross total of 40 with one 15 line whose product's default payment method
        // name contains the keyword gives 40 - 15 = 25. A short-lived session is opened only for
        // read lookups, with no transaction, and is closed in finally even if a lookup throws.
        Money total = invoice.getGrossTotal();
        Money notApplicableAmount = Money.ZERO;
        Session session = HibernateUtils.createSession();
        try {
            PaymentMethodDAO paymentMethodDAO = PaymentMethodDAO.getInstance(session);
            for (OrderLine orderLine : invoice.getOrderLines()) {
                Long paymentMethodId = orderLine.getCatalogProduct().getDefaultPaymentMethodId();
                // Products with no default payment method, or with an id that finds no record,
                // stay in the applicable amount.
                if (paymentMethodId != null) {
                    PaymentMethod paymentMethod = paymentMethodDAO.findById(paymentMethodId, false);
                    if (paymentMethod != null) {
                        if (paymentMethod.getName().toLowerCase().contains(NOT_APPLICABLE_PAYMENT_METHOD_KEYWORD)) {
                            // The line's gross total after both discounts is the amount removed.
                            notApplicableAmount = notApplicableAmount.add(orderLine.getGrossTotalWithBothDiscounts());
                        }
                    }
                }
            }
        }
        finally {
            session.close();
        }
        return total.subtract(notApplicableAmount);
    }
}
