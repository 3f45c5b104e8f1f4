/*
 * Address variant of the register updater. Before matching, it refreshes the city names of
 * Slovenian addresses from a postal lookup. Every address difference found is then queued for the
 * user, because minor ones are never applied automatically. Accepting a difference replaces the
 * main geographic address with the register's address and, when asked, keeps a copy of the old one
 * typed OLD.
 */
package si.quasara.blagajna.party.register;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PostSlovenia;
import si.quasara.blagajna.party.data.organization.Organization;

public class PartiesRegisterAddressUpdater
        extends MatchingPartiesRegisterUpdater<AddressMatchResult, PartyAddressMatcher> {

    final PartyAddressMatcher partyMatcher = new PartyAddressMatcher();

    @Override
    protected PartyAddressMatcher getPartyMatcher() {
        return partyMatcher;
    }

    @Override
    protected void onBeforeMatching(Session session) {
        updatePostNames(session);
    }

    @Override
    protected boolean handleMinorDifferencesAutomatically() {
        return false;
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void onUpdateOrganization(Session session, Organization organization, AddressMatchResult matchResult,
                                        UpdateOptions options) {
        // Without a difference the organization is left unchanged, although the base updater still
        // saves it.
        if (matchResult.hasDifference()) {
            GeographicAddress oldAddress = matchResult.getOldValue();
            if (oldAddress != null && options.isSavePreviousValue()) {
                GeographicAddress oldAddressCopy = oldAddress.createCopy();
                oldAddressCopy.setType(GeographicAddressType.OLD);
                organization.setOldGeographicAddress(oldAddressCopy);
            }
            // This is set even when no old address existed, so an organization without an address
            // gains one.
            organization.setMainGeographicAddress(matchResult.getNewValue());
        }
    }

    @Override
    protected AddressDifferencesForm getDifferencesForm(List<AddressMatchResult> updateCandidates) {
        return new AddressDifferencesForm(updateCandidates, this);
    }

    private void updatePostNames(Session session) {
        Query query = session.createQuery("SELECT addr FROM GeographicAddress addr WHERE " +
                "addr.fields.post.zipCode IN (:zipCodes) AND addr.fields.country = :country");
        query.setParameterList("zipCodes", ZIP_CODES_FOR_INITIAL_UPDATE);
        query.setParameter("country", Country.SLOVENIA);
        List<GeographicAddress> addresses = query.list();

        // The query runs before the transaction begins. All matched addresses are then saved and
        // committed together, and an exception before the commit leaves them uncommitted.
        Transaction tx = session.beginTransaction();

        for (GeographicAddress address : addresses) {
            String city = PostSlovenia.getCityByZipCode(address.getFields().getPost().getZipCode());
            // A null or empty lookup result keeps the stored city, but the address is saved
            // anyway.
            if (city != null && !city.isEmpty()) {
                address.getFields().getPost().setCity(city);
            }
            session.save(address);
        }
        tx.commit();
    }
}
