/*
 * A persisted supplier price list: supplier, validity dates, contract number and value, comment,
 * owned lines and related organization units. The used-up contract value is computed once, from
 * purchase orders that are not cancelled and point at this list, then kept in a transient field.
 * The remaining value is the contract value minus that amount. Lookups by code or product type
 * scan the lines one by one.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.StringUtils;

@Entity
@I18nName("Supplier pricelist")
@I18nNamePlural("Supplier pricelists")
public class SupplierPriceList extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;
	
	/**
	 * Required; saves and updates cascade so a Supplier created in setSupplierParty is stored with
	 * the list.
	 */
	@ManyToOne(optional = false)
	@Cascade(CascadeType.SAVE_UPDATE)
	@I18nName("Supplier")
	private Supplier supplier;

	/**
	 * The embedded interval's dates map to valid_from_date and valid_to_date.
	 */
	@Embedded
	@AttributeOverrides({ @AttributeOverride(name = "fromDate", column = @Column(name = "valid_from_date")), @AttributeOverride(name = "toDate", column = @Column(name = "valid_to_date")) })
	@I18nName("Valid from/to")
	private DateInterval validityInterval;
	
	@Basic
	@I18nName("Contract number")
	private String contractNumber;
	
	@Embedded
	@I18nName("Contract value")
	@AttributeOverrides({ 
			@AttributeOverride(name = "amount", column = @Column(name = "contract_value_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "contract_value_currency_code", length = 3)) })
	protected Money contractValue;
	
	/**
	 * Not persisted; filled on the first getUsedUpContractValue call and reused after that, since
	 * its setter does not change it.
	 */
	@I18nName("Used up")
	private transient Money usedUpContractValue;
	
	@Basic
	@I18nName("Comment")
	private String comment;

	/**
	 * Lines belong to this list: all operations cascade, and a line removed from the set is
	 * deleted as an orphan.
	 */
	@OneToMany(cascade = javax.persistence.CascadeType.ALL)
	@Cascade(CascadeType.DELETE_ORPHAN)
	@JoinColumn(name="supplier_price_list_id", nullable=false)
	private Set<SupplierPriceListLine> lines = new HashSet<SupplierPriceListLine>();
	
	/**
	 * Kept in a separate join table and loaded only when first accessed.
	 */
	@I18nName("Organization units")
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "supplier_price_list_organization_units", 
			joinColumns = @JoinColumn(name = "supplier_price_list_id"), 
			inverseJoinColumns = @JoinColumn(name = "organization_unit_id", nullable = false))
	private Set<Party> organizationUnits = new HashSet<Party>();
	
	public DateInterval getValidityInterval() {
		return validityInterval;
	}
	
	public void setValidityInterval(DateInterval validityInterval) {
		this.validityInterval = validityInterval;
	}
	
	
	public Date getFromDate() {
		return validityInterval != null ? this.validityInterval.getFromDate() : null;
	}

	public Date getToDate() {
		return validityInterval != null ? this.validityInterval.getToDate() : null;
	}

	
	public Supplier getSupplier() {
		return supplier;
	}
	
	public void setSupplier(Supplier supplier) {
		if (supplier == null) throw new FieldRequiredException(SupplierPriceList.class, "supplier");
		this.supplier = supplier;
	}
	
	public Money getContractValue() {
		return contractValue;
	}
	
	public Money getUsedUpContractValue() {
		if (usedUpContractValue == null) {
			// An unsaved list cannot be referenced by any order, so it gets zero without a query.
			if (HibernateUtils.isPersistent(this)) {
				// A separate session is opened for the query and closed in finally even if the
				// query fails.
				Session session = HibernateUtils.createSession();
				try {
					// Sums the gross totals of all orders on this list whose status is not
					// CANCELLED.
					Query query = session.createQuery("SELECT SUM(po.grossTotal.amount) FROM PurchaseOrder po WHERE po.supplierPriceList = :supplierPriceList AND po.status != :cancelled")
							.setParameter("supplierPriceList", this)
							.setParameter("cancelled", OrderStatus.CANCELLED);
					BigDecimal amount = (BigDecimal) query.uniqueResult();
					// SUM over no rows returns null, which becomes zero.
					usedUpContractValue = amount == null ? new Money(BigDecimal.ZERO) : new Money(amount);
				} finally {
					session.close();
				}
			} else {
				usedUpContractValue = new Money(BigDecimal.ZERO);
			}
		}
		return usedUpContractValue;
	}
	
	/**
	 * Ignores its argument; the value comes only from the getter's query.
	 */
	public void setUsedUpContractValue(Money usedUpContractValue) {
		// property access
	}
	
	/**
	 * Ignores its argument; the remainder is always derived in getRemainingContractValue.
	 */
	public void setRemainingContractValue(Money remainingContractValue) {
		// property access
	}
	
	@I18nName("Remainder")
	public Money getRemainingContractValue() {
		// E.g. a contract of 1000 with 350 used gives 650; with no contract value the result is
		// null.
		return getContractValue() == null ? null : getContractValue().subtract(getUsedUpContractValue());
	}
	
	public void setContractValue(Money contractValue) {
		this.contractValue = contractValue;
	}
	
	public Set<Party> getOrganizationUnits() {
		return organizationUnits;
	}
	
	@SuppressWarnings("unchecked")
	public void setOrganizationUnits(List<Party> organizationUnits) {
		CollectionUtils.updateCollection(organizationUnits, this.organizationUnits);
	}
	

	

	public Party getSupplierParty() {
		return getSupplier() == null ? null : getSupplier().getParty();
	}
	
	public void setSupplierParty(Party party) {
		// A null party is rejected with the same required-field error as a null supplier.
		if (party == null) throw new FieldRequiredException(SupplierPriceList.class, "supplier");
		Supplier supplier = party.getSupplier();
		// A party without a supplier role gets a new Supplier added to its roles before
		// assignment.
		if (supplier == null) {
			supplier = new Supplier(party);
			party.addRole(supplier);
		}
		setSupplier(supplier);
	}

	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getContractNumber() {
		return contractNumber;
	}
	
	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}
	
	
	public Set<SupplierPriceListLine> getLines() {
		return lines;
	}

	public Set<SupplierPriceListLine> getLines(ProductType productType) {
		// Returns a new set; lines without a product type never match.
		Set<SupplierPriceListLine> set = new HashSet<SupplierPriceListLine>();
		for (SupplierPriceListLine line : this.lines) {
			if (productType.equals(line.getProductType())) {
				set.add(line);
			}
		}
		return set;
	}
	
	/**
	 * @param code sifra kot je na cenovniku (kataloska stevilka; POSEBEJ: lahko je tudi EAN koda!!!). 
	 * @return product tip ce najde tako kodo na ceniku
	 */
	public ProductType findProductType(String code) {
		SupplierPriceListLine priceListLine = findPriceListLine(code);
		return priceListLine != null ? priceListLine.getProductType() : null;
	}

	public SupplierPriceListLine findPriceListLine(String code) {
		// Returns the first line whose code equals the given code, or null when none does.
		for (SupplierPriceListLine priceListLine : getLines()) {
			if (priceListLine.getCode().equals(code)) {
				return priceListLine;
			}
		}
		return null;
	}

	public BigDecimal getConversionRatio(ProductType productType, String eanCode) {
		Set<SupplierPriceListLine> priceListLines = getLines(productType);
		if (priceListLines.size() > 0) {
			// With no EAN, the ratio comes from whichever matching line the HashSet yields first.
			if (StringUtils.isEmptyOrNull(eanCode))
				return priceListLines.iterator().next().getConversionRatio();

			for (SupplierPriceListLine priceListLine : priceListLines) {
				if (priceListLine.getCode().equals(eanCode)) {
					return priceListLine.getConversionRatio();
				}
			}
		}

		// Null when the product has no lines, or when no line's code equals the EAN.
		return null;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
