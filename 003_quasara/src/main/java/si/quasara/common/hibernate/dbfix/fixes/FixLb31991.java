/*
 * Marks payment methods as deleted when their code equals one of three PaymentPluginMethod values:
 * GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE, GO_CRYPTO_TRANSITION_PAYMENT_CODE and
 * GO_CRYPTO_STATUS_UNKNOWN_PAYMENT_CODE.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31991 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31991";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Each code gets its own UPDATE: a code with no row changes nothing, and rows already
		// deleted are set to true again.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET deleted = true WHERE code = '" + PaymentPluginMethod.GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode() + "'");
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET deleted = true WHERE code = '" + PaymentPluginMethod.GO_CRYPTO_TRANSITION_PAYMENT_CODE.getCode() + "'");
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET deleted = true WHERE code = '" + PaymentPluginMethod.GO_CRYPTO_STATUS_UNKNOWN_PAYMENT_CODE.getCode() + "'");
	}
}
