/*
 * Takes a copy of one bill of materials for use at a given timestamp: parent, keeping method and
 * component amounts. A null bill gives an empty snapshot with NO_INVENTORY. Nutrition, inventory
 * product and component quantities are each computed by calling back into the component product
 * types with the snapshot's timestamp. This recurses down the component tree, with amounts
 * multiplied at each level.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;

public class BillOfMaterialSnapshot {

	public static final Logger LOG = Logger.getLogger(BillOfMaterialSnapshot.class);

	private Date timestamp;
	private ProductType parentProductType;
	private InventoryKeepingMethod inventoryKeepingMethod;
	private Map<ProductType, BigDecimal> components;

	public BillOfMaterialSnapshot(Date timestamp) {
		this(timestamp, null);
	}

	public BillOfMaterialSnapshot(Date timestamp, BillOfMaterial billOfMaterial) {
		try {
			this.timestamp = timestamp;
			this.parentProductType = billOfMaterial == null ? null : billOfMaterial.getParentProductType();
			this.inventoryKeepingMethod = billOfMaterial == null ? InventoryKeepingMethod.NO_INVENTORY : billOfMaterial.getInventoryKeepingMethod();
			// A private copy, so later edits to the bill do not change this snapshot.
			this.components = billOfMaterial == null ? new HashMap<ProductType, BigDecimal>() : new HashMap<ProductType, BigDecimal>(billOfMaterial.components);
		} catch (StackOverflowError e) {
			LOG.error("Artikel " + this.parentProductType.getName() + " vsebuje samega sebe. Popravite normativ!");
			throw new BusinessException("Artikel " + this.parentProductType.getName() + " vsebuje samega sebe. Popravite normativ!");
		}
	}

	public Set<ProductType> getComponentProductTypes() {
		return Collections.unmodifiableSet(components.keySet());
	}

	public NutritionData calculateNutritions() {
		NutritionData calculatedData = new NutritionData();
		// Sums each component's nutrition scaled by its amount, skipping components with no data;
		// an empty bill returns a fresh NutritionData.
		for (Map.Entry<ProductType, BigDecimal> entry : components.entrySet()) {
			NutritionData data = entry.getKey().calculateNutritions();
			if (data != null) {
				data = data.multiply(entry.getValue());
				calculatedData = calculatedData.add(data);
			}
		}
		return calculatedData;
	}

	public Pair<ProductType, BigDecimal> getInventoryProductTypeAndAmount() {
		if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
			return new Pair<ProductType, BigDecimal>(parentProductType, BigDecimal.ONE);
		}
		// Only a bill with exactly one component can be reduced to a single stocked product; a
		// component resolving to product X with amount 2, used at 3 per unit, yields X with 6.
		if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES && components.size() == 1) {
			Map.Entry<ProductType, BigDecimal> entry = components.entrySet().iterator().next();
			Pair<ProductType, BigDecimal> pair = entry.getKey().getInventoryProductTypeAndAmount(timestamp);
			// A component that resolves to no product is passed through unchanged, since its
			// amount may be null.
			if (pair.getFirst() == null) {
				return pair;
			} else {
				return new Pair<ProductType, BigDecimal>(pair.getFirst(), pair.getSecond().multiply(entry.getValue()));
			}
		}
		// Empty pair for NO_INVENTORY, or for a bill with zero or several components.
		return new Pair<ProductType, BigDecimal>(null, null);
	}

	public boolean isEmpty() {
		return components.isEmpty();
	}

	public boolean containsMoreThanOneComponent() {
		return components.size() > 1;
	}

	public void fillComponentQuantitiesMap(Map<ProductType, Quantity> productToQuantityMap, BigDecimal amount) {
		for (Map.Entry<ProductType, BigDecimal> entry : components.entrySet()) {
			ProductType productType = entry.getKey();
			// Skipping a component equal to the parent stops a direct self-reference from
			// recursing.
			if (!productType.equals(parentProductType)) {
				// Amount per parent unit times the units asked for; 2 units of a parent using 0.5
				// each passes 1.0 down.
				BigDecimal includedQuantity = amount.multiply(entry.getValue());
				productType.fillComponentQuantitiesMap(productToQuantityMap, includedQuantity, timestamp);
			}
		}
	}

	@Deprecated
	public List<BillOfMaterialLine> getComponents() {
		ArrayList<BillOfMaterialLine> list = new ArrayList<BillOfMaterialLine>();
		for (Map.Entry<ProductType, BigDecimal> entry : components.entrySet()) {
			list.add(new BillOfMaterialLine(entry.getKey(), entry.getValue()));
		}
		return Collections.unmodifiableList(list);
	}

	public Map<ProductType, Quantity> getInventoryComponentMap() {
		Map<ProductType, Quantity> map = new HashMap<ProductType, Quantity>();
		// Starts from one unit of the parent, so the map gives quantities per unit.
		fillComponentQuantitiesMap(map, BigDecimal.ONE);
		return map;
	}

	public InventoryKeepingMethod getInventoryKeepingMethod() {
		return inventoryKeepingMethod;
	}
}
