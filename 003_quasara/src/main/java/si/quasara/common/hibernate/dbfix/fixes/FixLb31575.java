/*
 * Runs a bundled SQL script, then acts further only if LB-31563 counts as executed. In that case
 * it shifts order and sales-interval timestamps after a fixed cutoff forward by one millisecond.
 * It then removes inventory events after that cutoff that have no sales interval and asks the
 * database to recalculate inventory.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.hibernate.dbfix.FixUtils;

public class FixLb31575 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31575";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// The script runs on every execution, whether or not the timestamp shift below follows.
		HibernateUtils.executeSqlFile(conn, "/sql/inventory/order_inventory_events_sales_intervals_view_fix_LB-31575.sql");
		
		if (FixUtils.isFixExecuted(conn, "LB-31563")) {
			// ce je bil LB-31563 izveden, za 1ms prestavimo narocila in prodajne intervale ter preracunamo zalogo:
			HibernateUtils.executeUpdate(conn, "UPDATE orders SET created_timestamp = created_timestamp + '1 milliseconds' where created_timestamp > '2024-05-28 10:00' and (sales_order_type IS NULL OR sales_order_type <> 'SALE')");
			HibernateUtils.executeUpdate(conn, "UPDATE sales_intervals SET to_date = to_date + '1 milliseconds' where to_date > '2024-05-28 10:00'");
			// Only events with a null sales_interval_id are removed, and recalculate_inventory()
			// is called after all three statements have run.
			HibernateUtils.executeUpdate(conn, "DELETE FROM inventory_events WHERE timestamp > '2024-05-28 10:00' AND sales_interval_id IS NULL");
			try (Statement stmt = conn.createStatement()) {
				stmt.executeQuery("SELECT recalculate_inventory()");
			}
		}
	}
}
