/*
 * A fixed copy of one bill of materials' parent, inventory method and component quantities, tied
 * to a timestamp. It is used to walk a product's component chain. The recursive operations
 * (nutrition totals, the inventory product and amount, the quantity map) call into each component
 * ProductType and pass the timestamp along, so deeper levels resolve their bills at the same date.
 * Without a bill the snapshot has no parent, no components and NO_INVENTORY.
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

/**
 * Hrani trenutno stanje sestavnic produkta od datuma, preko vseh ostalih sestavnic
 * v verigi.
 * 
 */
public class BillOfMaterialSnapshot {

	public static final Logger LOG = Logger.getLogger(BillOfMaterialSnapshot.class);

	/**
	 * Passed unchanged to every component lookup, so the whole chain is evaluated at one date.
	 */
	private Date timestamp;
	private ProductType parentProductType;
	private InventoryKeepingMethod inventoryKeepingMethod;
	/**
	 * A separate HashMap copied from the bill, so later changes to the bill do not change this
	 * snapshot.
	 */
	private Map<ProductType, BigDecimal> components;

	public BillOfMaterialSnapshot(Date timestamp) {
		this(timestamp, null);
	}

	public BillOfMaterialSnapshot(Date timestamp, BillOfMaterial billOfMaterial) {
		try {
		this.timestamp = timestamp;
		parentProductType = billOfMaterial == null ? null : billOfMaterial.getParentProductType();
		inventoryKeepingMethod = billOfMaterial == null ? InventoryKeepingMethod.NO_INVENTORY : billOfMaterial.getInventoryKeepingMethod();
		components = billOfMaterial == null ? new HashMap<ProductType, BigDecimal>() : new HashMap<ProductType, BigDecimal>(billOfMaterial.components);
		} catch (StackOverflowError e) {
			LOG.error("Artikel " + parentProductType.getName() +" vsebuje samega sebe. Popravite sestavnico!");
			throw new BusinessException("Artikel " + parentProductType.getName() + " vsebuje samega sebe. Popravite sestavnico!");
		}
	}

	public Set<ProductType> getComponentProductTypes() {
		return Collections.unmodifiableSet(components.keySet());
	}

	/**
	 * Each component's nutrition is scaled by its quantity and summed; components that return null
	 * are left out. For example, quantity 2 of a component with 100 units gives 200.
	 */
	public NutritionData calculateNutritions() {
		NutritionData calculatedData = new NutritionData();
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
		// With INVENTORY_BY_PRODUCT_TYPE the parent itself is stocked, one unit each. With
		// included types and exactly one component, stock is taken from that component, scaled by
		// its quantity. Every other case yields a pair of nulls.
		if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
			// return pair of current product type (== this.parentProductType)
			// 1 unit
			return new Pair<ProductType, BigDecimal>(this.parentProductType, BigDecimal.ONE);
		} else if (getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES && components.size() == 1) {
			// return invenotry from deeper level product types
			Map.Entry<ProductType, BigDecimal> entry = components.entrySet().iterator().next();
			// A direct self-reference is rejected before recursing, which would otherwise never
			// end.
			if (entry.getKey().equals(parentProductType)) {
				throw new BusinessException("Artikel " + parentProductType.getName() + " vsebuje samega sebe. Popravite sestavnico!");
			}
			Pair<ProductType, BigDecimal> pair = entry.getKey().getInventoryProductTypeAndAmount(timestamp);
			// A null first element means no single stocked type exists deeper down; the pair is
			// passed up unscaled.
			if (pair.getFirst() == null) {
				// package contains mixed product types (components)
				return pair;
			} else {
				// E.g. a pack of 6 of X, where X is stocked by product type (X, 1), yields (X, 6).
				return new Pair<ProductType, BigDecimal>(pair.getFirst(), pair.getSecond().multiply(entry.getValue()));
			}
		} else {
			// inventoryKeepingMethod == NO_INVENTORY
			// or components contain more than one entry
			return new Pair<ProductType, BigDecimal>(null, null);
		}
	}

	public boolean isEmpty() {
		return components.isEmpty();
	}

	public boolean containsMoreThanOneComponent() {
		return components.size() > 1;
	}

	/**
	 * Adds into the caller's map, multiplying amount by each component quantity before ProductType
	 * continues the recursion. E.g. amount 2 and quantity 0.5 passes 1 down. Entries equal to the
	 * parent are skipped to avoid self-recursion.
	 */
	public void fillComponentQuantitiesMap(
			Map<ProductType, Quantity> productToQuantityMap, BigDecimal amount) {
		for (Map.Entry<ProductType, BigDecimal> entry : components.entrySet()) {
			ProductType productType = entry.getKey();
			if (!productType.equals(parentProductType)) {
				BigDecimal includedQuantity = amount.multiply(entry.getValue());
				productType.fillComponentQuantitiesMap(productToQuantityMap, includedQuantity, timestamp);
			}
		}
	}

	@Deprecated
	public List<BillOfMaterialLine> getComponents() {
		// Builds a new line object per entry on each call; the result cannot be modified.
		ArrayList<BillOfMaterialLine> list = new ArrayList<BillOfMaterialLine>();
		for (Map.Entry<ProductType, BigDecimal> entry : components.entrySet()) {
			list.add(new BillOfMaterialLine(entry.getKey(), entry.getValue()));
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * @return mapa komponent z vsemi kolicinami v 1 kosu
	 */
	public Map<ProductType, Quantity> getInventoryComponentMap() {
		Map<ProductType, Quantity> map = new HashMap<ProductType, Quantity>();
		// Starts from amount ONE, so the quantities are per single unit of the parent.
		fillComponentQuantitiesMap(map, BigDecimal.ONE);
		return map;
	}

	public InventoryKeepingMethod getInventoryKeepingMethod() {
		return inventoryKeepingMethod;
	}
}
