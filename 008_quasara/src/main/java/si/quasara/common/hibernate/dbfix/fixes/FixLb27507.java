/*
 * Moves the created timestamp of each consumption order that has an inventory revision to one
 * millisecond before that revision's timestamp, once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27507 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-27507";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Example: an order whose revision is at 12:00:00.000 gets 11:59:59.999. Orders of other
		// types, or with no inventory_revision_id, are not changed. If the id matches no revision,
		// the subquery yields null and so does created_timestamp.
		String sql = "UPDATE orders SET created_timestamp = (SELECT timestamp FROM inventory_revisions WHERE id = orders.inventory_revision_id) - INTERVAL '00.001 seconds' WHERE sales_order_type = 'CONSUMPTION' AND inventory_revision_id IS NOT NULL";
		HibernateUtils.executeUpdate(conn, sql);
	}

}
