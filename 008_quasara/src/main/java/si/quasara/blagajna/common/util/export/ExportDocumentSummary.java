/*
 * Accumulates one exported document's lines into a running gross total and four keyed breakdowns:
 * by tax type, by product type group, by product type type and by bookkeeping account. A subclass
 * constructor supplies the starting gross amount, and then addLine is called once per line. The
 * shorter addLine overloads fill in a null bookkeeping account and a deductible flag of true, then
 * reach the full form, which adds to the total and hands the line to addToSummaries. Each
 * breakdown map creates an entry on the first amount for a key and adds to that entry afterwards.
 * Purchaser and vendor details are read through getters that return null when there is no party
 * summary.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.util.StringUtils;

public abstract class ExportDocumentSummary extends ExportSummary implements Comparable<ExportDocumentSummary> {
	private Long id;
	private Long orderId;
	private DocumentNumber number;
	private Date documentTimestamp;
	private Date vatTimestamp;
	/**
	 * Running document total: it starts at the constructor value and grows on every addLine, so it
	 * must not be null.
	 */
	private BigDecimal grossAmount;
	private Currency currency;
	private ExportPartySummary purchaserSummary;
	private ExportPartySummary vendorSummary;

	/**
	 * Keyed by tax type id, with a null key when a line has no tax type (HashMap allows it). Only
	 * VAT-deductible lines reach this map.
	 */
	private Map<Long, ExportTaxSummary> taxesSummaries = new HashMap<Long, ExportTaxSummary>();
	/**
	 * Keyed by product type group id; lines without a group id are skipped.
	 */
	private Map<Long, ExportProductTypeGroupSummary> productTypeGroupsSummaries = new HashMap<Long, ExportProductTypeGroupSummary>();
	/**
	 * Lines with a null product type type are skipped.
	 */
	private Map<ProductTypeType, ExportProductTypeTypeSummary> productTypeTypeSummaries = new HashMap<ProductTypeType, ExportProductTypeTypeSummary>();
	/**
	 * Keyed by account string. The shorter addLine overloads pass a null account, so their lines
	 * collect under the null key.
	 */
	private Map<String, ExportBookKeepingAccountSummary> bookKeepingAccountTypeSummaries = new HashMap<String, ExportBookKeepingAccountSummary>();
	

	public ExportDocumentSummary(
			Long id,
			Long orderId,
			DocumentNumber number,
			Date documentTimestamp,
			Date vatTimestamp,
			BigDecimal grossAmount,
			Currency currency,
			ExportPartySummary purchaserSummary,
			ExportPartySummary vendorSummary) {
		super();
		this.id = id;
		this.orderId = orderId;
		this.number = number;
		this.documentTimestamp = documentTimestamp;
		this.vatTimestamp = vatTimestamp;
		this.grossAmount = grossAmount;
		this.currency = currency;
		this.purchaserSummary = purchaserSummary;
		this.vendorSummary = vendorSummary;
	}

	/**
	 * Delegates with a null bookkeeping account, so the line is still booked, under the null-key
	 * account entry.
	 */
	public void addLine(
			Long invoiceId,
				BigDecimal grossAmount,
				TaxType taxType,
				ProductTypeType productTypeType,
				Long productTypeGroupId,
				String productTypeGroupName,
				String productTypeGroupCode,
				boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries
		) {
		this.addLine(
				invoiceId,
				grossAmount,
				taxType,
				productTypeType,
				productTypeGroupId,
      productTypeGroupName,
      productTypeGroupCode,
				excludeProductGroupsSummariesFromProductTypeTypeSummaries,
				null
				);
	}

	/**
	 * Treats the line as VAT deductible, so it always reaches the tax breakdown.
	 */
	public void addLine(
			Long invoiceId,
			BigDecimal grossAmount,
			TaxType taxType,
			ProductTypeType productTypeType,
			Long productTypeGroupId,
			String productTypeGroupName,
			String productTypeGroupCode,
			boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries,
			String bookKeppingAccount
	) {
		this.addLine(invoiceId,
				grossAmount,
				taxType,
				productTypeType,
				productTypeGroupId,
				productTypeGroupName,
				productTypeGroupCode,
				excludeProductGroupsSummariesFromProductTypeTypeSummaries,
				bookKeppingAccount, true);
	}

	/**
	 * The line amount must not be null, because it is added straight to the total.
	 */
	public void addLine(
					Long invoiceId,
					BigDecimal grossAmount,
					TaxType taxType,
					ProductTypeType productTypeType,
					Long productTypeGroupId,
					String productTypeGroupName,
					String productTypeGroupCode,
					boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries,
					String bookKeppingAccount,
					boolean vatDeductible
		) {
		// The total counts every line, deductible or not, while getNetAmount is built only from
		// the tax breakdown, so the two can cover different sets of lines.
		this.grossAmount = this.grossAmount.add(grossAmount);
		addToSummaries(invoiceId,
				grossAmount,
				taxType,
				productTypeType,
				productTypeGroupId,
				productTypeGroupName,
				productTypeGroupCode,
				excludeProductGroupsSummariesFromProductTypeTypeSummaries,
				bookKeppingAccount,
				vatDeductible);
	}

	/**
	 * Protected so that subclasses can change how a line is spread over the breakdowns.
	 */
	protected void addToSummaries(
					Long invoiceId,
					BigDecimal grossAmount,
					TaxType taxType,
					ProductTypeType productTypeType,
					Long productTypeGroupId,
					String productTypeGroupName,
					String productTypeGroupCode,
					boolean excludeProductGroupsSummariesFromProductTypeTypeSummaries,
					String bookKeppingAccount,
					boolean vatDeductible) {
		if (vatDeductible)
			this.addToTaxTypeSummaries(invoiceId, grossAmount, taxType);

		// With the flag set, a line lands in exactly one product breakdown. For example, a line
		// with group 7 and type X adds only to group 7, and a line with no group adds to X.
		// Without the flag, that first line adds to both X and 7.
		if (excludeProductGroupsSummariesFromProductTypeTypeSummaries) {
			if (productTypeGroupId == null)
				this.addToProductTypeTypeSummaries(invoiceId, grossAmount, productTypeType, taxType);
			else
				this.addToProductTypeGroupsSummaries(invoiceId, grossAmount, productTypeGroupId, productTypeGroupName, productTypeGroupCode, taxType);
		} else {
			this.addToProductTypeTypeSummaries(invoiceId, grossAmount, productTypeType, taxType);
			this.addToProductTypeGroupsSummaries(invoiceId, grossAmount, productTypeGroupId, productTypeGroupName, productTypeGroupCode, taxType);
		}
		// Every line is booked to an account whatever its deductible flag. The flag is passed on
		// so that the account entry receives it with the amount.
		this.addToBookKeepingAccountSummaries(invoiceId, grossAmount, taxType, bookKeppingAccount, vatDeductible);
	}

	

	/**
	 * The invoice id is used only when a key's entry is first created, so that entry keeps the id
	 * of the first line that had this tax type.
	 */
	private void addToTaxTypeSummaries(Long invoiceId, BigDecimal grossAmount, TaxType taxType) {
		Long taxTypeId = taxType == null ? null : taxType.getId();
		if (this.taxesSummaries.containsKey(taxTypeId)) {
			this.taxesSummaries.get(taxTypeId).addAmount(grossAmount);
		} else {
			this.taxesSummaries.put(taxTypeId,
					new ExportTaxSummary(invoiceId, taxType, grossAmount));
		}
	}


	private void addToProductTypeTypeSummaries(Long id, BigDecimal grossAmount, ProductTypeType productTypeType, TaxType taxType) {
		if (productTypeType == null)
			return;
		if (this.productTypeTypeSummaries.containsKey(productTypeType)) {
			// The line's tax type is passed to addAmounts along with the amount on every later
			// line, not only on the first one.
			this.productTypeTypeSummaries.get(productTypeType).addAmounts(grossAmount, taxType);
		} else {
			this.productTypeTypeSummaries.put(productTypeType,
					new ExportProductTypeTypeSummary(
							id,
							productTypeType,
							taxType,
							grossAmount)
			);
		}
	}
	

	private void addToProductTypeGroupsSummaries(
					Long id,
					BigDecimal grossAmount,
					Long productTypeGroupId,
					String productTypeGroupName,
					String productTypeGroupCode,
					TaxType taxType
	) {
		if (productTypeGroupId == null)
			return;
		if (this.productTypeGroupsSummaries.containsKey(productTypeGroupId)) {
			this.productTypeGroupsSummaries.get(productTypeGroupId).addAmounts(grossAmount, taxType);
		} else {
			this.productTypeGroupsSummaries.put(productTypeGroupId,
					new ExportProductTypeGroupSummary(
							id,
							productTypeGroupId,
							productTypeGroupName,
							productTypeGroupCode,
							taxType,
							grossAmount));
		}
	}


	/**
	 * A missing key creates a new entry from this line, and a null account is a valid key.
	 */
	private void addToBookKeepingAccountSummaries(Long id, BigDecimal grossAmount, TaxType taxType, String bookKeepingAccount, boolean vatDeductible) {
		if (this.bookKeepingAccountTypeSummaries.containsKey(bookKeepingAccount)) {
			this.bookKeepingAccountTypeSummaries.get(bookKeepingAccount).addAmounts(grossAmount, taxType, vatDeductible);
		} else {
			this.bookKeepingAccountTypeSummaries.put(bookKeepingAccount, new ExportBookKeepingAccountSummary(id, bookKeepingAccount, taxType, grossAmount, vatDeductible));
		}
	}

	/**
	 * Returns null without touching the database when there is no order id. Otherwise it loads the
	 * order through a DAO bound to the caller's session.
	 */
	public Order getOrder(Session ses) {
		OrderDAO dao = OrderDAO.getInstance(ses);
		Long orderId = this.getOrderId();
		if (orderId == null)
			return null;
		return dao.findById(this.getOrderId(), false);
	}

	/**
	 * Returns the live map, so changes a caller makes alter this summary.
	 */
	public Map<Long, ExportProductTypeGroupSummary> getProductTypeGroupsSummaries() {
		return this.productTypeGroupsSummaries;
	}
	
	public Map<ProductTypeType, ExportProductTypeTypeSummary> getProductTypeTypeSummaries() {
		return this.productTypeTypeSummaries;
	}

	public Map<String, ExportBookKeepingAccountSummary> getBookKeepingAccountTypeSummaries() {
		return this.bookKeepingAccountTypeSummaries;
	}

	
	/**
	 * The values view is backed by the map and reflects any lines added later.
	 */
	public Collection<ExportTaxSummary> getTaxesSummaries() {
		return this.taxesSummaries.values();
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
	 * The VAT timestamp takes precedence, and the document timestamp is used when it is absent.
	 */
	public Date getBookKeepingDocumentTimestamp() {
		return vatTimestamp == null ? documentTimestamp : vatTimestamp;
	}

	public BigDecimal getGrossAmount() {
		return grossAmount;
	}


	public Currency getCurrency() {
		return currency;
	}


	/**
	 * Each purchaser getter returns null when there is no purchaser summary; setPurchaser can
	 * supply or replace one later.
	 */
	public Long getPurchaserId() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getId();
	}

	public String getPurchaserCode() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getCode();
	}

	public String getPurchaserName() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getName();
	}

	public String getPurchaserVATId() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getVatId();
	}
	
	public VatLiableType getPurchaserVatLiableType() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getVatLiableType();
	}
	
	public String getPurchaserEMSO() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getEmso();
	}
	
	public Country getPurchaserCountry() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getCountry();
	}
	
	public String getPurchaserAddressLine() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getAddressLine();
	}
	
	public String getPurchaserCity() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getCity();
	}
	
	public String getPurchaserZipCode() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.getZipCode();
	}
	
	public Boolean isPurchaserOrganization() {
		return this.purchaserSummary == null ? null : this.purchaserSummary.isPurchaserOrganization();
	}

	public Long getVendorId() {
		return this.vendorSummary == null ? null : this.vendorSummary.getId();
	}

	public String getVendorCode() {
		return this.vendorSummary == null ? null : this.vendorSummary.getCode();
	}

	public String getVendorName() {
		return this.vendorSummary == null ? null : this.vendorSummary.getName();
	}
	
	public VatLiableType getVendorVatLiableType() {
		return this.vendorSummary == null ? null : this.vendorSummary.getVatLiableType();
	}
	
	public Country getVendorCountry() {
		return this.vendorSummary == null ? null : this.vendorSummary.getCountry();
	}
	
	public void setPurchaser(ExportPartySummary purchaser) {
		this.purchaserSummary = purchaser;
	}
	
	public ExportPartySummary getPurchaserSummary() {
		return this.purchaserSummary;
	}
	
	public ExportPartySummary getVendorSummary() {
		return this.vendorSummary;
	}

	public boolean hasPurchaser() {
		return this.getPurchaserSummary() != null;
	}

	public Long getOrderId() {
		return orderId;
	}
	
	/**
	 * Sums the net amount of each tax breakdown entry and returns zero when no deductible line has
	 * been added.
	 */
	public BigDecimal getNetAmount() {
		BigDecimal netAmount = BigDecimal.ZERO;
		for(ExportTaxSummary summary : this.taxesSummaries.values()) {
			netAmount = netAmount.add(summary.getNetAmount());
		}
		return netAmount;
	}
	
	/**
	 * The arguments are compared in reverse, so later timestamps sort first; for example, an 11:00
	 * document precedes a 10:00 one.
	 */
	@Override
	public int compareTo(ExportDocumentSummary o) {
		int timestampCompareResult = o.getDocumentTimestamp().compareTo(
				this.getDocumentTimestamp());
		
		// On equal timestamps the ids are compared after StringUtils.emptyIfNull, also in reverse
		// order.
		if(timestampCompareResult == 0) {
			return StringUtils.emptyIfNull(o.getId()).compareTo(
					StringUtils.emptyIfNull(this.getId()));
		}
		
		return timestampCompareResult;
	}
}
