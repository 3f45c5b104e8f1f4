/*
 * Bundles the criteria for listing inventory entries: the chosen inventories, a reference date,
 * product type groups, an ownership filter and four flags. The constructor fixes the parent's
 * remaining criteria to an empty set, null and ALL, so only the search string and the library flag
 * come from the caller. getDate supplies a default date and adjusts it before returning it.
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
    /**
     * Unlike the other fields, this one is final, but there are no setters, so none of the fields
     * can be changed from outside after construction.
     */
    private final boolean showOnlyProductsVisibleInPosStatistics;
    private Collection<Inventory> inventoryList;
    private Date date;
    private boolean showProductsWithZeroInventory;
    private Collection<ProductTypeGroup> productTypeGroups;
    private ProductOwnershipFilterType productOwnershipType;
    private boolean showOnlyProductsBelowCriticalQuantity;

    public InventoryEntrySearchData(String searchString, Boolean isAppliedToProductLibrary, Collection<Inventory> inventoryList,
                                    Date date, boolean showProductsWithZeroInventory, boolean showOnlyProductsBelowCriticalQuantity,
                                    Collection<ProductTypeGroup> productTypeGroups, ProductOwnershipFilterType productOwnershipType,
                                    boolean showOnlyProductsVisibleInPosStatistics) {
        super(searchString, isAppliedToProductLibrary, Collections.emptySet(), null, ProductTypeSearchData.ProductTypeSoldPurchasedManufactured.ALL);
        this.date = date;
        this.inventoryList = inventoryList;
        this.showProductsWithZeroInventory = showProductsWithZeroInventory;
        this.showOnlyProductsBelowCriticalQuantity = showOnlyProductsBelowCriticalQuantity;
        this.productTypeGroups = productTypeGroups;
        this.productOwnershipType = productOwnershipType;
        this.showOnlyProductsVisibleInPosStatistics = showOnlyProductsVisibleInPosStatistics;
    }

    public Collection<Inventory> getInventories() {
        return inventoryList;
    }

    /**
     * A null date is replaced by the current time and stored, so later calls reuse that same
     * instant instead of taking a fresh one.
     */
    public Date getDate() {
        if (date == null)
            date = new Date();
        return moveToEndOfDayIfNeeded(date);
    }

    /**
     * When DateUtils reports the time as the end of the day without seconds,
     * DateUtils.getEndOfTheDay for that date is returned instead; any other time comes back
     * unchanged, and the stored date is not overwritten here.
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
        return showOnlyProductsBelowCriticalQuantity;
    }

    public boolean isShowOnlyProductsVisibleInPosStatistics() {
        return showOnlyProductsVisibleInPosStatistics;
    }

    public Collection<ProductTypeGroup> getProductTypeGroups() {
        return productTypeGroups;
    }

    /**
     * Returns the value passed to this constructor, not anything held by ProductTypeSearchData.
     */
    @Override
    public ProductOwnershipFilterType getProductOwnershipType() {
        return productOwnershipType;
    }
}
