/*
 * Writes the name of WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT into catalog_product_names for the
 * catalog entry carrying that product's code.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb32013 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-32013";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HardcodedProduct product = HardcodedProductsManager.WOLT_DELIVERY_AND_FEE_PRODUCT_LO_VAT;
		// The subquery takes one non-deleted catalog entry; if none exists it yields NULL, no name
		// row matches, and nothing changes.
		HibernateUtils.executeUpdate(conn, "UPDATE catalog_product_names SET name = '" + product.getName() + "' WHERE catalog_product_id = "
				+ "(SELECT ce.id FROM catalog_entries ce WHERE ce.code = '" + product.getCode() + "' AND deleted = false LIMIT 1)");
	}
}
