/*
 * Persists a supplier's price list: validity interval, contract number and value, comment, the
 * organization units it applies to, and its owned set of SupplierPriceListLine rows. Lookups over
 * the lines find a line or product type by code, and a conversion ratio by product type and EAN
 * code. The used-up contract value is computed lazily from purchase orders in a separate session
 * and cached in a transient field, and the remaining value is derived from it. The setters for
 * both of these ignore their argument.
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
	 * The supplier is required, and both setters enforce this again; the SAVE_UPDATE cascade saves
	 * a Supplier role that setSupplierParty has just created together with the price list.
	 */
	@ManyToOne(optional = false)
	@Cascade(CascadeType.SAVE_UPDATE)
	@I18nName("Supplier")
	private Supplier supplier;

	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "fromDate", column = @Column(name = "valid_from_date")),
			@AttributeOverride(name = "toDate", column = @Column(name = "valid_to_date"))
	})
	@I18nName("Valid from/to")
	private DateInterval validityInterval;

	@Basic
	@I18nName("Contract number")
	private String contractNumber;

	@Embedded
	@I18nName("Contract value")
	@AttributeOverrides({
			@AttributeOverride(name = "amount", column = @Column(name = "contract_value_amount", scale = 8, precision = 19)),
			@AttributeOverride(name = "currency", column = @Column(name = "contract_value_currency_code", length = 3))
	})
	protected Money contractValue;

	@Basic
	@I18nName("Comment")
	private String comment;


	/**
	 * Lines are owned: saves and deletes cascade to them, a line removed from the set is deleted
	 * as an orphan, and each line row must carry this list's id.
	 */
	@OneToMany(cascade = javax.persistence.CascadeType.ALL)
	@Cascade(CascadeType.DELETE_ORPHAN)
	@JoinColumn(name = "supplier_price_list_id", nullable = false)
	private Set<SupplierPriceListLine> lines = new HashSet<>();

	@I18nName("Organization units")
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(
			name = "supplier_price_list_organization_units",
			joinColumns = @JoinColumn(name = "supplier_price_list_id"),
			inverseJoinColumns = @JoinColumn(name = "organization_unit_id", nullable = false))
	private Set<Party> organizationUnits = new HashSet<>();

	/**
	 * Transient cache, filled on first read by getUsedUpContractValue and never stored.
	 */
	@I18nName("Used up")
	private transient Money usedUpContractValue;

	public DateInterval getValidityInterval() {
		return validityInterval;
	}

	public void setValidityInterval(DateInterval validityInterval) {
		this.validityInterval = validityInterval;
	}

	public Date getFromDate() {
		return validityInterval != null ? validityInterval.getFromDate() : null;
	}

	public Date getToDate() {
		return validityInterval != null ? validityInterval.getToDate() : null;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		if (supplier == null) {
			throw new FieldRequiredException(SupplierPriceList.class, "supplier");
		}
		this.supplier = supplier;
	}

	public Money getContractValue() {
		return contractValue;
	}

	public Money getUsedUpContractValue() {
		// Computed once per instance; purchase orders added later are not seen by this instance.
		if (this.usedUpContractValue == null) {
			// A price list that is not yet persisted gets zero without a query.
			if (HibernateUtils.isPersistent(this)) {
				// Uses its own session, closed in finally, so the caller's session is not touched.
				Session session = HibernateUtils.createSession();
				try {
					// Sums the gross totals of this list's purchase orders except cancelled ones;
					// for example, orders of 300, 200 and a cancelled 100 give 500.
					Query query = session.createQuery("SELECT SUM(po.grossTotal.amount) FROM PurchaseOrder po WHERE po.supplierPriceList = :supplierPriceList AND po.status != :cancelled")
							.setParameter("supplierPriceList", this)
							.setParameter("cancelled", OrderStatus.CANCELLED);
					BigDecimal amount = (BigDecimal) query.uniqueResult();
					// SUM returns null when no order matches, and that is read as zero.
					this.usedUpContractValue = amount == null ? new Money(BigDecimal.ZERO) : new Money(amount);
				} finally {
					session.close();
				}
			} else {
				this.usedUpContractValue = new Money(BigDecimal.ZERO);
			}
		}
		return this.usedUpContractValue;
	}

	/**
	 * Ignored; the value always comes from getUsedUpContractValue.
	 */
	public void setUsedUpContractValue(Money money) {
		// do nothing
	}

	/**
	 * Ignored; the value always comes from getRemainingContractValue.
	 */
	public void setRemainingContractValue(Money money) {
		// do nothing
	}

	@I18nName("Remainder")
	public Money getRemainingContractValue() {
		// Null when no contract value is set; otherwise it is the contract value minus the used-up
		// value, so 1000 less 500 leaves 500.
		return getContractValue() == null ? null : getContractValue().subtract(getUsedUpContractValue());
	}

	public void setContractValue(Money contractValue) {
		this.contractValue = contractValue;
	}

	public Set<Party> getOrganizationUnits() {
		return organizationUnits;
	}

	public void setOrganizationUnits(List<Party> organizationUnits) {
		// Updates the existing set in place instead of replacing the field, so the collection
		// instance mapped by Hibernate is kept.
		CollectionUtils.updateCollection(organizationUnits, this.organizationUnits);
	}

	public Party getSupplierParty() {
		return getSupplier() == null ? null : getSupplier().getParty();
	}

	public void setSupplierParty(Party party) {
		if (party == null) {
			throw new FieldRequiredException(SupplierPriceList.class, "supplier");
		}
		// Reuses the party's supplier role if it has one; otherwise creates one and adds it to the
		// party before assigning it.
		Supplier supplier = party.getSupplier();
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

	/**
	 * productType must not be null, because equals is called on it; lines with no product type
	 * never match.
	 */
	public Set<SupplierPriceListLine> getLines(ProductType productType) {
		Set<SupplierPriceListLine> set = new HashSet<>();
		for (SupplierPriceListLine line: lines) {
			if (productType.equals(line.getProductType())) {
				set.add(line);
			}
		}
		return set;
	}

	public ProductType findProductType(String code) {
		SupplierPriceListLine priceListLine = findPriceListLine(code);
		return priceListLine != null ? priceListLine.getProductType() : null;
	}

	public SupplierPriceListLine findPriceListLine(String code) {
		// Lines with an empty or null code are skipped; if several lines share a code, whichever
		// the set yields first is returned.
		for (SupplierPriceListLine priceListLine : getLines()) {
			if (!StringUtils.isEmptyOrNull(priceListLine.getCode()) && priceListLine.getCode().equals(code)) {
				return priceListLine;
			}
		}
		return null;
	}

	public BigDecimal getConversionRatio(ProductType productType, String eanCode) {
		Set<SupplierPriceListLine> priceListLines = getLines(productType);
		if (priceListLines.size() > 0) {
			// With no EAN, the ratio of an arbitrary line for the product is returned, because the
			// set has no order. With an EAN, only a line whose code equals it counts. For example,
			// with lines coded A (ratio 6) and B (ratio 12), EAN "B" gives 12 and EAN "C" gives
			// null.
			if (StringUtils.isEmptyOrNull(eanCode)) {
				return priceListLines.iterator().next().getConversionRatio();
			}
			for (SupplierPriceListLine priceListLine: priceListLines) {
				if (eanCode.equals(priceListLine.getCode())) {
					return priceListLine.getConversionRatio();
				}
			}
		}
		// Also reached when the product has no lines at all.
		return null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
