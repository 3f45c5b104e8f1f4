/*
 * Shared base for the country tax number validators, supplying the duplicate lookup. It queries
 * the names of parties whose stored VAT number has the same digits as the input, then warns the
 * user through the Mediator when any exist. The remaining interface methods are left to
 * subclasses.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public abstract class AbstractTaxNumberValidator implements TaxNumberValidator {
	
	public void checkDuplicatesAndShowDialog(String vatNumber, Long partyId) {
		List<String> partyNames;
		// The session is used only for this one query and is closed in the finally block, even if
		// the query fails.
		Session session = HibernateUtils.createSession();
		try {
			// also removing all non-digits in order to properly find duplicates
			Query query = session.createQuery("SELECT p.name FROM Party p WHERE regexp_replace(p.vatNumber, '[^0-9]', " + "'', 'g') = :vatNumber "
							+ (partyId == null ? "" : "AND p.id <> :partyId"));
			// When a party id is given, that party is left out, so a party being edited never
			// counts as its own duplicate.
			if (partyId != null) {
				query.setParameter("partyId", partyId);
			}
			query.setParameter("vatNumber", StringUtils.extractDigits(vatNumber));
			partyNames = query.list();
		} finally {
			session.close();
		}

		// No warning is shown for an empty input, whatever the query returned.
		if (!partyNames.isEmpty() && !"".equals(vatNumber)) {
			String bullet = "    - ";
			StringBuilder sbuf = new StringBuilder(bullet);
			// At most five names are listed. With 7 matches the text shows five names and then
			// "and 2 more."
			if (partyNames.size() > 5) {
				sbuf.append(StringUtils.build(partyNames.subList(0, 5), ",\n" + bullet));
				sbuf.append(",\n" + bullet + I18n.i18n("RegisteredIdentifierUtils.PartiesWithSameVatNumber.AndNMore", "and {0} more.",
								partyNames.size() - 5));
			} else {
				sbuf.append(StringUtils.build(partyNames, ",\n" + bullet));
			}
			Mediator.getInstance().showWarning(I18n.i18n("RegisteredIdentifierUtils.PartiesWithSameVatNumber", "VAT number you entered is already " +
							"assigned to one or more persons/organizations:\n{0}.", sbuf.toString()));
		}
	}
	
}
