/*
 * Persists a product's bill of materials: a map from component product type to amount, an optional
 * validity interval and an inventory keeping method. Adding a component first rejects the parent
 * itself, then walks each component's own bill of materials through BillOfMaterialSnapshot, as of
 * the interval's end or today. The walk uses BillOfMaterialCycleDetector to reject any chain that
 * leads back to the parent or loops on itself. Inventory expansion and ordering both key on the
 * start date, with a missing start treated as DateUtils.MIN_DATE.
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

/**
 * Normativ. Seznam komponent, ki so uporabljene v posameznem artiklu.
 */
@Entity
public class BillOfMaterial extends si.quasara.common.data.Entity implements Comparable<BillOfMaterial> {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	@ManyToOne
	private ProductType parentProductType;

	/**
	 * Null means valid at all times; getDateInterval substitutes DateInterval.always() for it.
	 */
	@Embedded
	private DateInterval dateInterval;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private InventoryKeepingMethod inventoryKeepingMethod;

	/**
	 * Stored as rows of the bill_of_material_components table keyed by product type, and loaded
	 * eagerly with the entity.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@JoinTable(name = "bill_of_material_components", joinColumns = @JoinColumn(name = "bill_of_material_id"))
	@MapKeyManyToMany(joinColumns = @JoinColumn(name = "product_type_id"))
	@Column(name = "quantity", scale = 8, precision = 19, nullable = false)
	@BatchSize(size = 50)
	protected Map<ProductType, BigDecimal> components = new HashMap<ProductType, BigDecimal>();

	protected BillOfMaterial() {
	}

	public BillOfMaterial(ProductType parentProductType, DateInterval dateInterval, InventoryKeepingMethod inventoryKeepingMethod) {
		// Only a Java assert guards this, so with assertions off a null parent fails later, in
		// validate.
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
		return dateInterval == null ? DateInterval.always() : dateInterval;
	}

	protected void setDateInterval(DateInterval dateInterval) {
		this.dateInterval = dateInterval;
	}

	public boolean isValidOn(Date date) {
		return getDateInterval() == null || getDateInterval().contains(date);
	}

	public boolean isValidOnOrAfter(Date date) {
		// True also for a bill whose interval starts later than the date, so it picks up bills
		// that become valid after it.
		return isValidOn(date) || (getDateInterval().getFromDate() != null && getDateInterval().getFromDate().after(date));
	}

	public void addLines(List<BillOfMaterialLine> lines) {
		for (BillOfMaterialLine component : lines) {
			addLine(component);
		}
	}

	public void addLine(BillOfMaterialLine billOfMaterialLine) {
		addLine(billOfMaterialLine.getProductType(), billOfMaterialLine.getQuantity());
	}

	public void addLine(ProductType productType, BigDecimal quantityAmount) {
		validate(productType);
		// put replaces any earlier amount for the same product instead of adding to it.
		components.put(productType, quantityAmount);
	}

	private void validate(ProductType productType) {
		if (parentProductType.equals(productType)) {
			throw new BusinessException(I18n.i18n("BillOfMaterial.CanNotAddItselfOnTheBill", "Can not add itself on own bill of material."));
		}
		validateComponents(productType);
	}

	private void validateComponents(ProductType productType) {
		validateComponents(productType, new BillOfMaterialCycleDetector<ProductType>(ProductNameProvider.INSTANCE));
	}

	private void validateComponents(ProductType productType, BillOfMaterialCycleDetector<ProductType> cycleDetector) {
		// Pushed before the recursion and popped in the finally, so the detector's path matches
		// the call stack even when a check throws.
		cycleDetector.visitElement(productType);
		try {
			// Sub-bills are read as of the end date, or today for unbounded intervals, so a later
			// or earlier revision of a component's bill is not checked.
			BillOfMaterialSnapshot snapshot = productType.getBillOfMaterialSnapshot(getToDate());
			if (!snapshot.isEmpty()) {
				for (ProductType component : snapshot.getComponentProductTypes()) {
					// Catches the parent anywhere below the added product, reporting which product
					// contains it.
					if (component.equals(parentProductType)) {
						throw new BusinessException(I18n.i18n("BillOfMaterial.FoundItselfInBillChain", "Can not save this bill of material because product {0} contains {1}.", productType.getName(), parentProductType.getName()));
					}
					// A product directly listed in its own bill is reported here before the
					// recursion would loop on it.
					if (component.equals(productType)) {
						throw new BusinessException(I18n.i18n("BillOfMaterial.ComponentContainsItself", "Can not add product to this bill of material, because product {0} contains itself in its bill of materials.", productType.getName()));
					}
					// Deeper loops that do not pass through the parent are caught by the shared
					// detector.
					validateComponents(component, cycleDetector);
				}
			}
		} finally {
			cycleDetector.leaveElement(productType);
		}
	}

	private Date getToDate() {
		// Uses today for an unbounded or open-ended interval, else the interval's end date.
		return getDateInterval().isAlways() || getDateInterval().isOpen() ? new Date() : getDateInterval().getToDate();
	}

	public Map<ProductType, BigDecimal> getComponents() {
		// Read-only view; changes go through addLine so validation is not bypassed.
		return Collections.unmodifiableMap(components);
	}

	public Date getValidFrom() {
		// With no interval, or no start date, the bill counts as valid from DateUtils.MIN_DATE.
		return dateInterval == null ? DateUtils.MIN_DATE : (Date) ObjectUtils.coalesce(dateInterval.getFromDate(), DateUtils.MIN_DATE);
	}

	public Map<ProductType, Quantity> getInventoryComponentMap() {
		// Expands as of the bill's start date, one unit of the parent.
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
		// A service may only use NO_INVENTORY; the constructor does not apply this check.
		if (getParentProductType().getType() == ProductTypeType.SERVICE && inventoryKeepingMethod != InventoryKeepingMethod.NO_INVENTORY) {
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
		// Orders bills by start, earliest first; bills with no start sort as MIN_DATE.
		return getValidFrom().compareTo(o.getValidFrom());
	}

	private static class ProductNameProvider implements ReadonlyDataProvider<ProductType, String> {

		public static final ProductNameProvider INSTANCE = new ProductNameProvider();

		@Override
		public String getData(ProductType product) {
			return product.getName();
		}
	}

}
