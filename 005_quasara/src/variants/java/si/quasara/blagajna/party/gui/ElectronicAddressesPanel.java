/*
 * Panel for editing a party's electronic addresses, each one a type plus text. MultiSomethingPanel
 * does the generic editing and calls back into ElectronicAddressHelper. The helper maps add,
 * update, remove and read onto the party's electronic address set and the fields of
 * ElectronicAddress, and offers EMAIL as the default type.
 */
package si.quasara.blagajna.party.gui;

import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;

public class ElectronicAddressesPanel<PARTY extends Party> extends MultiSomethingPanel<PARTY, ElectronicAddress, ElectronicAddressType> {

    public ElectronicAddressesPanel() {
        super(new ElectronicAddressHelper());
    }

    @Override
    public String getTitle() {
        return I18n.i18n("PartyBasicsForm.ElectronicAddressesPanel.Title", "Electronic addresses");
    }

    private static class ElectronicAddressHelper extends Helper<ElectronicAddress, ElectronicAddressType> {

        @Override
        public ElectronicAddress addEntity(Party party, ElectronicAddressType type, String text) {
            // The address is added straight into the set the party returns, so it belongs to that
            // party at once. By the Set contract, if an equal address is already present the set
            // stays unchanged, and the returned object is not the one stored.
            ElectronicAddress electronicAddress = new ElectronicAddress(type, text);
            party.getElectronicAddresses().add(electronicAddress);
            return electronicAddress;
        }

        @Override
        public void updateEntity(ElectronicAddress electronicAddress, ElectronicAddressType type, String text) {
            // Changes the existing object in place rather than swapping it in the party's set.
            electronicAddress.setType(type);
            electronicAddress.setAddress(text);
        }

        @Override
        public void removeEntity(Party party, ElectronicAddress electronicAddress) {
            party.getElectronicAddresses().remove(electronicAddress);
        }

        @Override
        public Set<ElectronicAddress> getEntities(Party party) {
            return party.getElectronicAddresses();
        }

        @Override
        public ElectronicAddressType[] getTypes() {
            // Every ElectronicAddressType constant is offered as a choice, in declaration order.
            return ElectronicAddressType.values();
        }

        @Override
        public ElectronicAddressType getType(ElectronicAddress electronicAddress) {
            return electronicAddress.getType();
        }

        @Override
        public String getText(ElectronicAddress electronicAddress) {
            return electronicAddress.getAddress();
        }

        @Override
        public ElectronicAddressType defaultType() {
            return ElectronicAddressType.EMAIL;
        }
    }
}
