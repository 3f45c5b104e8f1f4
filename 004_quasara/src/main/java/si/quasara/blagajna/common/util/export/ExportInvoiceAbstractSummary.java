/*
 * Accumulates export data for one invoice. The constructor sets identity, dates, currency,
 * reference and the purchaser and vendor summaries, and the gross amount starts at zero. Each
 * addLine call adds its gross amount to that total and spreads the line into summaries by tax
 * type, product type type, product type group and bookkeeping account. updatePayments feeds
 * payments into an ExportPayments collector. Net amount, paid status and market region are derived
 * from these on read, subclasses answer isVatInvoice, and instances sort newest document first.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.util.StringUtils;

public abstract class ExportInvoiceAbstractSummary extends ExportSummary implements Comparable<ExportInvoiceSummary> {

	private Long id;
	private Long orderId;
	private DocumentNumber number;
	private Date documentTimestamp;
	private Date paymentDueDate;

	/**
	 * Payments are kept apart from the line totals and only meet them in isPayed.
	 */
	private ExportPayments exportPayments = new ExportPayments();
	/**
	 * Keyed by tax type id, with a null key for lines that have no tax type; only VAT-deductible
	 * lines land here.
	 */
	private Map<Long, ExportTaxSummary> taxesSummaries = new HashMap<Long, ExportTaxSummary>();

	private Map<Long, ExportProductTypeGroupSummary> productTypeGroupsSummaries = new HashMap<Long, ExportProductTypeGroupSummary>();

	private Map<ProductTypeType, ExportProductTypeTypeSummary> productTypeTypeSummaries = new HashMap<ProductTypeType, ExportProductTypeTypeSummary>();
	
	/**
	 * Keyed by account code; lines added without an account collect under the null key, which
	 * HashMap allows.
	 */
	private Map<String, ExportBookKeepingAccountSummary> bookKeepingAccountTypeSummaries = new HashMap<String, ExportBookKeepingAccountSummary>();
	
	private BigDecimal grossAmount;
	private Currency currency;
	private String reference;
	
	private ExportPartySummary purchaserSummary;
	private ExportPartySummary vendorSummary;
	/**
	 * When set, this replaces the document timestamp as the bookkeeping date.
	 */
	private Date vatTimestamp;
	

	public ExportInvoiceAbstractSummary(Long id, Long orderId, DocumentNumber number, Date documentTimestamp,
			Date paymentDueDate, Date vatTimestamp, Currency currency, String reference, ExportPartySummary purchaserSummary, 
			ExportPartySummary vendorSummary) {
		super();
		this.id = id;
		this.orderId = orderId;
		this.number = number;
		this.documentTimestamp = documentTimestamp;
		this.paymentDueDate = paymentDueDate;
		// Starts at zero so the first addLine has a value to add to.
		this.grossAmount = BigDecimal.ZERO;
		this.currency = currency;
		this.reference = reference;
		this.purchaserSummary = purchaserSummary;
		this.vendorSummary = vendorSummary;
		this.vatTimestamp = vatTimestamp;
	}

	public abstract Boolean isVatInvoice();
	
	/**
	 * A null or empty list leaves payments unchanged; summariseByMethod is passed through to every
	 * addPayment call.
	 */
	public void updatePayments(List<ExportPaymentSummary> payments, boolean summariseByMethod) {
		if (payments != null && !payments.isEmpty()) {
			for (ExportPaymentSummary paymentSummary : payments) {
				exportPayments.addPayment(paymentSummary, summariseByMethod);
			}
		}
	}

	public void addLine(Long invoiceId, BigDecimal grossAmount, TaxType taxType, ProductTypeType productTypeType,
			Long productTypeGroupId, String productTypeGroupName, String productTypeGroupCode, boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries) {
		// Shorthand for a line with no bookkeeping account.
		addLine(invoiceId, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode, excludeProductGroupsSummariesFromProductTypeTypeSummaries, null);
	}

	public void addLine(Long invoiceId, BigDecimal grossAmount, TaxType taxType, ProductTypeType productTypeType,
			Long productTypeGroupId, String productTypeGroupName, String productTypeGroupCode, boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries, String bookKeppingAccount) {
		// Lines added without the flag count as VAT-deductible.
		addLine(invoiceId, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode, excludeProductGroupsSummariesFromProductTypeTypeSummaries, bookKeppingAccount, true);
	}
	
	public void addLine(Long invoiceId, BigDecimal grossAmount, TaxType taxType, ProductTypeType productTypeType,
			Long productTypeGroupId, String productTypeGroupName, String productTypeGroupCode, boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries, String bookKeppingAccount, boolean vatDeductible) {
		// The invoice gross total includes every line, deductible or not, so it can exceed the
		// gross held in the tax summaries.
		this.grossAmount = this.grossAmount.add(grossAmount);

		addToSummaries(invoiceId, grossAmount, taxType, productTypeType, productTypeGroupId, productTypeGroupName, productTypeGroupCode, excludeProductGroupsSummariesFromProductTypeTypeSummaries, bookKeppingAccount, vatDeductible);
	}

	private void addToSummaries(Long invoiceId, BigDecimal grossAmount, TaxType taxType, ProductTypeType productTypeType,
			Long productTypeGroupId, String productTypeGroupName, String productTypeGroupCode, boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries, String bookKeppingAccount, boolean vatDeductible) {
		// Non-deductible lines skip the tax summaries, which keeps them out of getNetAmount, but
		// they still reach the product and account summaries.
		if (vatDeductible)
			addToTaxTypeSummaries(invoiceId, grossAmount, taxType);

		// With the flag set, a line goes to exactly one product summary: its group when it has
		// one, otherwise its product type type. Without the flag it goes to both, and each helper
		// skips a null key. For example, a line with group 7 and type T reaches only group 7 when
		// the flag is set, and both summaries otherwise.
		if (excludeProductGroupsSummariesFromProductTypeTypeSummaries) {
			if (productTypeGroupId == null) {
				addToProductTypeTypeSummaries(invoiceId, grossAmount, productTypeType, taxType);
			} else {
				addToProductTypeGroupsSummaries(invoiceId, grossAmount, productTypeGroupId, productTypeGroupName, productTypeGroupCode, taxType);
			}
		} else {
			addToProductTypeTypeSummaries(invoiceId, grossAmount, productTypeType, taxType);
			addToProductTypeGroupsSummaries(invoiceId, grossAmount, productTypeGroupId, productTypeGroupName, productTypeGroupCode, taxType);
		}
		
		addToBookKeepingAccountSummaries(invoiceId, grossAmount, taxType, bookKeppingAccount, vatDeductible);
	}

	private void addToTaxTypeSummaries(Long invoiceId, BigDecimal grossAmount, TaxType taxType) {
		// A missing tax type becomes a null map key rather than an error.
		Long taxTypeId = taxType == null ? null : taxType.getId();
		
		if (taxesSummaries.containsKey(taxTypeId)) {
			ExportTaxSummary taxSummary = taxesSummaries.get(taxTypeId);
			taxSummary.addAmount(grossAmount);
		} else {
			// The summary keeps the invoice id of the first line that created it.
			taxesSummaries.put(taxTypeId, new ExportTaxSummary(invoiceId, taxType, grossAmount));
		}
	}

	private void addToProductTypeTypeSummaries(Long id, BigDecimal grossAmount, ProductTypeType productTypeType,
			TaxType taxType) {
		// Lines without a product type type are left out of these summaries.
		if (productTypeType != null) {
			if (productTypeTypeSummaries.containsKey(productTypeType)) {
				ExportProductTypeTypeSummary productTypeTypeSummary = productTypeTypeSummaries
						.get(productTypeType);
				productTypeTypeSummary.addAmounts(grossAmount, taxType);
			} else {
				productTypeTypeSummaries.put(productTypeType, new ExportProductTypeTypeSummary(id, productTypeType,
						taxType, grossAmount));
			}
		}
	}

	private void addToProductTypeGroupsSummaries(Long id, BigDecimal grossAmount, Long productTypeGroupId,
			String productTypeGroupName, String productTypeGroupCode, TaxType taxType) {
		// Lines without a group id are dropped here; in the branch without the flag, such lines
		// still reach the product type type summary.
		if (productTypeGroupId != null) {
			if (productTypeGroupsSummaries.containsKey(productTypeGroupId)) {
				ExportProductTypeGroupSummary productTypeGroupSummary = productTypeGroupsSummaries
						.get(productTypeGroupId);
				productTypeGroupSummary.addAmounts(grossAmount, taxType);
			} else {
				productTypeGroupsSummaries.put(productTypeGroupId, new ExportProductTypeGroupSummary(id,
						productTypeGroupId, productTypeGroupName, productTypeGroupCode, taxType, grossAmount));
			}
		}
	}
	
	private void addToBookKeepingAccountSummaries(Long id, BigDecimal grossAmount, TaxType taxType,
			String bookKeepingAccount, boolean vatDeductible) {
		// One summary per account for the whole invoice; it splits its amounts further by tax type
		// and deductibility.
		if (bookKeepingAccountTypeSummaries.containsKey(bookKeepingAccount)) {
			ExportBookKeepingAccountSummary bookKeepingAccountTypeSummary = bookKeepingAccountTypeSummaries.get(bookKeepingAccount);
			bookKeepingAccountTypeSummary.addAmounts(grossAmount, taxType, vatDeductible);
		} else {
			bookKeepingAccountTypeSummaries.put(bookKeepingAccount,
				new ExportBookKeepingAccountSummary(id, bookKeepingAccount, taxType, grossAmount, vatDeductible));
		}		
	}

	public ExportPayments getPayments() {
		return exportPayments;
	}

	/**
	 * Returns the map's live values view, so later addLine calls show through it.
	 */
	public Collection<ExportTaxSummary> getTaxesSummaries() {
		return taxesSummaries.values();
	}

	public Map<Long, ExportProductTypeGroupSummary> getProductTypeGroupsSummaries() {
		return productTypeGroupsSummaries;
	}

	public Map<ProductTypeType, ExportProductTypeTypeSummary> getProductTypeTypeSummaries() {
		return productTypeTypeSummaries;
	}
	
	public Map<String, ExportBookKeepingAccountSummary> getBookKeepingAccountTypeSummaries() {
		return bookKeepingAccountTypeSummaries;
	}

	public Long getId() {
		return id;
	}

	public DocumentNumber getNumber() {
		return number;
	}

	public Date getDocumentTimestamp() {
		return documentTimestamp;
	}
	
	/**
	 * Prefers the VAT timestamp and falls back to the document timestamp when it is null.
	 */
	public Date getBookKeepingDocumentTimestamp() {
		return vatTimestamp == null ? documentTimestamp : vatTimestamp;
	}

	public Date getPaymentDueDate() {
		return paymentDueDate;
	}

	/**
	 * Sums the net amounts of the tax summaries, so only deductible lines count; an invoice
	 * without lines gives zero.
	 */
	public BigDecimal getNetAmount() {
		BigDecimal netAmount = BigDecimal.ZERO;

		for (ExportTaxSummary summary : taxesSummaries.values()) {
			netAmount = netAmount.add(summary.getNetAmount());
		}

		return netAmount;
	}

	public BigDecimal getGrossAmount() {
		return grossAmount;
	}

	public Currency getCurrency() {
		return currency;
	}
	
	public String getReference() {
		return reference;
	}
	
	public Long getPurchaserId() {
		return purchaserSummary == null ? null : purchaserSummary.getId();
	}
	
	public String getPurchaserCode() {
		return purchaserSummary == null ? null : purchaserSummary.getCode();
	}
	
	public String getPurchaserName() {
		return purchaserSummary == null ? null : purchaserSummary.getName();
	}
	
	public String getPurchaserVATId() {
		return purchaserSummary == null ? null : purchaserSummary.getVatId();
	}
	
	public VatLiableType getPurchaserVatLiableType() {
		return purchaserSummary == null ? null : purchaserSummary.getVatLiableType();
	}
	
	public String getPurchaserEMSO() {
		return purchaserSummary == null ? null : purchaserSummary.getEmso();
	}
	
	public Country getPurchaserCountry() {
		return purchaserSummary == null ? null : purchaserSummary.getCountry();
	}
	
	public String getPurchaserAddressLine() {
		return purchaserSummary == null ? null : purchaserSummary.getAddressLine();
	}
	
	public String getPurchaserCity() {
		return purchaserSummary == null ? null : purchaserSummary.getCity();
	}
	
	public String getPurchaserZipCode() {
		return purchaserSummary == null ? null : purchaserSummary.getZipCode();
	}
	
	public Boolean isPurchaserOrganization() {
		return purchaserSummary == null ? null : purchaserSummary.isPurchaserOrganization();
	}
	
	public Long getVendorId() {
		return vendorSummary == null ? null : vendorSummary.getId();
	}
	
	public String getVendorCode() {
		return vendorSummary == null ? null : vendorSummary.getCode();
	}
	
	public String getVendorName() {
		return vendorSummary == null ? null : vendorSummary.getName();
	}
	
	public VatLiableType getVendorVatLiableType() {
		return vendorSummary == null ? null : vendorSummary.getVatLiableType();
	}
	
	public Country getVendorCountry() {
		return vendorSummary == null ? null : vendorSummary.getCountry();
	}
	
	/**
	 * A null id skips the query and returns an empty list; otherwise the lines come back ordered
	 * by line number.
	 */
	public List<OrderLine> getOrderLines(Session session) {
		if (id != null) {
			Query query = session.createQuery("SELECT ol FROM Invoice i JOIN i.orderLines ol WHERE i.id = :invoiceId ORDER BY i.documentTimestamp, ol.lineNumber");
			query.setLong("invoiceId", id);
			return query.list();
		} else {
			return new ArrayList<OrderLine>();
		}
	}
	
	public boolean isDomestic() {
		return MarketRegion.DOMESTIC.equals(getMarketRegion());
	}
	
	/**
	 * Derived from the purchaser's country, which is null when there is no purchaser summary;
	 * isDomestic relies on this.
	 */
	public MarketRegion getMarketRegion() {
		return MarketRegion.fromCountry(getPurchaserCountry());
	}
	
	/**
	 * Paid when gross is at most the total paid: gross 100 with 100 paid is true, with 99.99 paid
	 * it is false, and an overpayment also counts as paid.
	 */
	public boolean isPayed() {
		return getGrossAmount().compareTo(getPayments().getTotalPaidAmount()) <= 0;
	}

	/**
	 * The arguments are reversed, comparing the other invoice to this one, so later document
	 * timestamps sort first. Equal timestamps fall back to the ids passed through
	 * StringUtils.emptyIfNull, also reversed. Both timestamps must be non-null.
	 */
	@Override
	public int compareTo(ExportInvoiceSummary o) {
		int timestampCompareResult = o.getDocumentTimestamp().compareTo(getDocumentTimestamp());

		if (timestampCompareResult == 0) {
			return StringUtils.emptyIfNull(o.getId()).compareTo(StringUtils.emptyIfNull(getId()));
		} else {
			return timestampCompareResult;
		}
	}
	
	/**
	 * Replacing the purchaser changes every getPurchaser getter, hasPurchaser and the market
	 * region at once.
	 */
	public void setPurchaser(ExportPartySummary purchaser) {
		this.purchaserSummary = purchaser;
	}
	
	public ExportPartySummary getPurchaserSummary() {
		return purchaserSummary;
	}
	
	public ExportPartySummary getVendorSummary() {
		return vendorSummary;
	}
	
	public boolean hasPurchaser() {
		return getPurchaserSummary() != null;
	}

	public Long getOrderId() {
		return orderId;
	}
}
