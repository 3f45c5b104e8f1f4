/*
 * Fits the generic MultiSomethingPanel to a party's electronic addresses by giving it a helper
 * that reads and writes the party's address set directly. The type choices come from
 * ElectronicAddressType.values(), with EMAIL preselected. Comments are switched off, so the
 * comment text passed in is ignored and reported back as null.
 */
package si.quasara.blagajna.party.gui;

import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;

public class ElectronicAddressesPanel<PARTY extends Party> extends MultiSomethingPanel<PARTY, ElectronicAddress, ElectronicAddressType> {

	public ElectronicAddressesPanel() { super(new ElectronicAddressHelper()); }

	public String getTitle() { return I18n.i18n("PartyBasicsForm.ElectronicAddressesPanel.Title", "Electronic addresses"); }

	private static class ElectronicAddressHelper extends MultiSomethingPanel.Helper<ElectronicAddress, ElectronicAddressType> {

		@Override
		public ElectronicAddress addEntity(Party party, ElectronicAddressType type, String longText, String commentText) {
			// The new address is added straight into the party's own set and returned, so the
			// panel can track it without a separate save step.
			ElectronicAddress electronicAddress = new ElectronicAddress(type, longText);
			party.getElectronicAddresses().add(electronicAddress);
			return electronicAddress;
		}

		@Override
		public void updateEntity(ElectronicAddress electronicAddress, ElectronicAddressType type, String longText, String commentText) {
			// Edits the existing address in place; commentText is ignored because comments are not
			// in use.
			electronicAddress.setType(type);
			electronicAddress.setAddress(longText);
		}

		@Override
		public void removeEntity(Party party, ElectronicAddress entity) { party.getElectronicAddresses().remove(entity); }

		@Override
		public Set<ElectronicAddress> getEntities(Party party) { return party.getElectronicAddresses(); }

		@Override
		public ElectronicAddressType[] getTypes() { return ElectronicAddressType.values(); }

		@Override
		public ElectronicAddressType getType(ElectronicAddress entity) { return entity.getType(); }

		@Override
		public String getText(ElectronicAddress entity) { return entity.getAddress(); }

		@Override
		public String getCommentText(ElectronicAddress entity) { return null; }

		@Override
		public ElectronicAddressType defaultType() { return ElectronicAddressType.EMAIL; }

		@Override
		public boolean isCommentInUse() { return false; }
	}
}
