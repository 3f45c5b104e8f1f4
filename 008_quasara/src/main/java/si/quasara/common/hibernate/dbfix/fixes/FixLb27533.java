/*
 * For consumption orders that have an inventory revision, copies each order's created_timestamp
 * onto its DispatchEvent rows in order_events. It then calls the database function
 * recalculate_inventory. This matches the order timestamps that FixLb27507 rewrites.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27533 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-27533";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// The <> condition skips events whose time already matches. Events with a null timestamp
		// are skipped as well, because <> against null is never true.
		String sql = "UPDATE order_events SET timestamp = orders.created_timestamp FROM orders WHERE order_events.discriminator = 'DispatchEvent' AND order_events.order_id = orders.id AND orders.created_timestamp <> order_events.timestamp AND orders.sales_order_type = 'CONSUMPTION' AND orders.inventory_revision_id IS NOT NULL";
		HibernateUtils.executeUpdate(conn, sql);
		// Recalculation runs after the update, so it sees the corrected event times.
		// Try-with-resources closes the statement.
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("SELECT recalculate_inventory();");
		}
	}

}
