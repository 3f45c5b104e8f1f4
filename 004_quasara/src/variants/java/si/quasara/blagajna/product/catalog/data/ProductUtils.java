package si.quasara.blagajna.product.catalog.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductOwnershipFilterType;
import si.quasara.blagajna.product.gui.ProductTypeSearchData;
import si.quasara.common.util.StringUtils;

public class ProductUtils {

    /**
     * Create WHERE conditions for SELECT statements for product types by roles (sold, bought, manufactured).
     *    
     * @param productRoles A set of roles (can be empty).
     * @return A String contatining WHERE conditions for SELECT statements for product types by roles (sold, bought, manufactured).
     */
    public static String createSellingAndPurchasingConditions(final Set<ProductRole> productRoles) {
	// Null is rejected only when assertions are enabled; otherwise the loop below fails on it.
	assert productRoles != null : "productRoles is null";
	// An empty set adds no role restriction, so callers must test for "" before adding an AND.
	if (productRoles.isEmpty()) return "";
	final StringBuilder sbuf = new StringBuilder();
	// Roles are ORed, so a product matching any one of them qualifies. The parentheses let the
	// result be ANDed with other conditions without breaking precedence.
	for (final ProductRole productRole : productRoles){
	    sbuf.append("OR ");
	    switch (productRole){
	    case SOLD: sbuf.append("pt.selling=true "); break;
	    case PURCHASED: sbuf.append("pt.purchasing=true "); break;
	    case MANUFACTURED: sbuf.append("pt.manufactured=true "); break;
	    }
	}
	// drop the leading "OR ", e.g. (pt.selling=true OR pt.purchasing=true )
	return "(" + sbuf.substring("OR ".length()) + ")";
    }
	

    /**
     * Return an SQL WHERE clause for all 'searchData' parameters.
     * 
     * @return An SQL WHERE clause.
     */
    public static String createWhereConditions(ProductTypeSearchData searchData) {
	// Each search property becomes a case-insensitive LIKE against the same :searchString. The
	// caller binds that parameter, and :group when a group is set. Property names go straight into
	// the HQL, so they must be mapped ProductType properties.
	final List<String> list = new ArrayList<String>(); 
	for(final String propertyName : searchData.getSearchProperties())
	    list.add("lower(pt." + propertyName + ") LIKE :searchString");

	// Every condition starts with " AND " so that the final substring(5) can strip the first one.
	// The result then follows WHERE directly.
	final StringBuilder sbuf = new StringBuilder();
	if (searchData.isShowOnlyProductsIncludedInInventoryRevisions()){
	    sbuf.append(" AND pt.includedInInventoryRevision=true ");
	}
	if(searchData.getProductOwnershipType().equals(ProductOwnershipFilterType.ONLY_FROM_CONSIGNER)){
	    sbuf.append(" AND pt.owner IS NOT NULL ");
	}
	else if (searchData.getProductOwnershipType().equals(ProductOwnershipFilterType.ONLY_OWN)) {
	    sbuf.append(" AND pt.owner IS NULL ");
	}
	// The roles set gives an OR of roles. The switch below adds a further single-role AND on top
	// of it, so both filters apply together.
	final String sellingAndPurchasingConditions = createSellingAndPurchasingConditions(searchData.getProductRoles());
	if (sellingAndPurchasingConditions.length() > 0)
	    sbuf.append(" AND ").append(sellingAndPurchasingConditions);
	if(searchData.getProductTypeGroup()!= null) sbuf.append(" AND ptg = :group ");
	// With no search properties, no text condition is added and :searchString does not appear in
	// the query.
	if (searchData.getSearchProperties().isEmpty() == false) {
	    sbuf.append(" AND (").append(StringUtils.build(list, " OR ")).append(")");
	}
	// Values other than SOLD, PURCHASED and MANUFACTURED add no condition.
	switch (searchData.getProductTypeSoldPurchasedManufactured()) {
	case SOLD: sbuf.append(" AND pt.selling=true "); break;
	case PURCHASED: sbuf.append(" AND pt.purchasing=true "); break;
	case MANUFACTURED: sbuf.append(" AND pt.manufactured=true "); break;
	}
	// drop the leading " AND "; with no condition, "1=1" still follows the caller's WHERE or AND
	return sbuf.length() == 0 ? "1=1" : sbuf.substring(5);
    }


    /**
     * Find all package types that have 'productType' set as their component.
     * 
     * @param productType
     * @param session
     */
    public static List<ProductType> getPackageTypes(ProductType productType, Session session) {
	// Only bills of material valid now count. A null fromDate or toDate is coalesced to a far-past
	// or far-future date, which makes that side open-ended. The component is matched against the
	// keys (indices) of the components map.
	final Query query = session.createQuery("SELECT pt FROM BillOfMaterial bom " +
		"JOIN bom.parentProductType pt " +
		"WHERE pt.deleted = false " +
		"AND :now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') " +
		"AND :component = any indices(bom.components)")
		.setParameter("now", new Date())
		.setParameter("component", productType);

	return query.list();
    }


    /**
     * Method returns product packaging weight as a Quantity if PACKAGING_WEIGHT custom property exists in product.
     * @param productType
     * @return Quantity of weight in the product's metric (converted to kg for kg products) or null
     */
    public static Quantity getPackagingWeight(ProductType productType) {
	final Set<CustomProperty> customProperties = productType.getCustomProperties();
	for(final CustomProperty customProperty : customProperties) {
	    // Only the first PACKAGING_WEIGHT property is used; if its value is null, null is returned
	    // without looking further.
	    if("PACKAGING_WEIGHT".equals(customProperty.getType().getCode())) {
		BigDecimal packagingWeight = (BigDecimal) customProperty.getValue();
		if(packagingWeight == null) {
		    return null;
		}
		// For kg products the stored value is divided by 1000 and rounded half-up to 3 decimals,
		// e.g. 250 becomes 0.250. Other metrics keep the value unchanged.
		if("kg".equals(productType.getMetric().getCode())) {
		    packagingWeight = packagingWeight.divide(new BigDecimal(1000), 3, BigDecimal.ROUND_HALF_UP);
		}
		return new Quantity(packagingWeight, productType.getMetric());
	    }
	}

	// Also reached when the product has no custom properties at all.
	return null;
    }

}
