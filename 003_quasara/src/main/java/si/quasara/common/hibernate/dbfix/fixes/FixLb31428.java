/*
 * Puts two hardcoded products that have no parent category under the single top-level catalog
 * category. setCatalogCategory matches the non-deleted catalog entry by the product's code. It
 * then sets parent_catalog_category_id to the id of the category whose own parent is NULL.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31428 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31428";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        setCatalogCategory(conn, HardcodedProductsManager.WOLT_UNKNOWN_PRODUCT);
        setCatalogCategory(conn, HardcodedProductsManager.WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT);
    }

    private void setCatalogCategory(Connection conn, HardcodedProduct hardcodedProduct) throws SQLException {
        // Each subquery must return at most one row, so the statement expects one root category
        // and one non-deleted entry per code. If no entry matches, id = NULL selects nothing. The
        // IS NULL check leaves products that already have a parent alone.
        HibernateUtils.executeUpdate(conn, "UPDATE catalog_products " +
                "SET parent_catalog_category_id = (SELECT id FROM catalog_categories WHERE parent_catalog_category_id IS NULL) " +
                "WHERE parent_catalog_category_id IS NULL " +
                "AND id = (SELECT ce.id FROM catalog_entries ce WHERE ce.code = '" + hardcodedProduct.getCode() + "' AND ce.deleted = false)");
    }

}
