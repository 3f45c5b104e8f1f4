/*
 * Persistent supplier price list: a contract with one required supplier, a validity interval, an
 * optional contract value, its owned priced lines and the organization units it applies to. The
 * used-up value is summed lazily from linked purchase orders, excluding cancelled ones, and cached
 * in a transient field. The remaining value is derived from that cache.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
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

@Entity
@I18nName("Supplier pricelist")
@I18nNamePlural("Supplier pricelists")
public class SupplierPriceList extends si.quasara.common.data.Entity {

	/**
	 * Generated by the "mggenerator" generator and stored as int4.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	/**
	 * SAVE_UPDATE cascade lets a Supplier newly created in setSupplierParty be saved together with
	 * the list.
	 */
	@ManyToOne(optional = false)
	@Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE})
	@I18nName("Supplier")
	private Supplier supplier;

	/**
	 * Maps the interval's fromDate and toDate to valid_from_date and valid_to_date columns.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "fromDate", column = @Column(name = "valid_from_date")),
		@AttributeOverride(name = "toDate", column = @Column(name = "valid_to_date")),
	})
	@I18nName("Valid from/to")
	private DateInterval validityInterval;

	@Basic
	@I18nName("Contract number")
	private String contractNumber;

	/**
	 * Amount is stored with precision 19 and scale 8, currency as a 3-character code.
	 */
	@Embedded
	@I18nName("Contract value")
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "contract_value_amount", scale =
			8, precision = 19)),
		@AttributeOverride(name = "currency", column = @Column(name = "contract_value_currency_code",
			length = 3))
	})
	protected Money contractValue;

	@Basic
	@I18nName("Comment")
	private String comment;

	/**
	 * Lines are owned by the list: ALL plus DELETE_ORPHAN cascade means removing a line from this
	 * set deletes its row, and the foreign key on the line table is not nullable.
	 */
	@OneToMany(cascade = {javax.persistence.CascadeType.ALL})
	@Cascade({org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@JoinColumn(name = "supplier_price_list_id", nullable = false)
	private Set<SupplierPriceListLine> lines = new HashSet<>();


	@I18nName("Organization units")
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(
		name = "supplier_price_list_organization_units",
		joinColumns = {
			@JoinColumn(name = "supplier_price_list_id")
		},
		inverseJoinColumns = {
			@JoinColumn(name = "organization_unit_id", nullable = false)
		}
	)
	private Set<Party> organizationUnits = new HashSet<>();

	/**
	 * Not persisted; filled on the first getUsedUpContractValue call and not reset afterwards on
	 * this instance.
	 */
	@I18nName("Used up")
	private transient Money usedUpContractValue;

	public DateInterval getValidityInterval() {
		return validityInterval;
	}

	public void setValidityInterval(DateInterval validityInterval) {
		this.validityInterval = validityInterval;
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

	/**
	 * A persistent list runs the sum in its own session, closed in finally; a null sum becomes
	 * zero, and an unsaved list gets zero without a query. Example: orders of 100 and 50 plus a
	 * cancelled 30 give 150.
	 */
	public Money getUsedUpContractValue() {
		if (usedUpContractValue == null) {
			if (HibernateUtils.isPersistent(this)) {
				Session session = HibernateUtils.createSession();

				try {
					Query query = session.createQuery("SELECT SUM(po.grossTotal.amount) " +
						"FROM PurchaseOrder po " +
						"WHERE po.supplierPriceList = :supplierPriceList " +
						"AND po.status != :cancelled")
						.setParameter("supplierPriceList", this)
						.setParameter("cancelled", OrderStatus.CANCELLED);

					BigDecimal amount = (BigDecimal) query.uniqueResult();
					usedUpContractValue = (amount == null ? new Money(BigDecimal.ZERO) : new Money(amount));
				} finally {
					session.close();
				}
			} else {
				usedUpContractValue = new Money(BigDecimal.ZERO);
			}
		}
		return usedUpContractValue;
	}

	public void setUsedUpContractValue(Money money) {
		//do nothing - this is read-only field
	}

	public void setRemainingContractValue(Money money) {
		//do nothing - this is read-only field
	}

	/**
	 * Null when no contract value is set; e.g. a contract of 1000 with 150 used up leaves 850.
	 */
	@I18nName("Remainder")
	public Money getRemainingContractValue() {
		return getContractValue() == null ? null : getContractValue().subtract(getUsedUpContractValue());
	}

	public void setContractValue(Money contractValue) {
		this.contractValue = contractValue;
	}

	public Set<Party> getOrganizationUnits() {
		return organizationUnits;
	}

	/**
	 * Takes a List but syncs it into the existing mapped set through
	 * CollectionUtils.updateCollection; the field itself is never reassigned.
	 */
	public void setOrganizationUnits(List<Party> organizationUnits) {
		CollectionUtils.updateCollection(organizationUnits, this.organizationUnits);
	}

	public Party getSupplierParty() {
		return (getSupplier() == null ? null : getSupplier().getParty());
	}

	/**
	 * Reuses the party's existing supplier role, or creates one and adds it to the party before
	 * setting it.
	 */
	public void setSupplierParty(Party party) {
		if (party == null) {
			throw new FieldRequiredException(SupplierPriceList.class, "supplier");
		}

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
	 * Returns a new set of lines whose product type equals the argument; a null productType throws
	 * NullPointerException.
	 */
	public Set<SupplierPriceListLine> getLines(ProductType productType) {
		Set<SupplierPriceListLine> set = new HashSet<SupplierPriceListLine>();

		for (SupplierPriceListLine line : lines) {
			if (productType.equals(line.getProductType())) {
				set.add(line);
			}
		}

		return set;
	}

	/**
	 * Returns the product type of the first line with an equal code in set iteration order, or
	 * null. Null also comes back when the matching line has no product type, so doesPriceExist
	 * then reports false.
	 */
	public ProductType findProductType(String code) {
		for (SupplierPriceListLine priceListLine : getLines()) {
			if (priceListLine.getCode().equals(code)) {
				return priceListLine.getProductType();
			}
		}

		return null;
	}

	public boolean doesPriceExist(String code) {
		return findProductType(code) != null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
