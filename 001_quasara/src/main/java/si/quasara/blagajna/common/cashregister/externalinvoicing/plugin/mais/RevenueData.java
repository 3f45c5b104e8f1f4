/*
 * Builds an in-memory summary of one sales interval's non-cancelled invoices for an organization
 * unit. It holds the sold order lines merged into articles and the accepted payments summed per
 * payment method. Both Hibernate queries run in the constructor, so the object is complete once
 * built and the getters only read or total its lists. Articles are merged by product, gross unit
 * price and tax type. The gross total adds up every line's gross amount after both discounts, and
 * the unpaid amount is that total minus the summed payments.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.dbfix.fixes.FixLb29708;
import si.quasara.common.util.StringUtils;

public class RevenueData
{

    private final List<Article> articles = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    /**
     * Grows only inside selectArticles and starts at zero, so an interval without order lines
     * reports a zero total.
     */
    private Money grossTotal = Money.ZERO;

    public RevenueData(Session session, SalesInterval salesInterval)
    {
        selectArticles(session, salesInterval);
        selectPayments(session, salesInterval);
    }

    /**
     * Reported code for any payment method whose stored code equals "creditcard", ignoring case.
     */
    private static final int CREDIT_CARD_NUMERIC_CODE = 99999;

    private void selectPayments(Session session, SalesInterval salesInterval)
    {
        // Returns one row per payment method: id, code, name, the amount summed in order currency,
        // and type. Only indices 1 to 4 are read below; the id only takes part in grouping. It
        // uses the same vendor, non-cancelled and document-timestamp filter as the article query,
        // so payments and articles cover the same invoices.
        Query query = session.createQuery("SELECT p.paymentMethod.id, p.paymentMethod.code, p.paymentMethod.name, " +
                "SUM(p.moneyPaidInOrderCurrency.amount), " +
                "p.paymentMethod.type " +
                "FROM AcceptedPayment p  JOIN p.invoice i JOIN p.order o WHERE o.vendorParty = :organizationUnit AND i.cancelled = false " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", salesInterval.getDateInterval(), "i.documentTimestamp") +
                " GROUP BY p.paymentMethod.id, p.paymentMethod.code, p.paymentMethod.name, p.paymentMethod.type ");
        query.setEntity("organizationUnit", salesInterval.getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());
        for (Object[] row : (List<Object[]>) query.list())
        {
            Payment payment = new Payment();
            payment.setPaymentTypeCode(getPaymentTypeCode((String) row[1]));
            payment.setPaymentTypeName((String) row[2]);
            // The summed amount is rounded to two decimals, half up, so 12.345 becomes 12.35.
            payment.setPaymentAmount(((BigDecimal) row[3]).setScale(2, RoundingMode.HALF_UP));
            // Stores the enum constant's name, not a display text.
            payment.setPaymentTypeGroup(((PaymentMethodType) row[4]).name());
            payments.add(payment);
        }
    }

    /**
     * Plugin codes with a known PaymentPluginMethod become its numeric code. "edavkibonmanual",
     * matched with exact case, becomes the FixLb29708 constant, and "creditcard" in any case
     * becomes 99999. A plugin code without a matching method falls through to the later checks,
     * and null or empty codes come back unchanged.
     */
    private String getPaymentTypeCode(String paymentTypeCode)
    {
        if (PaymentPluginMethodCodeHelper.getInstance().isPluginCode(paymentTypeCode))
        {
            PaymentPluginMethod paymentPluginMethod = PaymentPluginMethod.findCode(paymentTypeCode);
            if (paymentPluginMethod != null)
            {
                return String.valueOf(paymentPluginMethod.getNumericCode());
            }
        }

        if (!StringUtils.isEmptyOrNull(paymentTypeCode) && paymentTypeCode.equals("edavkibonmanual"))
        {
            return String.valueOf(FixLb29708.BON_MANUAL_PAYMENT_METHOD_NUMERIC_CODE);
        }

        if (!StringUtils.isEmptyOrNull(paymentTypeCode) && paymentTypeCode.equalsIgnoreCase("creditcard"))
        {
            return String.valueOf(CREDIT_CARD_NUMERIC_CODE);
        }

        return paymentTypeCode; // all other codes are used as is
    }

    private void selectArticles(Session session, SalesInterval salesInterval)
    {
        Map<ArticleUniqueKey, Article> articlesByProductId = new HashMap<ArticleUniqueKey, Article>();

        // Loads whole OrderLine entities rather than sums, because each line is merged into an
        // Article in Java.
        Query query = session.createQuery("SELECT ol FROM Invoice i JOIN i.orderLines ol\n" +
                "JOIN i.order o\n" +
                "WHERE o.vendorParty = :organizationUnit AND i.cancelled = false\n" +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", salesInterval.getDateInterval(), "i.documentTimestamp") +
                "\n");
        query.setEntity("organizationUnit", salesInterval.getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());
        List<OrderLine> orderLines = query.list();
        for (OrderLine line : orderLines)
        {
            ProductType productType = line.getProductType();
            // Lines of one product that differ in gross unit price or tax type become separate
            // articles. For example, a product sold at 2.00 and at 2.50 yields two articles.
            final ArticleUniqueKey key = new ArticleUniqueKey(productType.getId(), line.getGrossUnitPrice(), line.getTaxType());
            if (!articlesByProductId.containsKey(key))
            {
                // The first line with a given key creates the article, and later lines with an
                // equal key are added to it.
                articlesByProductId.put(key, Article.from(line, true));
            }
            else
            {
                articlesByProductId.get(key).add(line);
            }
            // Every line counts toward the gross total, whether it created an article or extended
            // one.
            grossTotal = grossTotal.add(line.getGrossTotalWithBothDiscounts());
        }
        // HashMap iteration order decides the article order, not the query order.
        articles.addAll(articlesByProductId.values());
    }

    public List<Article> getArticles()
    {
        return articles;
    }

    public Money getGrossTotal()
    {
        return grossTotal;
    }

    /**
     * Turns negative when payments exceed the gross total. For example, a total of 100.00 with
     * 60.00 paid gives 40.00. The gross total is not rounded here, while the payment amounts are.
     */
    public BigDecimal getUnpaidAmount()
    {
        return grossTotal.getAmount().subtract(getPaidAmount());
    }

    /**
     * Recomputed from the payment list on every call.
     */
    public BigDecimal getPaidAmount()
    {
        BigDecimal paid = BigDecimal.ZERO;
        for (Payment payment : payments)
        {
            paid = paid.add(payment.getPaymentAmount());
        }
        return paid;
    }

    public BigDecimal getDiscountTotal()
    {
        BigDecimal discount = BigDecimal.ZERO;
        for (Article article : articles)
        {
            discount = discount.add(article.getDiscountAmount());
        }
        return discount;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect later totals.
     */
    public List<Payment> getPayments()
    {
        return payments;
    }

    public BigDecimal getTaxTotal()
    {
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (Article article : articles)
        {
            taxTotal = taxTotal.add(article.getVatAmount());
        }
        return taxTotal;
    }

    /**
     * True only when the interval had neither order lines nor payments.
     */
    public boolean isEmpty()
    {
        return articles.isEmpty() && payments.isEmpty();
    }

    /**
     * Map key that decides which order lines merge into one article. Its equality and hash use the
     * product id, the gross unit price, and the tax type's code and percentage.
     */
    private class ArticleUniqueKey
    {

        private long productId;
        private Money grossUnitPrice;
        private String taxTypeCode;
        private BigDecimal taxTypePercentage;

        public ArticleUniqueKey(long productId, Money grossUnitPrice, TaxType taxType)
        {
            this.productId = productId;
            this.grossUnitPrice = grossUnitPrice;
            // A null tax type leaves both tax fields null, so lines without a tax type still merge
            // by product and price.
            if (taxType != null)
            {
                this.taxTypeCode = taxType.getCode();
                this.taxTypePercentage = taxType.getPercentage();
            }
        }

        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            ArticleUniqueKey that = (ArticleUniqueKey) o;

            if (productId != that.productId)
            {
                return false;
            }
            // Needs a non-null gross unit price, here and in hashCode.
            if (!grossUnitPrice.equals(that.grossUnitPrice))
            {
                return false;
            }
            if (taxTypeCode != null ? !taxTypeCode.equals(that.taxTypeCode) : that.taxTypeCode != null)
            {
                return false;
            }
            if (taxTypePercentage != null ? !taxTypePercentage.equals(that.taxTypePercentage) : that.taxTypePercentage != null)
            {
                return false;
            }

            return true;
        }

        /**
         * Uses the same fields as equals, so equal keys hash equally. The 64-bit product id is
         * folded into 32 bits with XOR.
         */
        public int hashCode()
        {
            int result = (int) (productId ^ (productId >>> 32));
            result = 31 * result + grossUnitPrice.hashCode();
            result = 31 * result + (taxTypeCode != null ? taxTypeCode.hashCode() : 0);
            result = 31 * result + (taxTypePercentage != null ? taxTypePercentage.hashCode() : 0);
            return result;
        }
    }
}
