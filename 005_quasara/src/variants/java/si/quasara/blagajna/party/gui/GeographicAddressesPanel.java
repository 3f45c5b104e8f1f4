/*
 * Builds one tab of GeographicAddressForm per address type that applies to a person or to a
 * non-person party, fills the tabs from a party's addresses, and writes the edited addresses back
 * to that party. updateForm rebuilds every tab from scratch and must run before updateData, which
 * reads the tabs. The form of the last MAIN tab added is kept for country lookups.
 */
package si.quasara.blagajna.party.gui;

import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;

public class GeographicAddressesPanel
        extends JTabbedPane {
    private boolean isPerson;
    private GeographicAddressForm mainGeographicAddressForm;

    public GeographicAddressesPanel(boolean isPerson) {
        super();
        this.isPerson = isPerson;
    }

    public void updateForm(Set<GeographicAddress> addresses, boolean clone) {
        removeAll();
        // Each matching address gets its own tab. A type with no address gets an empty tab, except
        // OLD, which appears only when such an address exists.
        for (GeographicAddressType type : GeographicAddressType.values(isPerson, !isPerson)) {
            boolean found = false;
            for (GeographicAddress geographicAddress : addresses) {
                if (geographicAddress.getType() == type) {
                    addGeographicAddressTab(geographicAddress.getType(), geographicAddress, clone);
                    found = true;
                }
            }
            if (!found && type != GeographicAddressType.OLD)
                addGeographicAddressTab(type, null, clone);
        }
    }

    public void updateData(Party party) {
        Set<GeographicAddress> addresses = getAddressesFromTabs();
        // Adding and then retaining leaves the party's existing set holding exactly the tab
        // addresses. Entries already present and equal stay as they are.
        party.getGeographicAddresses().addAll(addresses);
        party.getGeographicAddresses().retainAll(addresses);
    }

    private Set<GeographicAddress> getAddressesFromTabs() {
        Set<GeographicAddress> set = new HashSet<>();
        for (int i = 0; i < getTabCount(); i++) {
            GeographicAddressForm form = (GeographicAddressForm) getComponentAt(i);
            GeographicAddress address = form.getUpdatedData();
            // A form that yields null, such as a tab left blank, contributes no address.
            if (address != null) set.add(address);
        }
        return set;
    }

    private void addGeographicAddressTab(GeographicAddressType type, GeographicAddress geographicAddress, boolean clone) {
        final GeographicAddressForm geographicAddressForm =
                new GeographicAddressForm(type);
        geographicAddressForm.setBorder(BorderFactory.createEmptyBorder(8, 6, 6, 6));
        geographicAddressForm.setDataAndUpdateForm(geographicAddress, clone);
        addTab(type.toLocalizedString(isPerson), geographicAddressForm);
        if (type == GeographicAddressType.MAIN)
            mainGeographicAddressForm = geographicAddressForm;
    }

    public Country getMainAddressCountry() {
        if (mainGeographicAddressForm != null)
            return mainGeographicAddressForm.getMainAddressCountry();
        else {
            // With no MAIN tab, this falls back to the default party's main address country, or
            // null if that address is missing.
            GeographicAddress defaultPartyAddress = Party.defaultParty().getGeographicAddress(GeographicAddressType.MAIN);
            return defaultPartyAddress == null ? null : defaultPartyAddress.getCountry();
        }
    }
}
