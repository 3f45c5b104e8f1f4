/*
 * Matches each organization against its register data with a matcher chosen by the subclass, and
 * either applies a difference at once or queues it for review. Queued results live in
 * updateCandidates, and the same list backs the candidate count, the index lookups and the
 * differences form. Subclasses supply the matcher, the form, the automatic-update switch, a
 * pre-matching hook and the edits made in onUpdateOrganization.
 */
package si.quasara.blagajna.party.register;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class MatchingPartiesRegisterUpdater<T extends MatchResult, M extends PartyMatcher<T>> extends PartiesRegisterUpdater {
    final List<T> updateCandidates;

    protected MatchingPartiesRegisterUpdater() {
        updateCandidates = new ArrayList<>();
    }

    @Override
    protected void onUpdateStarted(Session session) {
        onBeforeMatching(session);
    }

    @Override
    protected int getCandidatesSize() {
        return updateCandidates.size();
    }

    @Override
    protected Organization getCandidateByIndex(int index) {
        // Indices at or past the end return null; callers must pass a non-negative index, since
        // ArrayList.get throws for one.
        if (index < updateCandidates.size()) return updateCandidates.get(index).getOrganization();
        else return null;
    }

    @Override
    protected MatchingForm getMatchingForm() {
        return getDifferencesForm(updateCandidates);
    }

    protected abstract void onBeforeMatching(Session session);

    @Override
    protected void handleParty(PartyRegisterData partyRegisterData, Organization organization) {
        // Organizations without register data are skipped and never queued.
        if (partyRegisterData == null) return;
        T matchResult = getPartyMatcher().match(organization, partyRegisterData);
        if (matchResult.hasDifference()) {
            // An automatic update needs the result to report a minor difference and the subclass
            // to allow it; in any other case the result waits in the queue for the form.
            if (matchResult.isMinorDifference() && handleMinorDifferencesAutomatically()) {
                UpdateOptions options = new UpdateOptions(false);
                options.setUpdateWithFullName(organization.isUseFullNameAtRegisterUpdates());
                updateOrganization(matchResult, options);
            }
            else updateCandidates.add(matchResult);
        }
    }

    @Override
    protected void updateCandidate(Organization organization) {
    }

    protected abstract boolean handleMinorDifferencesAutomatically();

    protected abstract void onUpdateOrganization(Session session, Organization organization, T matchResult, UpdateOptions options);

    protected abstract DifferencesForm getDifferencesForm(List<T> updateCandidates);

    protected abstract M getPartyMatcher();

    protected void updateOrganization(T matchResult, UpdateOptions options) {
        // Each update runs in a new session: the organization is reloaded there, the subclass
        // edits it, and only the save is wrapped in a transaction. The session is closed whether
        // or not the commit succeeds.
        Session session = HibernateUtils.createSession();
        try {
            Organization organization = HibernateUtils.loadInSession(session, matchResult.getOrganization());
            onUpdateOrganization(session, organization, matchResult, options);
            Transaction tx = session.beginTransaction();
            organization.save(session);
            tx.commit();
        } finally {
            session.close();
        }
    }
}
