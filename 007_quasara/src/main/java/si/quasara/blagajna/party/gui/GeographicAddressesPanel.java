/*
 * Shows a party's geographic addresses as tabs, one GeographicAddressForm per tab. updateForm
 * rebuilds the tabs from a set of addresses, and updateData copies the edited results back into a
 * Party. The panel keeps the form of the last MAIN tab it built, so getMainAddressCountry can read
 * the country being edited or fall back to the default party's MAIN address.
 */
package si.quasara.blagajna.party.gui;

import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;

public class GeographicAddressesPanel extends JTabbedPane {
    /**
     * Chooses which address types get tabs and how their titles are localized.
     */
    private boolean isPerson;
    private GeographicAddressForm mainGeographicAddressForm;

    public GeographicAddressesPanel(boolean isPerson) {
        this.isPerson = isPerson;
    }

    public void updateForm(Set<GeographicAddress> addresses, boolean clone) {
        removeAll();
        boolean useMoreAddressesForParty = GlobalSettings.getInstance().isUseMoreAddressesForParty(); // If false, show only the first address type
        
        // Tabs follow the order of the returned types, and every address of a type gets its own
        // tab, so two addresses of one type give two tabs.
        for (GeographicAddressType type : GeographicAddressType.values(isPerson, !isPerson)) {
            boolean found = false;
            for (GeographicAddress geographicAddress : addresses) {
                if (geographicAddress.getType() == type) {
                    addGeographicAddressTab(geographicAddress.getType(), geographicAddress, clone);
                    found = true;
                }
            }
            // If address of given type doesn't exist, show tab for potentially new one (except for "OLD" type)
            if (!found && type != GeographicAddressType.OLD) {
                addGeographicAddressTab(type, null, clone);
            }
            // When the setting is off, the loop stops after the first type whether or not an
            // address matched, so only that type's tabs are built.
            if (!useMoreAddressesForParty) break;
        }
    }

    public void updateData(Party party) {
        Set<GeographicAddress> addresses = getAddressesFromTabs();
        // After addAll and then retainAll, the party's set equals the tab set by equals() but
        // keeps its own instances for addresses it already held. For example, party {A,B} and tabs
        // {B,C} give {A,B,C} after addAll and {B,C} after retainAll.
        party.getGeographicAddresses().addAll(addresses);
        party.getGeographicAddresses().retainAll(addresses);
    }

    private Set<GeographicAddress> getAddressesFromTabs() {
        Set<GeographicAddress> set = new HashSet<>();
        for (int i = 0; i < getTabCount(); i++) {
            // The cast needs every tab to come from addGeographicAddressTab.
            GeographicAddressForm form = (GeographicAddressForm)getComponentAt(i);
            GeographicAddress address = form.getUpdatedData();
            // A null from a form is skipped, and equal addresses collapse into one, so either case
            // removes that entry from the party in updateData.
            if (address != null) set.add(address);
        }
        return set;
    }

    private void addGeographicAddressTab(GeographicAddressType type, GeographicAddress geographicAddress, boolean clone) {
        GeographicAddressForm geographicAddressForm = new GeographicAddressForm(type);
        geographicAddressForm.setBorder(BorderFactory.createEmptyBorder(8, 6, 6, 6));
        geographicAddressForm.setDataAndUpdateForm(geographicAddress, clone);
        addTab(type.toLocalizedString(isPerson), geographicAddressForm);
        // A later MAIN tab replaces an earlier one here.
        if (type == GeographicAddressType.MAIN) mainGeographicAddressForm = geographicAddressForm;
    }

    public Country getMainAddressCountry() {
        if (mainGeographicAddressForm != null) {
            return mainGeographicAddressForm.getMainAddressCountry();
        }
        // Used when no MAIN tab has been built; the result is null if the default party has no
        // MAIN address.
        GeographicAddress defaultPartyAddress = Party.defaultParty().getGeographicAddress(GeographicAddressType.MAIN);
        return defaultPartyAddress == null ? null : defaultPartyAddress.getCountry();
    }
}
