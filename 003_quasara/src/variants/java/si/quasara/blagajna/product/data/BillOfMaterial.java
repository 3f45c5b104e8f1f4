/*
 * Persists a dated bill of material, which maps component products to quantities and carries an
 * inventory-keeping method. addLine first rejects the parent product itself. It then walks each
 * component's own bill, as of the interval's end date or now, and refuses any chain that leads
 * back to the parent or to a product that contains itself. Bills are ordered by valid-from date,
 * and a missing date interval is treated as always valid.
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

	@Embedded
	private DateInterval dateInterval;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private InventoryKeepingMethod inventoryKeepingMethod;

	/**
	 * Stored in a join table, one row per component product. Adding the same product again
	 * overwrites its quantity rather than summing it.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@JoinTable(name = "bill_of_material_components", joinColumns = @JoinColumn(name = "bill_of_material_id"))
	@MapKeyManyToMany(joinColumns = @JoinColumn(name = "product_type_id"))
	@Column(name = "quantity", scale = 8, precision = 19, nullable = false)
	@BatchSize(size = 50)
	protected Map<ProductType, BigDecimal> components = new HashMap<ProductType, BigDecimal>();

	protected BillOfMaterial() {
	}

	public BillOfMaterial(ProductType parentProductType, DateInterval dateInterval,
			InventoryKeepingMethod inventoryKeepingMethod) {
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
		// A null stored interval reads as DateInterval.always(), so callers of this getter never
		// get null.
		return dateInterval == null ? DateInterval.always() : dateInterval;
	}

	protected void setDateInterval(DateInterval dateInterval) {
		this.dateInterval = dateInterval;
	}

	public boolean isValidOn(Date date) {
		return getDateInterval() == null || getDateInterval().contains(date);
	}

	public boolean isValidOnOrAfter(Date date) {
		// Also true when the bill starts after the given date, for example a bill starting
		// tomorrow checked against today.
		return isValidOn(date)
				|| getDateInterval().getFromDate() != null && getDateInterval().getFromDate().after(date);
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
		// Validation runs first, so nothing is stored when it throws.
		components.put(productType, quantityAmount);
	}

	private void validate(ProductType productType) {
		if (parentProductType.equals(productType)) {
			throw new BusinessException(
					I18n.i18n(
							"BillOfMaterial.CanNotAddItselfOnTheBill",
							"Can not add itself on own bill of material ({0}).",
							productType.getName()));
		}
		validateComponents(productType);
	}

	private void validateComponents(ProductType productType) {
		// Each added line gets a fresh detector, which tracks the products on the current path and
		// names them through ProductNameProvider.
		validateComponents(productType,
				new BillOfMaterialCycleDetector<ProductType>(ProductNameProvider.INSTANCE));
	}

	private void validateComponents(ProductType productType,
			BillOfMaterialCycleDetector<ProductType> cycleDetector) {
		// The finally block calls leaveElement even when a BusinessException propagates, so the
		// detector's path stays balanced during recursion.
		cycleDetector.visitElement(productType);

		try {
			// Component structure is read as of getToDate, so each component's bill is judged by
			// that date rather than by the date of the call.
			BillOfMaterialSnapshot snapshot = productType.getBillOfMaterialSnapshot(getToDate());

			if (!snapshot.isEmpty()) {
				for (ProductType component : snapshot.getComponentProductTypes()) {

					// Example: adding B to A's bill when B's bill lists A throws here.
					if (component.equals(parentProductType)) {
						throw new BusinessException(
								I18n.i18n(
										"BillOfMaterial.FoundItselfInBillChain",
										"Can not save this bill of material because product {0} contains {1}.",
										productType.getName(), parentProductType.getName()));
					}

					if (component.equals(productType)) {
						throw new BusinessException(
								I18n.i18n(
										"BillOfMaterial.ComponentContainsItself",
										"Can not add product to this bill of material, "
												+ "because product {0} contains itself in its bill of materials.",
										productType.getName()));
					}

					// Depth-first recursion shares one detector down the whole chain.
					validateComponents(component, cycleDetector);
				}
			}
		} finally {
			cycleDetector.leaveElement(productType);
		}
	}

	private Date getToDate() {
		DateInterval interval = getDateInterval();
		// Open or unbounded intervals use the current time, and closed ones use their end date.
		return interval.isAlways() || interval.isOpen() ? new Date() : interval.getToDate();
	}

	public Map<ProductType, BigDecimal> getComponents() {
		// Returns a read-only copy, so callers cannot change the persisted map, and later addLine
		// calls do not show up in a copy already returned.
		return Collections.unmodifiableMap(new HashMap<ProductType, BigDecimal>(components));
	}

	public Date getValidFrom() {
		// A missing interval or from-date falls back to DateUtils.MIN_DATE, so compareTo sorts
		// such bills first.
		return dateInterval == null ? DateUtils.MIN_DATE
				: (Date) ObjectUtils.coalesce(dateInterval.getFromDate(), DateUtils.MIN_DATE);
	}

	public Date getFromDate() {
		return dateInterval == null ? null : dateInterval.getFromDate();
	}

	public Map<ProductType, Quantity> getInventoryComponentMap() {
		// The snapshot is taken at the bill's valid-from date.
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

		// A service parent accepts only NO_INVENTORY, and a null argument is rejected just above.
		if (getParentProductType().getType() == ProductTypeType.SERVICE
				&& inventoryKeepingMethod != InventoryKeepingMethod.NO_INVENTORY) {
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
		return getValidFrom().compareTo(o.getValidFrom());
	}

	public static class ProductNameProvider implements ReadonlyDataProvider<ProductType, String> {

		/**
		 * Stateless, so a single shared instance serves every detector.
		 */
		public static final ProductNameProvider INSTANCE = new ProductNameProvider();

		@Override
		public String getData(ProductType product) {
			return product.getName();
		}
	}
}
