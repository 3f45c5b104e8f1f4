/*
 * After a fixed apply date, changes every payment method with value_amount 4.02 to 4.10. Up to and
 * including that date it throws FixSkippedException instead.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.hibernate.dbfix.FixSkippedException;
import si.quasara.common.util.DateUtils;

public class FixLb31973 extends AbstractFix {

	private static final Date APPLY_DATE = DateUtils.createDate(2025, Calendar.MARCH, 1, 0, 0);

	@Override
	public String getUniqueCode() {
		return "LB-31973";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		if(DateUtils.isBeforeOrEqual(new Date(), APPLY_DATE)) {
			// do datuma uveljavitve fix preskocimo
			throw new FixSkippedException();
		}

		// Matching on the old amount leaves methods with any other value untouched, and a second
		// run finds no 4.02 rows left to change.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET value_amount = 4.10 WHERE value_amount = 4.02");
	}
}
