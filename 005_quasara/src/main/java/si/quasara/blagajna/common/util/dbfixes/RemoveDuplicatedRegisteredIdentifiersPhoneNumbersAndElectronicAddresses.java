/*
 * Removes duplicate registered identifiers, phone numbers and electronic addresses in one
 * transaction. For each party, it keeps the row with the lowest id among rows that match on type
 * and value. run opens a session, runs the three native SQL deletes in order and commits. The
 * session is closed even if a statement fails, but nothing is kept without the commit.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class RemoveDuplicatedRegisteredIdentifiersPhoneNumbersAndElectronicAddresses extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();

			fixDuplicatedRegisteredIdentifiers(session);
			fixDuplicatedPhoneNumbers(session);
			fixDuplicatedElectronicAddresses(session);
			
			tx.commit();
		} finally {
			session.close();
		}
	}
	
	private static void fixDuplicatedRegisteredIdentifiers(Session session) {
		// Deletes bank_account_numbers rows whose id matches a duplicate registered identifier.
		// This must run before the next statement, which removes those duplicates and would leave
		// this subquery nothing to find.
		session.createSQLQuery("DELETE FROM bank_account_numbers WHERE id IN ( SELECT id FROM registered_identifiers ri WHERE EXISTS (" +
					"SELECT 'x' " +
					"  FROM registered_identifiers ri2 " +
					"  WHERE ri2.\"type\" = ri.\"type\" " +
					"  AND ri2.identifier = ri.identifier " +
					"  AND ri2.party_id = ri.party_id " +
					"  AND ri2.id < ri.id));")
				.executeUpdate();
		// A row counts as a duplicate when another row with the same type, identifier and party
		// has a smaller id. So of ids 4, 7 and 9 sharing all three, only 4 survives.
		session.createSQLQuery("DELETE FROM registered_identifiers ri WHERE EXISTS (" +
				"SELECT 'x' " +
				"  FROM registered_identifiers ri2 " +
				"  WHERE ri2.\"type\" = ri.\"type\" " +
				"  AND ri2.identifier = ri.identifier " +
				"  AND ri2.party_id = ri.party_id " +
				"  AND ri2.id < ri.id);")
				.executeUpdate();
	}
	
	private static void fixDuplicatedElectronicAddresses(Session session) {
		session.createSQLQuery("DELETE FROM electronic_addresses ea WHERE EXISTS ( select 'x' "+
				"                  from electronic_addresses ea2 "+
				"                 where ea2.\"type\" = ea.\"type\" "+
				"                   and ea2.address = ea.address "+
				"                   and ea2.party_id = ea.party_id "+
				"                   and ea2.id < ea.id )")
			.executeUpdate();
	}
	
	private static void fixDuplicatedPhoneNumbers(Session session) {
		session.createSQLQuery("DELETE FROM phone_numbers pn WHERE EXISTS ( select 'x' "+
				"                  from phone_numbers pn2 "+
				"                 where pn2.\"type\" = pn.\"type\" "+
				"                   and pn2.\"number\" = pn.\"number\" "+
				"                   and pn2.party_id = pn.party_id "+
				"                   and pn2.id < pn.id )")
			.executeUpdate();
	}

	@Override
	public String getDescription() {
		return "S partyev pobriše podvojene bančne račune, tel. številke in email naslove.";
	}
}
