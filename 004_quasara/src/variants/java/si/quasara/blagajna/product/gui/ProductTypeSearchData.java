/*
 * Holds the criteria for a product type search: a search string, an inventory-revision flag,
 * product roles, an ownership filter, a product type group and a sold/purchased/manufactured
 * filter. Both argument constructors end in the six-argument one. The shorter form fills in ALL as
 * the ownership filter. Apart from the inventory flag, values can only be set through a
 * constructor.
 */
package si.quasara.blagajna.product.gui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductTypeGroup;

public class ProductTypeSearchData {

    private boolean showOnlyProductsIncludedInInventoryRevisions;
    /**
     * The empty default only survives the no-argument constructor; the others replace it with the
     * caller's set.
     */
    private Set<ProductRole> productRoles = new HashSet<>();
    /**
     * Stays null after the no-argument constructor; the other constructors always set all four
     * field names.
     */
    private Set<String> searchProperties;
    private String searchString;
    private ProductOwnershipFilterType productOwnershipType;
    private ProductTypeGroup productTypeGroup;
    private ProductTypeSoldPurchasedManufactured productTypeSoldPurchasedManufactured;

    /**
     * Nested filter for whether a product type is sold, purchased or manufactured, with ALL as the
     * unfiltered choice.
     */
    public enum ProductTypeSoldPurchasedManufactured {

        ALL, SOLD, PURCHASED, MANUFACTURED;
    }

    public ProductTypeSearchData() {

    }

    public ProductTypeSearchData(String searchString, boolean showOnlyProductsIncludedInPhysicalInventories, Set<ProductRole> productRoles, ProductTypeGroup productTypeGroup, ProductTypeSoldPurchasedManufactured productTypeSoldPurchasedManufactured) {
        this(searchString, showOnlyProductsIncludedInPhysicalInventories, productRoles, ProductOwnershipFilterType.ALL, productTypeGroup, productTypeSoldPurchasedManufactured);
    }

    public ProductTypeSearchData(String searchString, boolean showOnlyProductsIncludedInPhysicalInventories, Set<ProductRole> productRoles, ProductOwnershipFilterType productOwnershipType, ProductTypeGroup productTypeGroup, ProductTypeSoldPurchasedManufactured productTypeSoldPurchasedManufactured) {
        // A new modifiable set built from a fixed list, so this object never takes the searched
        // fields from the caller.
        searchProperties = new HashSet<>(Arrays.asList(new String[]{"code", "name", "description", "barcode"}));
        this.searchString = searchString;
        this.showOnlyProductsIncludedInInventoryRevisions = showOnlyProductsIncludedInPhysicalInventories;
        // Checked only when assertions are enabled; otherwise a null set is stored as is.
        assert productRoles != null : "productRoles is null";
        this.productRoles = productRoles;
        this.productOwnershipType = productOwnershipType;
        this.productTypeGroup = productTypeGroup;
        this.productTypeSoldPurchasedManufactured = productTypeSoldPurchasedManufactured;
    }

    public Set<String> getSearchProperties() {
        return searchProperties;
    }

    public String getSearchString() {
        return searchString;
    }

    public boolean isShowOnlyProductsIncludedInInventoryRevisions() {
        return showOnlyProductsIncludedInInventoryRevisions;
    }

    public void setShowOnlyProductsIncludedInInventoryRevisions(boolean showOnlyProductsIncludedInPhysicalInventories) {
        this.showOnlyProductsIncludedInInventoryRevisions = showOnlyProductsIncludedInPhysicalInventories;
    }

    public ProductOwnershipFilterType getProductOwnershipType() {
        return productOwnershipType;
    }

    public ProductTypeGroup getProductTypeGroup() {
        return productTypeGroup;
    }

    /**
     * Returns the caller's own set, not a copy, so later changes to it by the caller show up here.
     */
    public Set<ProductRole> getProductRoles() {
        return productRoles;
    }

    public ProductTypeSoldPurchasedManufactured getProductTypeSoldPurchasedManufactured() {
        return productTypeSoldPurchasedManufactured;
    }
}
