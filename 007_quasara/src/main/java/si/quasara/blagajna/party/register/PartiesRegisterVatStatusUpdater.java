/*
 * Applies the VAT status differences found by PartyVatStatusMatcher. Minor differences are never
 * handled automatically, so every change goes through the user, and no setup is needed before
 * matching.
 */
package si.quasara.blagajna.party.register;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

public class PartiesRegisterVatStatusUpdater extends MatchingPartiesRegisterUpdater<VatStatusMatchResult, PartyVatStatusMatcher> {

	final PartyVatStatusMatcher partyMatcher = new PartyVatStatusMatcher();

	@Override
	protected void onBeforeMatching(Session session) {
	}

	@Override
	protected boolean handleMinorDifferencesAutomatically() {
		return false;
	}

	@Override
	protected void initialize() {
	}

	@Override
	protected void onUpdateOrganization(
			Session session,
			Organization organization,
			VatStatusMatchResult matchResult,
			UpdateOptions answer) {

		if (matchResult.hasDifference()) {

			// The register's boolean becomes YES or NO. The register's VAT number replaces the
			// stored one together with the status, so both values come from the same register
			// record.
			VatLiableType vatLiable = matchResult.getNewValue() ? VatLiableType.YES : VatLiableType.NO;
			organization.setVatNumber(matchResult.getPartyRegisterData().getVatNumber());
			organization.setVatLiableType(vatLiable);
		}
	}

	@Override
	protected DifferencesForm getDifferencesForm(List<VatStatusMatchResult> updateCandidates) {
		return new VatStatusDifferencesForm(updateCandidates, this);
	}

	@Override
	protected PartyVatStatusMatcher getPartyMatcher() {
		return partyMatcher;
	}
}
