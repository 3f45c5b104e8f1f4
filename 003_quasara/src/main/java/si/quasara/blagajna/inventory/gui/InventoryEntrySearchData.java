/*
 * Bundles the filters for an inventory entry search on top of the inherited product-type search
 * data. The constructor fixes the superclass product filters to constant values and stores the
 * inventory-specific filters itself. Only the date is changed after construction: getDate fills it
 * in lazily and may shift the returned value to the end of the day.
 */
package si.quasara.blagajna.inventory.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.gui.ProductOwnershipFilterType;
import si.quasara.blagajna.product.gui.ProductTypeSearchData;
import si.quasara.common.util.DateUtils;

public class InventoryEntrySearchData extends ProductTypeSearchData {
	
	private final boolean showOnlyProductsVisibleInPosStatistics;
	private final TransientStockVisibilityMode transientStockVisibilityMode;
	private Collection<Inventory> inventoryList;
	private Date date;
	private boolean showProductsWithZeroInventory;
	private Collection<ProductTypeGroup> productTypeGroups;
	private ProductOwnershipFilterType productOwnershipType;
	private boolean showOnlyProductsBelowCriticalQuantity;
	
	/**
	 * isAppliedToProductLibrary is unboxed with booleanValue(), so a null Boolean throws a
	 * NullPointerException before any field is set. The superclass always receives an empty set,
	 * null and ProductTypeSoldPurchasedManufactured.ALL, whatever the caller passes.
	 */
	public InventoryEntrySearchData(String searchString, Boolean isAppliedToProductLibrary, Collection<Inventory> inventoryList,
			Date date, boolean showProductsWithZeroInventory, boolean showOnlyProductsBelowCriticalQuantity, Collection<ProductTypeGroup> productTypeGroups,
			ProductOwnershipFilterType productOwnershipType, boolean showOnlyProductsVisibleInPosStatistics, TransientStockVisibilityMode transientStockVisibilityMode) {
		super(searchString, isAppliedToProductLibrary.booleanValue(), Collections.emptySet(),
				null, ProductTypeSoldPurchasedManufactured.ALL);
		this.date = date;
		this.inventoryList = inventoryList;
		this.showProductsWithZeroInventory = showProductsWithZeroInventory;
		this.showOnlyProductsBelowCriticalQuantity = showOnlyProductsBelowCriticalQuantity;
		this.productTypeGroups = productTypeGroups;
		this.productOwnershipType = productOwnershipType;
		this.showOnlyProductsVisibleInPosStatistics = showOnlyProductsVisibleInPosStatistics;
		this.transientStockVisibilityMode = transientStockVisibilityMode;
	}
	
	public Collection<Inventory> getInventories() {
		return inventoryList;
	}
	
	/**
	 * A null date is replaced by the current time and stored, so every later call starts from that
	 * same first-call instant. Only the returned value is moved to the end of the day; the stored
	 * field keeps its original time.
	 */
	public Date getDate() {
		if (date == null) {
			date = new Date();
		}
		return moveToEndOfDayIfNeeded(date);
	}
	
	/**
	 * A date that DateUtils.isEndOfTheDayWithoutSeconds accepts is replaced by
	 * DateUtils.getEndOfTheDay of that date. Any other date is returned unchanged.
	 */
	private Date moveToEndOfDayIfNeeded(Date date) {
		if (DateUtils.isEndOfTheDayWithoutSeconds(date)) {
			return DateUtils.getEndOfTheDay(date);
		}
		return date;
	}
	
	public boolean isShowProductsWithZeroInventory() {
		return showProductsWithZeroInventory;
	}
	
	public boolean isShowOnlyProductsBelowCriticalQuantity() {
		return this.showOnlyProductsBelowCriticalQuantity;
	}
	
	public boolean isShowOnlyProductsVisibleInPosStatistics() {
		return this.showOnlyProductsVisibleInPosStatistics;
	}
	
	public Collection<ProductTypeGroup> getProductTypeGroups() {
		return productTypeGroups;
	}
	
	public TransientStockVisibilityMode getTransientStockVisibilityMode() {
		return transientStockVisibilityMode;
	}
	
	/**
	 * Returns this class's own field, which the constructor sets, instead of any value held by the
	 * superclass.
	 */
	@Override
	public ProductOwnershipFilterType getProductOwnershipType() { return productOwnershipType; }
	
}
