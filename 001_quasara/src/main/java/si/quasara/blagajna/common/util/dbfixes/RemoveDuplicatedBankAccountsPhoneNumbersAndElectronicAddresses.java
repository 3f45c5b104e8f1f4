/*
 * Removes duplicate bank accounts, phone numbers and electronic addresses of each party using
 * three native SQL deletes in one transaction. A row is deleted when another row of the same party
 * with equal values and a lower id exists, so the lowest-id row of each duplicate group survives.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class RemoveDuplicatedBankAccountsPhoneNumbersAndElectronicAddresses extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			// All three deletes share this transaction; if any of them throws, the commit is not
			// reached and the finally block still closes the session.
			Transaction tx = session.beginTransaction();
			fixDuplicatedBankAccounts(session);
			fixDuplicatedPhoneNumbers(session);
			fixDuplicatedElectronicAddresses(session);
			tx.commit();

		} finally {
			session.close();
		}

	}

	/**
	 * Rows with ids 3, 7 and 9 holding the same number for one party leave only id 3. Rows whose
	 * number or party_id is NULL never match, because SQL equality with NULL is not true, so they
	 * are kept.
	 */
	private static void fixDuplicatedBankAccounts(Session session) {
		session.createSQLQuery(
				"DELETE FROM bank_accounts ba " +
				"WHERE EXISTS ( " +
				"select 'x' " +
				"  from bank_accounts ba2 " +
				" where ba2.number = ba.number " +
				"   and ba2.party_id = ba.party_id " +
				"   and ba2.id < ba.id " +
				")")
			.executeUpdate();
	}

	/**
	 * Type is part of the match, so the same address stored under two types is not a duplicate.
	 */
	private static void fixDuplicatedElectronicAddresses(Session session) {
		session.createSQLQuery(
				"DELETE FROM electronic_addresses ea " +
				"WHERE EXISTS ( " +
				"select 'x' " +
				"  from electronic_addresses ea2 " +
				" where ea2.\"type\" = ea.\"type\" " +
				"   and ea2.address = ea.address " +
				"   and ea2.party_id = ea.party_id " +
				"   and ea2.id < ea.id " +
				")")
			.executeUpdate();
	}

	private static void fixDuplicatedPhoneNumbers(Session session) {
		session.createSQLQuery(
				"DELETE FROM phone_numbers pn " +
				"WHERE EXISTS ( " +
				"select 'x' " +
				"  from phone_numbers pn2 " +
				" where pn2.\"type\" = pn.\"type\" " +
				"   and pn2.\"number\" = pn.\"number\" " +
				"   and pn2.party_id = pn.party_id " +
				"   and pn2.id < pn.id " +
				")")
			.executeUpdate();
	}

	@Override
	public String getDescription() {
		return "S partyev pobriše podvojene bančne račune, tel. številke in email naslove.";
	}

}
