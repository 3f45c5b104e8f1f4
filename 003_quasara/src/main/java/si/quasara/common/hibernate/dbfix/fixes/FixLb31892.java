/*
 * For payments whose method has the code 'adyen', copies money_paid_in_order_currency_amount into
 * money_received_or_paid_amount wherever the two differ.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31892 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31892";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// If no 'adyen' method exists, the subquery yields NULL and no row matches. Rows where
		// either amount is NULL also fail the <> test and stay unchanged.
		String sql = "UPDATE payments SET"
				+ " money_received_or_paid_amount = money_paid_in_order_currency_amount"
				+ " WHERE id IN"
				+ " (SELECT id FROM payments WHERE payment_method_id = (SELECT id FROM payment_methods WHERE code = 'adyen' LIMIT 1) AND money_paid_in_order_currency_amount <> money_received_or_paid_amount)";
		
		HibernateUtils.executeUpdate(conn, sql);
	}
	
}
