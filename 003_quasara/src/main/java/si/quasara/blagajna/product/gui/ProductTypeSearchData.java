/*
 * Holds the criteria for a product type search as an object that is mostly read-only once built:
 * the text to match, the property names it is matched against, and filters for inventory
 * inclusion, product roles, ownership, type group and sold, purchased or manufactured status. The
 * six-argument constructor fills every field; the five-argument one delegates to it with the
 * ownership filter fixed to ALL. Only the inventory flag can be changed after construction.
 */
package si.quasara.blagajna.product.gui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductTypeGroup;

public class ProductTypeSearchData {

	/**
	 * Choice for the sold, purchased or manufactured filter, where ALL applies no restriction of
	 * this kind.
	 */
	public enum ProductTypeSoldPurchasedManufactured {
		ALL, SOLD, PURCHASED, MANUFACTURED, FOR_INVENTORY
	}
	/**
	 * Names of the product properties the search string is matched against; left null by the
	 * no-argument constructor.
	 */
	private Set<String> searchProperties;
	private String searchString;
	private boolean showOnlyProductsIncludedInInventoryRevisions;
	private ProductOwnershipFilterType productOwnershipType;
	private ProductTypeGroup productTypeGroup;
	private ProductTypeSoldPurchasedManufactured productTypeSoldPurchasedManufactured;
	/**
	 * Starts as an empty set so an instance from the no-argument constructor has a non-null role
	 * set; the other constructors replace it with the caller's set.
	 */
	private Set<ProductRole> productRoles = new HashSet<ProductRole>();

	/**
	 * Leaves searchString, searchProperties, the ownership filter, group and sold or purchased
	 * filter null and the inventory flag false.
	 */
	public ProductTypeSearchData() {
		
	}

	public ProductTypeSearchData(String searchString,
			boolean showOnlyProductsIncludedInPhysicalInventories, Set<ProductRole> productRoles, ProductTypeGroup productTypeGroup, ProductTypeSoldPurchasedManufactured productTypeSoldPurchasedManufactured) {
		this(searchString, showOnlyProductsIncludedInPhysicalInventories, productRoles, ProductOwnershipFilterType.ALL, productTypeGroup, productTypeSoldPurchasedManufactured);
	}

	public ProductTypeSearchData(String searchString,
			boolean showOnlyProductsIncludedInPhysicalInventories,
			Set<ProductRole> productRoles, ProductOwnershipFilterType productOwnershipType, ProductTypeGroup productTypeGroup, ProductTypeSoldPurchasedManufactured productTypeSoldPurchasedManufactured) {
		// Every instance built through a constructor with arguments searches the same four
		// properties: code, name, description and barcode.
		searchProperties = new HashSet<String>(Arrays.asList(new String[] {
				"code", "name", "description", "barcode" }));
		this.searchString = searchString;
		showOnlyProductsIncludedInInventoryRevisions = showOnlyProductsIncludedInPhysicalInventories;
		// Checked only when assertions are enabled; otherwise a null set is stored as given.
		assert productRoles != null : "productRoles is null";
		// The caller's set is kept by reference, so later changes to it show up in this search
		// data.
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

	public void setShowOnlyProductsIncludedInInventoryRevisions(
			boolean showOnlyProductsIncludedInInventoryRevisions) {
		this.showOnlyProductsIncludedInInventoryRevisions = showOnlyProductsIncludedInInventoryRevisions;
	}

	public ProductOwnershipFilterType getProductOwnershipType() {
		return productOwnershipType;
	}

	public ProductTypeGroup getProductTypeGroup() {
		return productTypeGroup;
	}

	/**
	 * Returns the stored set itself, not a copy, so callers that modify it change this object's
	 * filter.
	 */
	public Set<ProductRole> getProductRoles() {
		return productRoles;
	}

	public ProductTypeSoldPurchasedManufactured getProductTypeSoldPurchasedManufactured() {
		return productTypeSoldPurchasedManufactured;
	}
}
