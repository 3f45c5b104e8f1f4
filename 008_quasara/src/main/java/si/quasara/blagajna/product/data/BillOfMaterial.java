/*
 * A persisted bill of materials for one parent product type: a map from each component product
 * type to its quantity, an optional validity interval and an inventory-keeping method. Components
 * enter only through addLine. Before storing, it rejects the parent itself, then walks each
 * component's own bill recursively through snapshots, throwing BusinessException if the parent or
 * a self-containing component turns up anywhere below. A null interval is read as
 * DateInterval.always(), and getValidFrom falls back to DateUtils.MIN_DATE. compareTo and
 * getInventoryComponentMap both depend on that start date.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.MapKeyManyToMany;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.ReadonlyDataProvider;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

@Entity
public class BillOfMaterial extends si.quasara.common.data.Entity implements Comparable<BillOfMaterial> {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	@ManyToOne
	private ProductType parentProductType;

	/**
	 * Obdobje na datum, veljavnosti sestavnice. 
	 */
	@Embedded
	private DateInterval dateInterval;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private InventoryKeepingMethod inventoryKeepingMethod; 
	
	/**
	 * Stored in a join table with one row per component, keyed by product type and loaded eagerly
	 * in batches of 50. It is protected so BillOfMaterialSnapshot in the same package can copy it
	 * directly.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@JoinTable(name = "bill_of_material_components", joinColumns = @JoinColumn(name = "bill_of_material_id"))
	@MapKeyManyToMany(joinColumns = @JoinColumn(name = "product_type_id"))
	@Column(name = "quantity", scale = 8, precision = 19, nullable = false)
	@BatchSize(size = 50)
	protected Map<ProductType, BigDecimal> components = new HashMap<ProductType, BigDecimal>();

	/**
	 * No-argument constructor for the persistence layer; it leaves every field unset.
	 */
	protected BillOfMaterial() {
	}

	/**
	 * The parent is checked by assert only, so the check runs only when assertions are enabled.
	 * The interval and method are stored as given, even null, without the service rule that
	 * setInventoryKeepingMethod enforces.
	 */
	public BillOfMaterial(ProductType parentProductType, DateInterval dateInterval, InventoryKeepingMethod inventoryKeepingMethod) {
		assert parentProductType != null : "parentProductType should not be null";
		this.parentProductType = parentProductType;
		this.dateInterval = dateInterval;
		this.inventoryKeepingMethod = inventoryKeepingMethod;
		updateLastModifiedFields();
	}

	public ProductType getParentProductType() {
		return parentProductType;
	}

	protected DateInterval getDateInterval() {
		// A missing interval is replaced by DateInterval.always(), so callers never have to handle
		// the null case themselves.
		return dateInterval == null ? DateInterval.always() : dateInterval;
	}

	public Date getFromDate() {
		return dateInterval == null ? null : dateInterval.getFromDate();
	}

	protected void setDateInterval(DateInterval dateInterval) {
		this.dateInterval = dateInterval;
	}

	public boolean isValidOn(final Date date) {
		return getDateInterval() == null || getDateInterval().contains(date);
	}

	public boolean isValidOnOrAfter(final Date date) {
		// True if the date lies inside the interval or the interval starts strictly later; e.g. an
		// interval from 1 March checked with 15 February gives true through the second test.
		return isValidOn(date) || getDateInterval().getFromDate() != null && getDateInterval().getFromDate().after(date);
	}

	public void addLines(List<BillOfMaterialLine> components) {
		for (BillOfMaterialLine component : components) {
			addLine(component);
		}
	}

	public void addLine(BillOfMaterialLine billOfMaterialLine) {
		addLine(billOfMaterialLine.getProductType(), billOfMaterialLine.getQuantity());
	}

	/**
	 * A product type that is already present has its quantity replaced rather than added to; the
	 * quantity itself is not checked.
	 */
	public void addLine(ProductType productType, BigDecimal quantityAmount) {
		validate(productType);
		components.put(productType, quantityAmount);
	}

	private void validate(ProductType productType) {
		if (this.parentProductType.equals(productType)) {
			throw new BusinessException(I18n.i18n("BillOfMaterial.CanNotAddItselfOnTheBill", "Can not add itself on own bill of material ({0}).", productType.getName())); //$NON-NLS-1$
		}
		validateComponents(productType);
	}

	private void validateComponents(ProductType productType) {
		// A fresh detector is created for each added line; ProductNameProvider supplies the names
		// it uses.
		validateComponents(productType, new BillOfMaterialCycleDetector<ProductType>(ProductNameProvider.INSTANCE));
	}

	private void validateComponents(ProductType productType, BillOfMaterialCycleDetector<ProductType> cycleDetector) {
		// Each visit is paired with leaveElement in the finally block, so the element is left even
		// when a deeper level throws.
		cycleDetector.visitElement(productType);
		try {
			// Component bills are resolved as of this bill's end date, or the current time for
			// open or unlimited intervals.
			BillOfMaterialSnapshot snapshot = productType.getBillOfMaterialSnapshot(getToDate());
			if (!snapshot.isEmpty()) {
				for (ProductType component : snapshot.getComponentProductTypes()) {
					// The parent was found below a component, so adding this component would make
					// the chain loop back to this bill.
					if (component.equals(this.parentProductType)) {
						throw new BusinessException(I18n.i18n("BillOfMaterial.FoundItselfInBillChain", "Can not save this bill of material because product {0} contains {1}.",
								productType.getName(), this.parentProductType.getName())); //$NON-NLS-1$
					} else if (component.equals(productType)) {
						throw new BusinessException(I18n.i18n("BillOfMaterial.ComponentContainsItself", "Can not add product to this bill of material, because product {0} contains itself in its bill of materials.",
								productType.getName()));
					} else {
						validateComponents(component, cycleDetector);
					}
				}
			}
		} finally {
			cycleDetector.leaveElement(productType);
		}
	}

	private Date getToDate() {
		// For an interval ending 31 December the snapshot date is 31 December; for an always or
		// open interval it is the current moment.
		return (getDateInterval().isAlways() || getDateInterval().isOpen() ? new Date() : getDateInterval().getToDate());
	}

	public Map<ProductType, BigDecimal> getComponents() {
		// Read-only view, so every change has to go through addLine and its validation.
		return Collections.unmodifiableMap(components);
	}

	/**
	 * Najprej poskusi vrniti {@link DateInterval#getFromDate()}, ce je to
	 * null, pa {@link DateUtils#MIN_DATE}.
	 */
	public Date getValidFrom() {
		return this.dateInterval == null ? DateUtils.MIN_DATE : ObjectUtils.coalesce(this.dateInterval.getFromDate(), DateUtils.MIN_DATE);
	}

	public Map<ProductType, Quantity> getInventoryComponentMap() {
		// The snapshot is taken at the bill's start date, which is MIN_DATE when none is set.
		BillOfMaterialSnapshot bomSnapshot = new BillOfMaterialSnapshot(getValidFrom(), this);
		return bomSnapshot.getInventoryComponentMap();
	}

	public InventoryKeepingMethod getInventoryKeepingMethod() {
		return inventoryKeepingMethod;
	}

	public void setInventoryKeepingMethod(InventoryKeepingMethod inventoryKeepingMethod) {
		if (inventoryKeepingMethod == null) {
			throw new NullPointerException("inventoryKeepingMethod should not be null!"); 
		}
		// A SERVICE parent accepts only NO_INVENTORY; any other method throws before the field
		// changes.
		if (this.getParentProductType().getType() == ProductTypeType.SERVICE && inventoryKeepingMethod != InventoryKeepingMethod.NO_INVENTORY) {
			throw new IllegalArgumentException("Services can only have InventoryKeepingMethod.NO_INVENTORY"); 
		}
		this.inventoryKeepingMethod = inventoryKeepingMethod;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public int compareTo(BillOfMaterial o) {
		// Orders bills by start date, so bills with no start date sort first through MIN_DATE.
		return this.getValidFrom().compareTo(o.getValidFrom());
	}
	
	/**
	 * Stateless adapter that gives the cycle detector product names through the shared INSTANCE.
	 */
	public static class ProductNameProvider implements ReadonlyDataProvider<ProductType, String> {
		
		public static final ProductNameProvider INSTANCE = new ProductNameProvider();

		@Override
		public String getData(ProductType product) {
			return product.getName();
		}
	}

}
