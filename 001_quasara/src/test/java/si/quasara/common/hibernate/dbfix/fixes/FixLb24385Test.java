/*
 * Builds a fresh database and gives its one logged-in user's party a main address. The address is
 * saved and committed on the event thread, and no relationship is added. The fix then runs over
 * its own JDBC connection, and the test reads back the global settings flag the fix writes. The
 * database name carries the current time, so separate runs never share a database, and the finally
 * block drops it whatever the outcome.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;

/**
 * The upgrade's fix that turns on the advanced user form where persons have addresses or
 * relationships: a database whose one user has one address and no relationship.
 */
public class FixLb24385Test {

	@Test
	public void oneAddressOnAPersonTurnsOnTheAdvancedUserForm() throws Exception {
		ProgramDatabase.start("t_fixlb24385_" + System.currentTimeMillis());
		try {
			ProgramDatabase.onEventThread(() -> {
				Session session = Globals.getInstance().getSession();
				User user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
				Transaction tx = session.beginTransaction();
				user.getParty().setMainGeographicAddress(
						new GeographicAddress(GeographicAddressType.MAIN, "Slovenska 1", "1000", "Ljubljana", Country.SLOVENIA));
				user.getParty().save(session);
				tx.commit();
			});
			// The fix gets a plain connection rather than the Hibernate session, so it sees only
			// what the transaction above has already committed.
			try (Connection conn = ProgramDatabase.connect()) {
				new FixLb24385().performFix(conn);
			}
			assertEquals(List.of("t"), ProgramDatabase.query("SELECT flags[39] FROM global_settings"));
		} finally {
			ProgramDatabase.drop();
		}
	}
}
