/*
 * Renames the product type and the catalog entry whose code equals that of
 * HardcodedProductsManager.WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT to that product's current name.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31942 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31942";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HardcodedProduct product = HardcodedProductsManager.WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT;
		// Both updates match on code alone, so every row with that code is renamed whether deleted
		// or not, unlike FixLb32013, which looks up only a non-deleted catalog entry.
		HibernateUtils.executeUpdate(conn, "UPDATE product_types SET name = '" + product.getName() + "' WHERE code = '" + product.getCode() + "'");
		HibernateUtils.executeUpdate(conn, "UPDATE catalog_entries SET name = '" + product.getName() + "' WHERE code = '" + product.getCode() + "'");
	}
}
