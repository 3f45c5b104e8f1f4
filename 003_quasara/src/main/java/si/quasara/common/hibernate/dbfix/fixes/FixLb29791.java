/*
 * Removes the payment method created by FixLb29742. It deletes the method's zero-amount till
 * events and moves its other till events to the 'edavkibonmanual' method. Then it deletes the
 * method's name rows and the method itself. The order matters: the subquery finds the id only
 * while the method row still exists, so every reference must be removed or moved before that row
 * goes.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29791 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29791";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "DELETE FROM till_events WHERE amount = 0 AND payment_method_id = " +
                getTrialMethodIdSubQuery());
        HibernateUtils.executeUpdate(conn, "UPDATE till_events " +
                "SET payment_method_id = (SELECT id FROM payment_methods WHERE code = 'edavkibonmanual') " +
                "WHERE payment_method_id = " + getTrialMethodIdSubQuery());
        HibernateUtils.executeUpdate(conn, "DELETE FROM payment_method_names WHERE payment_method_id = " +
            getTrialMethodIdSubQuery());
        HibernateUtils.executeUpdate(conn, "DELETE FROM payment_methods WHERE code = '" +
            FixLb29742.BON_TRIAL_PAYMENT_METHOD_CODE + "'");
    }

    @NotNull
    private String getTrialMethodIdSubQuery() {
        // The id lookup is built as a SQL subquery string. If no method has the code, the subquery
        // yields NULL and each comparison matches no rows.
        return "(SELECT id FROM payment_methods WHERE code = '" + FixLb29742.BON_TRIAL_PAYMENT_METHOD_CODE + "')";
    }

}
