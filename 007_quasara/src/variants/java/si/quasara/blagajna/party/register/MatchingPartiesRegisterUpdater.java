/*
 * Base register updater that compares each organization with its register data through the
 * subclass's matcher and keeps the results that differ. Minor differences are applied at once when
 * the subclass allows it. The rest go into updateCandidates, the same list the differences form
 * later walks. Each accepted change is applied through updateOrganization, and the subclass hook
 * onBeforeMatching runs when the update starts.
 */
package si.quasara.blagajna.party.register;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class MatchingPartiesRegisterUpdater
        <T extends MatchResult, M extends PartyMatcher<T>> extends PartiesRegisterUpdater {

    /**
     * This list is passed by reference to the differences form, so its size limits both the form's
     * stepping and getCandidatesSize.
     */
    final List<T> updateCandidates = new ArrayList<>();

    protected MatchingPartiesRegisterUpdater() {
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
        if (index < updateCandidates.size()) {
            return updateCandidates.get(index).getOrganization();
        } else {
            return null;
        }
    }

    @Override
    protected MatchingForm getMatchingForm() {
        return getDifferencesForm(updateCandidates);
    }

    protected abstract void onBeforeMatching(Session session);

    @Override
    protected void handleParty(PartyRegisterData partyRegisterData, Organization organization) {
        if (partyRegisterData == null) {
            return;
        }
        T matchResult = getPartyMatcher().match(organization, partyRegisterData);
        if (matchResult.hasDifference()) {
            // Automatic updates never keep the previous value and take the name choice from the
            // organization's own setting.
            if (matchResult.isMinorDifference() && handleMinorDifferencesAutomatically()) {
                UpdateOptions options = new UpdateOptions(false);
                options.setUpdateWithFullName(organization.useFullNameAtRegisterUpdates());
                updateOrganization(matchResult, options);
            } else {
                updateCandidates.add(matchResult);
            }
        }
    }

    /**
     * Left empty because changes are applied through updateOrganization instead.
     */
    @Override
    protected void updateCandidate(Organization organization) {
    }

    protected abstract boolean handleMinorDifferencesAutomatically();

    protected abstract void onUpdateOrganization(
            Session session, Organization organization, T matchResult, UpdateOptions options);

    protected abstract DifferencesForm getDifferencesForm(List<T> updateCandidates);

    protected abstract M getPartyMatcher();

    protected void updateOrganization(T matchResult, UpdateOptions options) {
        Session session = HibernateUtils.createSession();
        try {
            // The organization is reloaded into this fresh session before the subclass changes it.
            // The transaction begins only after those changes. A failure skips the commit, while
            // finally still closes the session.
            Organization organization = (Organization) HibernateUtils.loadInSession(session, matchResult.getOrganization());
            onUpdateOrganization(session, organization, matchResult, options);
            Transaction tx = session.beginTransaction();
            organization.save(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

}
