/*
 * Sets code to NULL on payment methods whose code is one of the three GO_CRYPTO_* values supplied
 * by PaymentPluginMethod.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31996 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31996";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// After this runs the rows no longer carry these codes, so if it ran before FixLb31991,
		// that step's code-matched updates would find no rows.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET code = NULL WHERE code = '" + PaymentPluginMethod.GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode() + "'");
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET code = NULL WHERE code = '" + PaymentPluginMethod.GO_CRYPTO_TRANSITION_PAYMENT_CODE.getCode() + "'");
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET code = NULL WHERE code = '" + PaymentPluginMethod.GO_CRYPTO_STATUS_UNKNOWN_PAYMENT_CODE.getCode() + "'");
	}
}
