/*
 * Supplies coupon discount rules: spend thresholds mapped to discounts, a 90-day coupon validity
 * and two exclusions. An invoice whose order has any service point with the delivery keyword in
 * its name is refused. Lines whose product's default payment method carries the excluded keyword
 * are subtracted from the amount the discount is judged on. All constants are static, so every
 * instance shares one table.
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
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;

public class ImperioDiscountRuleSet
        extends AbstractDiscountRuleSet
{
    private static final String NOT_APPLICABLE_SERVICE_POINT_KEYWORD = "dostava";
    private static final String NOT_APPLICABLE_PAYMENT_METHOD_KEYWORD = "študentski bon";

    /**
     * The TreeMap keeps thresholds in ascending Money order (10, 20, 30, 50), whatever order the
     * static block adds them in.
     */
    private static final Map<Money, Discount> DISCOUNT_MAP = new TreeMap<>();
    private static final int VALIDITY_DAYS = 90;

    static
    {
        DISCOUNT_MAP.put(new Money("10"), new Discount(new BigDecimal(8)));
        DISCOUNT_MAP.put(new Money("20"), new Discount(new BigDecimal(10)));
        DISCOUNT_MAP.put(new Money("30"), new Discount(new BigDecimal(12)));
        DISCOUNT_MAP.put(new Money("50"), new Discount(new BigDecimal(15)));
    }


    @Override
    public Map<Money, Discount> getSortedDiscountsMap()
    {
        return DISCOUNT_MAP;
    }


    @Override
    public int getCouponValidityDays()
    {
        return VALIDITY_DAYS;
    }


    protected boolean isDiscountApplicable(Invoice invoice)
    {
        Set<ServicePoint> orderServicePoints = invoice.getOrder().getServicePoints();

        for (ServicePoint servicePoint: orderServicePoints)
        {
            // Only the name is lower-cased, so the keyword constant must stay lower-case. An order
            // with no service points passes the loop and is applicable.
            boolean isDelivery = servicePoint.getName().toLowerCase().contains(NOT_APPLICABLE_SERVICE_POINT_KEYWORD);

            if (isDelivery)
                return false;
        }

        return true;
    }


    /**
     * Example: a gross total of 40 with one matching line of 12 after both discounts gives 28.
     * With no matching lines the whole gross total is returned.
     */
    protected Money getApplicableAmount(Invoice invoice)
    {
        Money total = invoice.getGrossTotal();
        Money notApplicableAmount = Money.ZERO;

        final Session session = HibernateUtils.createSession();

        try
        {
            for (OrderLine orderLine: invoice.getOrderLines())
            {
                PaymentMethod paymentMethod =  orderLine.getCatalogProduct().getDefaultPaymentMethod();

                // Lines whose product has no default payment method stay in the applicable amount.
                if (paymentMethod != null && paymentMethod.getName().toLowerCase().contains(NOT_APPLICABLE_PAYMENT_METHOD_KEYWORD))
                    notApplicableAmount = notApplicableAmount.add(orderLine.getGrossTotalWithBothDiscounts());
            }
        }
        finally
        {
            session.close();
        }

        return total.subtract(notApplicableAmount);
    }
}
