/*
 * Builds HQL fragments and runs queries for product type searches. createWhereConditions turns a
 * ProductTypeSearchData into a WHERE condition over the aliases pt and ptg, and uses
 * createSellingAndPurchasingConditions for the role filter. Callers must bind :searchString and
 * :group whenever those parts appear in the result. The other helpers find the product types that
 * contain a given type through bills of material and read a packaging weight custom property.
 */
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
	 * ORs one test per role in set iteration order and wraps them in parentheses; an empty set
	 * yields "" so the caller can skip the clause. Example: {SOLD, PURCHASED} gives
	 * "(pt.selling=true OR pt.purchasing=true )".
	 */
	public static String createSellingAndPurchasingConditions(Set<ProductRole> productRoles) {
		assert productRoles != null: "productRoles is null";
		
		if (productRoles.isEmpty()) {
			return "";
		}
		
		StringBuilder sbuf = new StringBuilder();
		for(ProductRole productRole: productRoles) {
			sbuf.append("OR ");
			switch (productRole) {
				case MANUFACTURED:					
					sbuf.append("pt.manufactured=true ");
					break;
				case SOLD:
					sbuf.append("pt.selling=true ");
					break;
				case PURCHASED:
					sbuf.append("pt.purchasing=true ");
					break;
			}
		}
		// Dropping the leading "OR " removes the separator added before the first role.
		return "(" + sbuf.substring("OR ".length()) + ")";		
	}
	
	public static String createWhereConditions(ProductTypeSearchData searchData) {
        List<String> list = new ArrayList<String>();
        for(String propertyName: searchData.getSearchProperties()) {
        	// Compares the lowercased property with :searchString, so matching ignores case only
        	// if the bound value is lowercase too.
        	list.add("lower(pt." + propertyName + ") LIKE :searchString");
        }
        
        StringBuilder sbuf = new StringBuilder();
        if (searchData.isShowOnlyProductsIncludedInInventoryRevisions()) {
            sbuf.append(" AND pt.includedInInventoryRevision=true ");            
        }
        
        if (searchData.getProductOwnershipType().equals(ProductOwnershipFilterType.ONLY_FROM_CONSIGNER)) {
        	sbuf.append(" AND pt.owner IS NOT NULL ");
        } else if (searchData.getProductOwnershipType().equals(ProductOwnershipFilterType.ONLY_OWN)) {
        	sbuf.append(" AND pt.owner IS NULL ");
        }
        
        String sellingAndPurchasingConditions = createSellingAndPurchasingConditions(searchData.getProductRoles());
        if (sellingAndPurchasingConditions.length() > 0) {
        	sbuf.append(" AND ").append(sellingAndPurchasingConditions);
        }
        
        if (searchData.getProductTypeGroup() != null) {
        	sbuf.append(" AND ptg = :group ");
        }        
                
        if (!searchData.getSearchProperties().isEmpty()) {
            sbuf.append(" AND (").append(StringUtils.build(list, " OR ")).append(")");
        } 
                
        
        switch (searchData.getProductTypeSoldPurchasedManufactured()) {
        	case SOLD:
        		sbuf.append(" AND pt.selling=true ");
        		break;
        	case PURCHASED:
        		sbuf.append(" AND pt.purchasing=true ");
        		break;
        	case MANUFACTURED:
        		sbuf.append(" AND pt.manufactured=true ");
        		break;
        }
        
        // Every clause starts with " AND ", so stripping the first one leaves a valid condition,
        // and with no clauses "1=1" keeps the WHERE valid. Example: inventory-only plus ONLY_OWN
        // gives "pt.includedInInventoryRevision=true  AND pt.owner IS NULL ".
        return sbuf.length() == 0 ? "1=1" : sbuf.substring(" AND ".length());
	}		
	
	public static List<ProductType> getPackageTypes(ProductType productType, Session session) {
		return getPackageTypes(productType, session, true, false);
	}
	
	/**
	 * Returns the parent product types of bills of material whose component indices include
	 * productType. Open ends of the BOM interval are replaced by far-past and far-future bounds,
	 * so a missing date never excludes a row.
	 */
	public static List<ProductType> getPackageTypes(ProductType productType, Session session, boolean useDate, boolean includeDeleted) {
		Query query = session.createQuery(
		    "SELECT pt " +
		    "FROM BillOfMaterial bom JOIN bom.parentProductType pt " +
		    "WHERE " + (includeDeleted ? "" : "pt.deleted = :deleted AND ")	+
		    (useDate ? ":now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') "
		    + "AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND " : "") + 
		    ":component = any indices(bom.components)"
		).setParameter("component", productType);
		
		// Parameters are bound only when their placeholders were added to the query text.
		if (useDate) {
			query.setParameter("now", new Date());
		}
		
		if (!includeDeleted) {
			query.setParameter("deleted", Boolean.FALSE);
		}
		
		return query.list();
	}
	
	public static Quantity getPackagingWeight(ProductType productType) {
		Set<CustomProperty> customProperties = productType.getCustomProperties();
		for (CustomProperty customProperty : customProperties) {
			// Only the first PACKAGING_WEIGHT property is used, and its value must be a
			// BigDecimal.
			if ("PACKAGING_WEIGHT".equals(customProperty.getType().getCode())) {
				BigDecimal packagingWeight = (BigDecimal)customProperty.getValue();
				if (packagingWeight == null) {
					return null;
				} else {
					if ("kg".equals(productType.getMetric().getCode())) {
						// For a kg metric the value is divided by 1000 to three decimals, rounding
						// half up: 1250 becomes 1.250 and 0.4 becomes 0.000.
						packagingWeight = packagingWeight.divide(new BigDecimal(1000), 3, BigDecimal.ROUND_HALF_UP);
					}
					
					return new Quantity(packagingWeight, productType.getMetric());
				}
			}
		}
				
		// With no matching property, the method also returns null.
		return null;		
	}
}
