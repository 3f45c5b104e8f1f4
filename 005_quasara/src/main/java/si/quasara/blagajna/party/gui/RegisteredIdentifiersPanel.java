/*
 * Edits a party's registered identifiers as rows of a type plus text, using the generic
 * multi-entry panel. A helper maps the panel's add, update, remove and read calls onto the party's
 * identifier set. The helper fixes the offered types once, at construction: whatever
 * RegisteredIdentifierType.values returns for the person flag, minus BANK_ACCOUNT. Reads are
 * filtered by the same type array, so identifiers of other types stay on the party but are never
 * listed or changed here. Comments are switched off, and new rows start with no type chosen.
 */
package si.quasara.blagajna.party.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.common.UserException;

public class RegisteredIdentifiersPanel<PARTY extends Party> extends MultiSomethingPanel<PARTY, RegisteredIdentifier, RegisteredIdentifierType> {

	public RegisteredIdentifiersPanel(boolean person) {
		super(new RegisteredIdentifierHelper(person));
	}

	public String getTitle() {
		return I18n.i18n("PartyBasicsForm.IdentificationPanel.Title", "Identification");
	}

	public static class RegisteredIdentifierHelper extends Helper<RegisteredIdentifier, RegisteredIdentifierType> {

		private RegisteredIdentifierType[] genericallyEditableRegisteredIdentifierTypes;

		private RegisteredIdentifierHelper(boolean person) {
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
			// remove below.
			List<RegisteredIdentifierType> types = new ArrayList<>(Arrays.asList(RegisteredIdentifierType.values(person, !person)));
			types.remove(RegisteredIdentifierType.BANK_ACCOUNT); // bank accounts are handled separately
			genericallyEditableRegisteredIdentifierTypes = types.toArray(new RegisteredIdentifierType[types.size()]);
		}

		@Override
		public RegisteredIdentifier addEntity(Party party, RegisteredIdentifierType type, String identifier, String comment) {
			// A non-empty identifier with no type is rejected with a UserException. A null type
			// with a null or empty identifier passes and is stored as given.
			checkIfTypeIsChosen(type, identifier);
			RegisteredIdentifier registeredIdentifier = new RegisteredIdentifier(type, identifier);
			party.getRegisteredIdentifiers().add(registeredIdentifier);
			return registeredIdentifier;
		}

		@Override
		public void updateEntity(RegisteredIdentifier registeredIdentifier, RegisteredIdentifierType type, String identifier, String comment) {
			// The comment argument is ignored because this helper reports comments as not in use.
			registeredIdentifier.setType(type);
			registeredIdentifier.setIdentifier(identifier);
		}

		@Override
		public void removeEntity(Party party, RegisteredIdentifier element) {
			party.getRegisteredIdentifiers().remove(element);
		}

		@Override
		public Set<RegisteredIdentifier> getEntities(Party party) {
			// Filtering by the editable types keeps BANK_ACCOUNT identifiers out of this list,
			// even though the party still holds them.
			return (Set<RegisteredIdentifier>) party.getRegisteredIdentifiers(this.genericallyEditableRegisteredIdentifierTypes);
		}

		@Override
		public RegisteredIdentifierType[] getTypes() {
			return genericallyEditableRegisteredIdentifierTypes;
		}

		@Override
		public RegisteredIdentifierType getType(RegisteredIdentifier element) {
			return element.getType();
		}

		@Override
		public RegisteredIdentifierType defaultType() {
			// Nothing is preselected, so the user has to pick a type before checkIfTypeIsChosen
			// accepts any text.
			return null;
		}

		@Override
		public String getText(RegisteredIdentifier element) {
			return element.getIdentifier();
		}

		@Override
		public boolean isCommentInUse() {
			return false;
		}

		@Override
		public String getCommentText(RegisteredIdentifier element) {
			return null;
		}

		private void checkIfTypeIsChosen(RegisteredIdentifierType type, String identifier) {
			if (type == null) {
				if (identifier != null && !identifier.isEmpty()) {
					throw new UserException(I18n.i18n("RegisteredIdentifiersPanel.TypeShouldNotBeNull", "Izbira tipa je obvezna!", new Object[]{identifier}));
				}
			}
		}


	}

}
