/*
 * Updater for organization addresses. Before matching, it rewrites the city of stored Slovenian
 * addresses whose zip code is in ZIP_CODES_FOR_INITIAL_UPDATE, using PostSlovenia. In
 * onUpdateOrganization it replaces the main address with the register's and can keep a copy of the
 * old one. handleMinorDifferencesAutomatically returns false, and differences are shown in
 * AddressDifferencesForm.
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

public class PartiesRegisterAddressUpdater extends PartiesRegisterUpdater<AddressMatchResult, PartyAddressMatcher> {

    @Override
    protected PartyAddressMatcher getPartyMatcher() {
        return new PartyAddressMatcher();
    }

    @Override
    protected boolean handleMinorDifferencesAutomatically() {
        return false;
    }

    @Override
    protected void initialize() {
        
    }

    @Override
    protected void onBeforeMatching(Session session) {
        updatePostNames(session);
    }

    @Override
    protected void onUpdateOrganization(Session session, Organization organization, AddressMatchResult matchResult, UpdateOptions options) {
        if (matchResult.hasDifference()) {
            GeographicAddress oldAddress = matchResult.getOldValue();
            // A copy typed OLD is stored only when an address existed and the user ticked
            // save-previous; options is read only in that case, and AddressDifferencesForm always
            // passes a non-null one.
            if (oldAddress != null && options.isSavePreviousValue()) {
                GeographicAddress oldAddressCopy = oldAddress.createCopy();
                oldAddressCopy.setType(GeographicAddressType.OLD);
                organization.setOldGeographicAddress(oldAddressCopy);
            }
            organization.setMainGeographicAddress(matchResult.getNewValue());
        }
    }

    @Override
    protected AddressDifferencesForm getDifferencesForm(List<AddressMatchResult> updateCandidates) {
        return new AddressDifferencesForm(updateCandidates, this);
    }
    
    /**
     * Update city of Slovenian addresses with selected zip codes with city name based on
     * static post offices list
     */
    private void updatePostNames(Session session) {
        // Loads the matching addresses before opening the transaction, then saves them all in one
        // transaction committed after the loop.
        Query query = session.createQuery("SELECT addr " + 
                "FROM GeographicAddress addr " +
                "WHERE addr.fields.post.zipCode IN (:zipCodes) AND " +
                "addr.fields.country = :country");
        query.setParameterList("zipCodes", ZIP_CODES_FOR_INITIAL_UPDATE);
        query.setParameter("country", Country.SLOVENIA);
        List<GeographicAddress> addresses = query.list();
        
        Transaction tx = session.beginTransaction();
        for (GeographicAddress address : addresses) {
            String city = PostSlovenia.getCityByZipCode(address.getFields().getPost().getZipCode());
            // An unknown or empty city from PostSlovenia leaves the stored city unchanged, though
            // the address is still saved.
            if (city != null && !city.isEmpty()) {
                address.getFields().getPost().setCity(city);
            }
            session.save(address);
        }
        tx.commit();
    }
}
