/*
 * Applies VAT liability differences from the register. It needs no preparation and never applies
 * changes automatically, so every difference is shown in a VatStatusDifferencesForm. An accepted
 * update sets the liability type from the register value and also copies the register's VAT number
 * onto the organization.
 */
package si.quasara.blagajna.party.register;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

public class PartiesRegisterVatStatusUpdater extends PartiesRegisterUpdater<VatStatusMatchResult, PartyVatStatusMatcher> {


    @Override
    protected boolean handleMinorDifferencesAutomatically() {
        return false;
    }

    @Override
    protected void initialize() {

    }

    @Override
    protected void onBeforeMatching(Session session) {

    }

    @Override
    protected void onUpdateOrganization(Session session, Organization organization, VatStatusMatchResult matchResult, UpdateOptions answer) {
        // The options argument is never read, which is why the VAT form can pass null.
        if (matchResult.hasDifference()) {
            VatLiableType vatLiable = matchResult.getNewValue() ? VatLiableType.YES : VatLiableType.NO;
            organization.setVatNumber(matchResult.getPartyRegisterData().getVatNumber());
            organization.setVatLiableType(vatLiable);
        }
    }

    @Override
    protected DifferencesForm getDifferencesForm(List<VatStatusMatchResult> updateCandidates) {
        return new VatStatusDifferencesForm(updateCandidates,this);
    }

    @Override
    protected PartyVatStatusMatcher getPartyMatcher() {
        return new PartyVatStatusMatcher();
    }
}
