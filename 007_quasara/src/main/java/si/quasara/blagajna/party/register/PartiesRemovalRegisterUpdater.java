/*
 * Finds operating domestic organizations with a VAT number that the register lookup no longer
 * returns. As the user confirms each one, it either ends the organization's operating status or
 * marks it deleted, each in its own transaction.
 */
package si.quasara.blagajna.party.register;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class PartiesRemovalRegisterUpdater extends PartiesRegisterUpdater {

	public static final Logger LOG = Logger.getLogger(PartiesRemovalRegisterUpdater.class);
	final List<Organization> candidates = new ArrayList<>();

	@Override
	protected void onUpdateStarted(Session session) {
	}

	@Override
	protected void handleParty(PartyRegisterData partyRegisterData, Organization organization) {

		// A null register record is taken as absence from the register. Organizations without a
		// VAT number, not operating, or foreign are not collected.
		if (partyRegisterData == null
				&& !StringUtils.isEmptyOrNull(organization.getVatNumber())
				&& organization.isOperating()
				&& !PartyUtils.isForeign(organization)) {

			candidates.add(organization);
		}
	}

	@Override
	protected void updateCandidate(Organization organization) {

		// Opens a fresh session, because the scan's session is closed in the task's finally block
		// before the user confirms anything.
		Session session = HibernateUtils.createSession();

		try {
			Transaction tx = session.beginTransaction();

			if (Party.defaultParty().isQuasara()) {
				organization.setOperating(false);
				organization.setOperatingTo(new Date());
			} else {
				organization.setDeleted(true);
			}

			organization.save(session);
			tx.commit();
		} finally {
			session.close();
		}

		LOG.info("Organizacija " + organization.getDisplayName() + " " + organization.getVatNumber() + " je bila izbrisana, ker je ni v registru.");
	}

	@Override
	protected void initialize() {
	}

	@Override
	protected int getCandidatesSize() {
		return candidates.size();
	}

	@Override
	protected Organization getCandidateByIndex(int index) {
		// Returns null instead of throwing once the index reaches the number of candidates.
		if (index < candidates.size()) {
			return candidates.get(index);
		}

		return null;
	}

	@Override
	protected MatchingForm getMatchingForm() {
		return new PartiesRemovalForm(this);
	}
}
