/*
 * Collects one organization unit's sales over a sales interval, loaded in the constructor by two
 * HQL queries over non-cancelled invoices. Order lines are merged into Article entries keyed by
 * product, gross unit price and tax type, and their discounted gross totals add up into
 * grossTotal. Payments are summed per payment method by the database. Paid, unpaid, discount and
 * tax totals are computed again from these lists on every call.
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
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public class RevenueData {
    /**
     * Filled once from the map's values, so article order follows HashMap iteration and is not
     * stable.
     */
    private final List<Article> articles = new ArrayList<Article>();
    private final List<Payment> payments = new ArrayList<Payment>();
    /**
     * Starts at zero and changes only inside selectArticles.
     */
    private Money grossTotal = Money.ZERO;

    public RevenueData(Session session, SalesInterval salesInterval) {
        // Both queries run in the caller's session during construction; a Hibernate failure stops
        // construction.
        selectArticles(session, salesInterval);
        selectPayments(session, salesInterval);
    }

    private void selectPayments(Session session, SalesInterval salesInterval) {
        // Grouping by the payment method columns gives one row per method, with its amounts summed
        // in the order currency.
        Query query = session.createQuery(
                "SELECT p.paymentMethod.id, p.paymentMethod.code, p.paymentMethod.name, "
                        + "SUM(p.moneyPaidInOrderCurrency.amount), p.paymentMethod.type FROM "
                        + "AcceptedPayment p  JOIN p.invoice i JOIN p.order o "
                        + "WHERE o.vendorParty = :organizationUnit "
                        + "AND i.cancelled = false "
                        + DateTimeInterval.Hql.createDateIntervalCondition("AND",
                                salesInterval.getDateInterval(),
                                "i.documentTimestamp") + " "
                        + "GROUP BY p.paymentMethod.id, p.paymentMethod.code, "
                        + "p.paymentMethod.name, p.paymentMethod.type ");

        query.setEntity("organizationUnit", salesInterval.getOrganizationUnit());
        // Binds the parameters that createDateIntervalCondition wrote into the query text, so both
        // calls must use the same interval.
        DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());

        // Row columns follow the SELECT order; code, name, sum and type are read from positions 1
        // to 4.
        for (Object[] row : (List<Object[]>) query.list()) {
            Payment payment = new Payment();
            payment.setPaymentTypeCode((String) row[1]);
            payment.setPaymentTypeName((String) row[2]);
            // Rounded half-up to two decimals, e.g. 12.345 becomes 12.35; getPaidAmount sums these
            // rounded values.
            payment.setPaymentAmount(((BigDecimal) row[3]).setScale(2, RoundingMode.HALF_UP));
            // Stored as the enum constant's name.
            payment.setPaymentTypeGroup(((PaymentMethodType) row[4]).name());
            payments.add(payment);
        }
    }

    private void selectArticles(Session session, SalesInterval salesInterval) {
        Map<ArticleUniqueKey, Article> articlesByProductId = new HashMap<ArticleUniqueKey, Article>();
        // Loads whole OrderLine entities, one per line of each matching invoice.
        Query query = session.createQuery(
                "SELECT ol FROM Invoice i JOIN i.orderLines ol\n"
                + "JOIN i.order o\n" + "WHERE o.vendorParty = :organizationUnit "
                + "AND i.cancelled = false\n" + DateTimeInterval.Hql.createDateIntervalCondition("AND",
                        salesInterval.getDateInterval(),
                        "i.documentTimestamp") + "\n");

        query.setEntity("organizationUnit", salesInterval.getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());

        List<OrderLine> orderLines = query.list();

        for (OrderLine line : orderLines) {
            ProductType productType = line.getProductType();
            // Lines of the same product at a different price or tax type become separate articles.
            ArticleUniqueKey key = new ArticleUniqueKey(productType.getId(),
                    line.getGrossUnitPrice(), line.getTaxType());

            if (!articlesByProductId.containsKey(key)) {
                // The first line with a key creates the Article; later lines with that key are
                // added to it.
                articlesByProductId.put(key, Article.from(line, true));
            } else {
                articlesByProductId.get(key).add(line);
            }

            // Every line adds to the total, whether or not it started a new article.
            grossTotal = grossTotal.add(line.getGrossTotalWithBothDiscounts());
        }

        articles.addAll(articlesByProductId.values());
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<Article> getArticles() {
        return articles;
    }

    public Money getGrossTotal() {
        return grossTotal;
    }

    public BigDecimal getUnpaidAmount() {
        // Example: a gross total of 100.00 with payments of 60.00 and 30.00 gives 10.00; an
        // overpayment gives a negative result.
        return grossTotal.getAmount().subtract(getPaidAmount());
    }

    public BigDecimal getPaidAmount() {
        BigDecimal paid = BigDecimal.ZERO;
        for (Payment payment : payments) {
            paid = paid.add(payment.getPaymentAmount());
        }
        return paid;
    }

    public BigDecimal getDiscountTotal() {
        BigDecimal discount = BigDecimal.ZERO;
        for (Article article : articles) {
            discount = discount.add(article.getDiscountAmount());
        }
        return discount;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    public BigDecimal getTaxTotal() {
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (Article article : articles) {
            taxTotal = taxTotal.add(article.getVatAmount());
        }
        return taxTotal;
    }

    /**
     * True only when both queries returned nothing; articles without payments, or payments without
     * articles, count as data.
     */
    public boolean isEmpty() {
        return articles.isEmpty() && payments.isEmpty();
    }

    /**
     * Equality covers product id, gross unit price, tax code and tax percentage, and hashCode uses
     * the same fields, so the key works in a HashMap.
     */
    private class ArticleUniqueKey {
        private long productId;
        private Money grossUnitPrice;
        private String taxTypeCode;
        private BigDecimal taxTypePercentage;

        public ArticleUniqueKey(long productId, Money grossUnitPrice, TaxType taxType) {
            this.productId = productId;
            this.grossUnitPrice = grossUnitPrice;
            // A line without a tax type leaves both tax fields null, and such keys match each
            // other on those fields.
            if (taxType != null) {
                this.taxTypeCode = taxType.getCode();
                this.taxTypePercentage = taxType.getPercentage();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArticleUniqueKey that = (ArticleUniqueKey) o;

            if (productId != that.productId) return false;
            if (!grossUnitPrice.equals(that.grossUnitPrice)) return false;
            if (taxTypeCode != null ? !taxTypeCode.equals(that.taxTypeCode) : that.taxTypeCode != null)
                return false;
            // BigDecimal.equals also compares scale, so percentages of 22.0 and 22.00 give
            // different keys.
            return !(taxTypePercentage != null ? !taxTypePercentage.equals(that.taxTypePercentage) : that.taxTypePercentage != null);
        }

        @Override
        public int hashCode() {
            // Folds the long id into an int by XOR of its high and low halves, then mixes in each
            // field with the multiplier 31.
            int result = (int) (productId ^ (productId >>> 32));
            result = 31 * result + grossUnitPrice.hashCode();
            result = 31 * result + (taxTypeCode != null ? taxTypeCode.hashCode() : 0);
            result = 31 * result + (taxTypePercentage != null ? taxTypePercentage.hashCode() : 0);
            return result;
        }
    }
}
