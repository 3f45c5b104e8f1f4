/*
 * Run-once fix that sets the type column of five payment methods, found by code, to the name of a
 * PaymentMethodType constant. Three become ELECTRONIC_PAYMENT and two become ROOM_TRANSFER.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26092 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26092";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ELECTRONIC_PAYMENT, "mappsy");
        setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ELECTRONIC_PAYMENT, "mbills");
        setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ELECTRONIC_PAYMENT, "epospm");
        setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ROOM_TRANSFER, "protelrt");
        setPaymentTypeOnPaymentMethod(conn, PaymentMethodType.ROOM_TRANSFER, "fidelitypm");
    }

    private void setPaymentTypeOnPaymentMethod(Connection conn, PaymentMethodType type, String paymentMethodCode) throws SQLException {
        // The enum's name() is stored as text. For example, ROOM_TRANSFER with code protelrt
        // builds UPDATE payment_methods SET type = 'ROOM_TRANSFER' WHERE code = 'protelrt'. A code
        // with no matching row updates nothing.
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET type = '" + type.name() + "' WHERE code = '" + paymentMethodCode + "'");
    }

}
