/*
 * Builds HQL fragments and runs queries for product type searches, packaging and tare weight. The
 * condition builders assume the alias pt for the product type and ptg for its group. They return
 * text without a leading AND so that callers can place it after WHERE. getPackageTypes finds the
 * parent types of bills of material that list a given type among their components. The tare
 * helpers read the packaging weight, converting it when the metric is kg.
 */
package si.quasara.blagajna.product.catalog.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductOwnershipFilterType;
import si.quasara.blagajna.product.gui.ProductTypeSearchData;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class ProductUtils {

    /**
     * Each role adds "OR condition", and the first "OR " is then cut off. Example: {SOLD,
     * PURCHASED} gives "(pt.selling=true OR pt.purchasing=true )", in the set's iteration order.
     * An empty set gives "", which callers treat as no filter.
     */
    public static String createSellingAndPurchasingConditions(Set<ProductRole> productRoles) {
        assert productRoles != null : "productRoles is null";

        if (productRoles.isEmpty()) {
            return "";
        }

        StringBuilder sbuf = new StringBuilder();

        for (ProductRole productRole : productRoles) {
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

        return "(" + sbuf.substring("OR ".length()) + ")";
    }

    /**
     * Every clause starts with " AND ", and the first one is stripped at the end, so at least one
     * clause must be added or the final substring throws. Callers must bind :searchString, matched
     * against lowercased values, whenever search properties exist, and :group whenever a group is
     * set.
     */
    public static String createWhereConditions(ProductTypeSearchData searchData) {
        List<String> list = new ArrayList<>();
        for (String propertyName : searchData.getSearchProperties()) {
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

        switch(searchData.getProductTypeSoldPurchasedManufactured()) {
            case SOLD:
                sbuf.append(" AND pt.selling=true ");
                break;
            case PURCHASED:
                sbuf.append(" AND pt.purchasing=true ");
                break;
            case MANUFACTURED:
                sbuf.append(" AND pt.manufactured=true ");
                break;
            // Matches types with no role at all, purchased types that are the parent of an
            // open-ended bill of material kept by product type or without inventory, and any
            // manufactured type.
            case FOR_INVENTORY:
                sbuf.append(" AND ((pt.purchasing = false AND pt.manufactured = false AND pt.selling = false)" +
                        " OR (pt.purchasing = true AND EXISTS (SELECT 1 FROM BillOfMaterial" +
                        " WHERE parentProductType = pt AND dateInterval.toDate IS NULL AND" +
                        " (inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' OR inventoryKeepingMethod = 'NO_INVENTORY')))" +
                        " OR pt.manufactured = true)");
                break;
        }
        return sbuf.substring(" AND ".length());
    }

    public static List<ProductType> getPackageTypes(ProductType productType, Session session) {
        // Defaults: only bills of material valid now, and no deleted parent types.
        return getPackageTypes(productType, session, true, false);
    }

    public static List<ProductType> getPackageTypes(ProductType productType, Session session,
                                                    boolean useDate, boolean includeDeleted) {
        // coalesce turns a missing from or to date into a far past or far future bound, so open
        // ends count as unbounded. The last condition matches when the type is among the indices
        // of the components collection.
        Query query = session.createQuery("SELECT pt FROM BillOfMaterial bom JOIN bom.parentProductType pt WHERE "
                + (includeDeleted ? "" : "pt.deleted = :deleted AND ")
                + (useDate ? ":now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') " +
                "AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND " : "")
                + ":component = any indices(bom.components)")
                .setParameter("component", productType);
        if (useDate) {
            query.setParameter("now", new Date());
        }
        if (!includeDeleted) {
            query.setParameter("deleted", Boolean.FALSE);
        }
        return query.list();
    }

    @NotNull
    public static Quantity getTareWeight(ProductType productType) {
        BigDecimal tareWeight = ObjectUtils.coalesce(productType.getPackagingWeight(), BigDecimal.ZERO);
        if ("kg".equals(productType.getMetric().getCode())) {
            // For kg, the packaging weight is taken as grams and converted with 3 decimals, rounded
            // half up. For example, 250 becomes 0.250 and 1234.5 becomes 1.235.
            tareWeight = tareWeight.divide(new BigDecimal(1000), 3, RoundingMode.HALF_UP);
        }
        return new Quantity(tareWeight, productType.getMetric());
    }

    /**
     * Any nonzero tare, including a negative one, counts as set.
     */
    public static boolean isTareSet(ProductType productType) {
        Quantity tareWeight = getTareWeight(productType);
        return !tareWeight.isZero();
    }
}
