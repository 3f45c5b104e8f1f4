/*
 * Duplicate VAT number checks shared by tax number validators, with a warning variant and a
 * failing variant. Both variants run the same database lookup and only react when matches exist
 * and the entered number is not empty.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public abstract class AbstractTaxNumberValidator implements TaxNumberValidator {

	public void checkDuplicatesAndShowDialog(String vatNumber, Long partyId) {
		List<String> partyNames = getPartyNames(vatNumber, partyId);
		if (!partyNames.isEmpty() && !"".equals(vatNumber)) {
			// The warning only informs; saving is not blocked here.
			Mediator.getInstance().showWarning(getVatDuplicatesMessage(partyNames));
		}
	}

	public void validateNoDuplicates(String vatNumber, Long partyId) {
		List<String> partyNames = getPartyNames(vatNumber, partyId);
		if (!partyNames.isEmpty() && !"".equals(vatNumber)) {
			String errorMessage = getVatDuplicatesMessage(partyNames);
			String additionalMessage = I18n.i18n("RegisteredIdentifierUtils.PartiesWithSameVatNumber.Error", "Duplicate entry in till not allowed. Choose one of the existing companies.\nIf you really need a duplicate entry, you can do it in Advantik office");
			// Unlike the warning variant, this stops the caller with a UserException holding both
			// messages.
			throw new UserException(errorMessage + "\n" + additionalMessage);
		}
	}

	private String getVatDuplicatesMessage(List<String> partyNames) {
		return I18n.i18n("RegisteredIdentifierUtils.PartiesWithSameVatNumber", "VAT number you entered is already assigned to one or more persons/organizations:\n{0}.", partyNamesToString(partyNames));
	}

	private List<String> getPartyNames(String vatNumber, Long partyId) {
		Session session = HibernateUtils.createSession();
		try {
			// The database's regexp_replace strips non-digits from stored numbers, and the
			// parameter is digit-only too, so differently punctuated numbers match. When partyId
			// is given, that party is excluded, so re-saving an existing party does not find
			// itself.
			Query query = session.createQuery(
				"SELECT p.name FROM Party p" +
				" WHERE regexp_replace(p.vatNumber, '[^0-9]', '', 'g') = :vatNumber " +
				(partyId == null ? "" : "AND p.id <> :partyId")
			);
			if (partyId != null) {
				query.setParameter("partyId", partyId);
			}
			query.setParameter("vatNumber", StringUtils.extractDigits(vatNumber));
			return query.list();
		} finally {
			// The session is opened per call and always closed, even when the query throws.
			session.close();
		}
	}

	private String partyNamesToString(List<String> partyNames) {
		String LI = "    - ";
		StringBuilder sbuf = new StringBuilder(LI);
		// At most five names are listed: with seven matches, five appear, followed by "and 2
		// more."
		if (partyNames.size() > 5) {
			sbuf.append(StringUtils.build(partyNames.subList(0, 5), ",\n" + LI));
			sbuf.append(",\n" + LI + I18n.i18n("RegisteredIdentifierUtils.PartiesWithSameVatNumber.AndNMore", "and {0} more.", partyNames.size() - 5));
		} else {
			sbuf.append(StringUtils.build(partyNames, ",\n" + LI));
		}
		return sbuf.toString();
	}

}
