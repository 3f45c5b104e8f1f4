/*
 * Rewrites non-deleted bank account identifiers that are in hyphenated 15-digit form into a
 * space-grouped IBAN with a fixed SI56 prefix. Identifiers in any other form are left unchanged.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class ChangeBankAccountNumberFormatToIBAN extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			List<RegisteredIdentifier> bankAccounts = session.createQuery("SELECT ba "
					+ " FROM RegisteredIdentifier ba "
					+ " WHERE ba.deleted = false AND ba.type=:bankAccount")
					.setParameter("bankAccount", RegisteredIdentifierType.BANK_ACCOUNT)
					.list();
			for(RegisteredIdentifier bankAccount: bankAccounts) {
				// The pattern is five digits, a hyphen, then ten digits where each of the first
				// nine may be followed by a hyphen, for fifteen digits in all.
				if(bankAccount.getIdentifier().matches("\\d{5}-(?:\\d-?){9}\\d")) {
				    String number = bankAccount.getIdentifier().replaceAll("-", "");
					StringBuilder sb = new StringBuilder();
					sb.append("SI56 ");
					for (int i = 0; i < 4; i++) {
						// Min keeps the last substring in range. Fifteen digits split into groups
						// of 4, 4, 4 and 3, so 12345-6789012345 becomes SI56 1234 5678 9012 345.
						sb.append(number.substring(i * 4, Math.min((i + 1) * 4, number.length())));
						sb.append(" ");
					}
					// Trim drops the trailing space that the loop appends after the last group.
					bankAccount.setIdentifier(sb.toString().trim());
					bankAccount.save(session);
				}
			}
			tx.commit();
		} finally {
			session.close();
		}
	}
	
	@Override
	public String getDescription() {
		return "Popravi številke računov na partnerjih v IBAN obliko";
	}
}
