/*
 * Collects the sales of one organization unit over a date interval from Hibernate. Order lines are
 * merged into articles, and payment amounts are summed per payment method. Both queries count only
 * non-cancelled invoices whose document timestamp falls in the interval. All the work runs in the
 * constructor, so the object is a snapshot: later getters only sum over the lists it filled. The
 * gross total is built up only while articles are selected.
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

@SuppressWarnings("unused")
public class RevenueData {
	
	/**
	 * The getters return these lists themselves, so a caller that modifies them changes the totals
	 * reported afterwards.
	 */
	private final List<Article> articles = new ArrayList<Article>();
	private final List<Payment> payments = new ArrayList<Payment>();
	/**
	 * Starts at Money.ZERO, so it stays zero when the interval has no order lines.
	 */
	private Money grossTotal = Money.ZERO;
	
	public RevenueData(Session session, SalesInterval salesInterval) {
		selectArticles(session, salesInterval);
		selectPayments(session, salesInterval);
	}

	/**
	 * Runs one grouped query, so each payment method gives one Payment whose amount is the sum of
	 * all its accepted payments.
	 */
	private void selectPayments(Session session, SalesInterval salesInterval) {
		Query query = session.createQuery(
	        "SELECT p.paymentMethod.id, p.paymentMethod.code, p.paymentMethod.name, " +
	            "SUM(p.moneyPaidInOrderCurrency.amount), p.paymentMethod.type " +
        	"FROM AcceptedPayment p " +
	        " JOIN p.invoice i " +
				"JOIN p.order o " +
	        "WHERE o.vendorParty = :organizationUnit AND i.cancelled = false " +
				 DateTimeInterval.Hql.createDateIntervalCondition("AND", salesInterval.getDateInterval(), "i.documentTimestamp") + " " +
	        "GROUP BY " +
	           "p.paymentMethod.id, p.paymentMethod.code, p.paymentMethod.name, p.paymentMethod.type ");
		// The named parameter and the interval parameters must both be bound here, because the HQL
		// string already holds the placeholders that createDateIntervalCondition produced.
		query.setEntity("organizationUnit", salesInterval.getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());
		// Row columns follow the SELECT order: 0 id, 1 code, 2 name, 3 summed amount, 4 method
		// type. The id is used only for grouping.
		for(Object[] row : (List<Object[]>)query.list()){
			Payment payment = new Payment();
			payment.setPaymentTypeCode((String)row[1]);
			payment.setPaymentTypeName((String)row[2]);
			// Rounds to two decimals, half up; for example a sum of 12.345 becomes 12.35 and
			// 12.344 becomes 12.34.
			payment.setPaymentAmount(((BigDecimal)row[3]).setScale(2, RoundingMode.HALF_UP));
			// The enum constant name of the method type is stored as the payment type group.
			payment.setPaymentTypeGroup(((PaymentMethodType)row[4]).name());
			payments.add(payment);
		}
	}

	private void selectArticles(Session session, SalesInterval salesInterval) {
		// The map is keyed by product id, gross unit price and tax type, not by product id alone.
		Map<ArticleUniqueKey, Article> articlesByProductId = new HashMap<ArticleUniqueKey, Article>();
		Query query = session.createQuery(
			"SELECT ol FROM Invoice i JOIN i.orderLines ol\n" +
			"JOIN i.order o\n" +
			"WHERE o.vendorParty = :organizationUnit AND i.cancelled = false\n" +
			DateTimeInterval.Hql.createDateIntervalCondition("AND", salesInterval.getDateInterval(), "i.documentTimestamp") + "\n");
		query.setEntity("organizationUnit", salesInterval.getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());
		List<OrderLine> orderLines = (List<OrderLine>)query.list();
		for(OrderLine line : orderLines){
			ProductType productType = line.getProductType();
			// Example: two lines of the same product at 2.50 with the same tax type share a key,
			// while a third line at 3.00 gets its own article.
			ArticleUniqueKey key = new ArticleUniqueKey(productType.getId(), line.getGrossUnitPrice(), line.getTaxType());
			// The first line for a key creates the article through Article.from, and each later
			// line with the same key is added to it.
			if(!articlesByProductId.containsKey(key)){
				articlesByProductId.put(key, Article.from(line));
			} else { 
				articlesByProductId.get(key).add(line);
			}
			// Every line adds its gross total after both discounts, whether or not it was merged
			// into an existing article.
			grossTotal = grossTotal.add(line.getGrossTotalWithBothDiscounts());
		}
		// Articles come out in HashMap order, which is not the order of the order lines.
		articles.addAll(articlesByProductId.values());
	}
	
	public List<Article> getArticles() { return articles; }
	public Money getGrossTotal() { return grossTotal; }
	/**
	 * Example: a gross total of 100.00 and payments of 60.00 and 30.00 give 10.00. Overpayment
	 * gives a negative result.
	 */
	public BigDecimal getUnpaidAmount() { return grossTotal.getAmount().subtract(getPaidAmount()); }
	/**
	 * Sums the already rounded payment amounts, and gives zero when there are no payments.
	 */
	public BigDecimal getPaidAmount() { 
		BigDecimal paid = BigDecimal.ZERO;
		for(Payment payment : payments) {
			paid = paid.add(payment.getPaymentAmount());
		}
		return paid;
	}
	/**
	 * Adds up the discount amount that each merged article reports.
	 */
	public BigDecimal getDiscountTotal() {
		BigDecimal discount = BigDecimal.ZERO;
		for(Article article : articles) {
			discount = discount.add(article.getDiscountAmount());
		}
		return discount;
	}
	public List<Payment> getPayments() { return payments; }
	/**
	 * Adds up the VAT amount that each merged article reports, and gives zero when there are no
	 * articles.
	 */
	public BigDecimal getTaxTotal() {
		BigDecimal taxTotal = BigDecimal.ZERO;
		for(Article article : articles) {
			taxTotal = taxTotal.add(article.getVatAmount());
		}
		return taxTotal;
	}
	/**
	 * Returns true only when the interval has neither order lines nor payments.
	 */
	public boolean isEmpty() { return articles.isEmpty() && payments.isEmpty(); }
	
	// Order lines sharing product, gross unit price and tax type are merged into one article.
	private class ArticleUniqueKey {
		private long productId;
		private Money grossUnitPrice;
		private String taxTypeCode;
		private BigDecimal taxTypePercentage;
		/**
		 * A null tax type leaves both tax fields null, so all tax-less lines of one product and
		 * price merge together.
		 */
		public ArticleUniqueKey(long productId, Money grossUnitPrice, TaxType taxType) {
			this.productId = productId;
			this.grossUnitPrice = grossUnitPrice;
			if(taxType!=null){
				this.taxTypeCode = taxType.getCode();
				this.taxTypePercentage = taxType.getPercentage();
			}
		}
		/**
		 * Compares the tax percentage with BigDecimal.equals, which also compares scale, so 22.0
		 * and 22.00 give different keys.
		 */
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ArticleUniqueKey that = (ArticleUniqueKey) o;

			if (productId != that.productId) return false;
			// grossUnitPrice is dereferenced without a null check, so every order line must have a
			// gross unit price.
			if (!grossUnitPrice.equals(that.grossUnitPrice)) return false;
			if (taxTypeCode != null ? !taxTypeCode.equals(that.taxTypeCode) : that.taxTypeCode != null) return false;
			return taxTypePercentage != null ? taxTypePercentage.equals(that.taxTypePercentage) : that.taxTypePercentage == null;

		}
		@Override public int hashCode() {
			// Folds the 64-bit product id into an int by XOR-ing its high and low halves, then
			// mixes in the other fields with the factor 31, matching the fields equals compares.
			int result = (int) (productId ^ (productId >>> 32));
			result = 31 * result + grossUnitPrice.hashCode();
			result = 31 * result + (taxTypeCode != null ? taxTypeCode.hashCode() : 0);
			result = 31 * result + (taxTypePercentage != null ? taxTypePercentage.hashCode() : 0);
			return result;
		}
	}
	
}
