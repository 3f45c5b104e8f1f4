/*
 * Holds one aggregated result line of the purchaser sale report and exposes it through getters
 * that the report's data source reads by field name. The constructor replaces a missing purchaser
 * with a fixed id and a localized label. Money getters combine the stored totals with the row
 * currency. compareTo orders rows by gross total or by a collated text key, depending on the sort
 * order passed in.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class PurchaserSaleReportRow implements Comparable<PurchaserSaleReportRow>{

	private Long productTypeId;
	private String productTypeName;
	private BigDecimal amount;
	private BigDecimal price;
	private BigDecimal priceWithoutVAT;
	private Currency currency;
	private String metric;
	private Long productTypeGroupId;
	private String productTypeGroupName;
	private Long purchaserId;
	private String purchaserName;
	private Long orgUnitId;
	private String orgUnitName;
	private BigDecimal inventoryValue;
	private DocumentType documentType;
	/**
	 * Every row carries the sort order chosen for the report, so compareTo gives a consistent
	 * order only when all compared rows share the same value.
	 */
	private PurchaserSaleReportOrder sortOrder;

	public PurchaserSaleReportRow(Long productTypeId, String productTypeName, BigDecimal amount, String metric, Long productTypeGroupId,
	                              String productTypeGroupName, BigDecimal price, BigDecimal priceWithoutVAT, Currency currency,
	                              Long purchaserId, String purchaserName, Long orgUnitId, String orgUnitName, BigDecimal inventoryValue, 
								  DocumentType documentType, PurchaserSaleReportOrder sortOrder) {
		super();
		this.productTypeId = productTypeId;
		this.productTypeName = productTypeName;
		this.amount = amount;
		this.price = price;
		this.priceWithoutVAT = priceWithoutVAT;
		this.currency = currency;
		this.metric = metric;
		this.productTypeGroupId = productTypeGroupId;
		this.productTypeGroupName = productTypeGroupName;
		// Orders without a purchaser come from the left join with null id and name. They get id -1
		// and a localized label, so they sort and print as one named group.
		this.purchaserId = purchaserId == null ? -1L : purchaserId;
		this.purchaserName = purchaserName == null ? I18n.i18n("PurchaserSaleReportRow.NoPurchaser", "* No purchaser") : purchaserName;
		this.orgUnitId = orgUnitId;
		this.orgUnitName = orgUnitName;
		this.inventoryValue = inventoryValue;
		this.documentType = documentType;
		this.sortOrder = sortOrder;
	}

	public Long getProductTypeId() {
		return productTypeId;
	}

	public String getProductTypeName() {
		return productTypeName;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * A new Money is built on each call, and the same holds for the other money getters. The
	 * currency is the one grouped on in the query, so all totals in a row share it.
	 */
	public Money getPrice() {
		return new Money(price, getCurrency());
	}
	
	public Money getPriceWithoutVAT() {
		return new Money(priceWithoutVAT, getCurrency());
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getMetric() {
		return metric;
	}

	public Long getProductTypeGroupId() {
		return productTypeGroupId;
	}

	public String getProductTypeGroupName() {
		return productTypeGroupName;
	}

	public Long getPurchaserId() {
		return purchaserId;
	}

	public String getPurchaserName() {
		return purchaserName;
	}

	public Long getOrgUnitId() {
		return orgUnitId;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}
	
	public String getDocumentTypeName() {
		return documentType.toLocalizedString(true);
	}
	
	public Money getDeltaPrice() {
		// The result is the net total minus the rounded inventory value, in the row's currency.
		// For example, a net total of 120 with an inventory value of 80 gives 40. When
		// inventoryValue is null (delta price off), the full net total is returned.
		return (inventoryValue == null ? getPriceWithoutVAT() : getPriceWithoutVAT().subtract(new Money(inventoryValue, getCurrency()).round()));
	}

	@Override
	public int compareTo(PurchaserSaleReportRow o) {
		// Gross totals decide the order only under BY_MONEY_AMOUNT and only when they differ.
		// Equal totals, and every comparison under BY_PURCHASER_NAME, fall through to the text
		// comparison.
		int priceComparator = getPrice().compareTo(o.getPrice());
		if (sortOrder == PurchaserSaleReportOrder.BY_MONEY_AMOUNT && priceComparator != 0) {
			return priceComparator;
		} else {
			return compareByPurchaser(o);
		}
	}

	private int compareByPurchaser(PurchaserSaleReportRow o) {
		Collator collator = Collator.getInstance();
		// PRIMARY strength compares base letters only, so names that differ just in case or
		// accents count as equal.
		collator.setStrength(Collator.PRIMARY);
		// The key joins org unit, purchaser, document type and product names in that order, with
		// nulls as empty strings. The rows therefore group by unit first, then purchaser, then
		// type, then product.
		return collator.compare(
				StringUtils.emptyIfNull(getOrgUnitName()) + StringUtils.emptyIfNull(getPurchaserName()) + StringUtils.emptyIfNull(getDocumentTypeName()) + StringUtils.emptyIfNull(getProductTypeName()), 
				StringUtils.emptyIfNull(o.getOrgUnitName()) + StringUtils.emptyIfNull(o.getPurchaserName()) + StringUtils.emptyIfNull(o.getDocumentTypeName()) + StringUtils.emptyIfNull(o.getProductTypeName()));
	}
}
