/*
 * Sets the type column to ELECTRONIC_CREDIT_CARD for three payment methods, whose codes come from
 * PaymentPluginMethod constants via getCode. onPerformFix calls setPaymentTypeOnPaymentMethod once
 * for each code, and each call issues a single UPDATE matched on code.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb28056 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-28056";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// The three updates do not depend on one another. A code that has no row in
		// payment_methods changes nothing.
		setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ELECTRONIC_CREDIT_CARD, PaymentPluginMethod.BANKART_EXTERNAL_PAYMENT_METHOD_CODE.getCode());
		setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ELECTRONIC_CREDIT_CARD, PaymentPluginMethod.BANKART_TRANSITION_PAYMENT_CODE.getCode());
		setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ELECTRONIC_CREDIT_CARD, PaymentPluginMethod.BANKART_STATUS_UNKNOWN_PAYMENT_CODE.getCode());
	}

	/**
	 * type.name() yields the enum constant's declared name, so ELECTRONIC_CREDIT_CARD is written
	 * as the literal 'ELECTRONIC_CREDIT_CARD'. The code is compared with = as an exact match.
	 */
	private void setPaymentTypeOnPaymentMethod(Connection conn, PaymentMethodType type, String paymentMethodCode) throws SQLException {
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET type = '" + type.name() + "' WHERE code = '" + paymentMethodCode + "'");
	}

}
