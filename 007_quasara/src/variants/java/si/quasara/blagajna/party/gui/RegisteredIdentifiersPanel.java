/*
 * Editable list of a party's registered identifiers, driven by a helper that tells the generic
 * multi-entry panel how to add, update, remove and read identifiers and which types to offer. The
 * offered types are those returned for the person or non-person case, minus BANK_ACCOUNT. The same
 * type list also filters which of the party's identifiers are shown, so bank-account identifiers
 * are neither listed nor offered here. Adding text with no type chosen raises a UserException.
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

public class RegisteredIdentifiersPanel<PARTY extends Party>
		extends MultiSomethingPanel<PARTY, RegisteredIdentifier, RegisteredIdentifierType>{
	
	public RegisteredIdentifiersPanel(boolean isPerson){
		super(new RegisteredIdentifierHelper(isPerson));
	}

	public String getTitle() {
		return I18n.i18n("PartyBasicsForm.IdentificationPanel.Title", "Identification");
	}
	
	public static class RegisteredIdentifierHelper
			extends MultiSomethingPanel.Helper<RegisteredIdentifier, RegisteredIdentifierType>{

		private final boolean isPerson;
		/**
		 * Computed once in the constructor and shared by getTypes and getEntities, so the offered
		 * and displayed types always match.
		 */
		private RegisteredIdentifierType[] genericallyEditableRegisteredIdentifierTypes;
		
		private RegisteredIdentifierHelper(boolean isPerson) {
			this.isPerson = isPerson;
			List<RegisteredIdentifierType> types = 
					new ArrayList<RegisteredIdentifierType>(
							Arrays.asList(
									RegisteredIdentifierType.values(isPerson, !isPerson)));
			// Copying into an ArrayList is what allows this remove; the Arrays.asList view is
			// fixed-size.
			types.remove(RegisteredIdentifierType.BANK_ACCOUNT);
			genericallyEditableRegisteredIdentifierTypes = types.toArray(new RegisteredIdentifierType[types.size()]);
		}

		@Override
		public RegisteredIdentifier addEntity(Party party, RegisteredIdentifierType type, String text) {
			// The check runs before the identifier is created, so a rejected entry never reaches
			// the party's set.
			checkIfTypeIsChosen(type, text);
			RegisteredIdentifier registeredIdentifier = new RegisteredIdentifier(type, text);
			party.getRegisteredIdentifiers().add(registeredIdentifier);
			return registeredIdentifier;
		}

		@Override
		public void updateEntity(RegisteredIdentifier registeredIdentifier,
				RegisteredIdentifierType type, String text) {
			registeredIdentifier.setType(type);
			registeredIdentifier.setIdentifier(text);
		}

		@Override
		public void removeEntity(Party party, RegisteredIdentifier registeredIdentifier) {
			party.getRegisteredIdentifiers().remove(registeredIdentifier);
		}

		@Override
		public Set<RegisteredIdentifier> getEntities(Party party) {
			// Returns only the identifiers whose type is in the editable list, not every
			// registered identifier of the party.
			return party.getRegisteredIdentifiers(genericallyEditableRegisteredIdentifierTypes);
		}

		@Override
		public RegisteredIdentifierType[] getTypes() {
			return genericallyEditableRegisteredIdentifierTypes;
		}

		@Override
		public RegisteredIdentifierType getType(
				RegisteredIdentifier registeredIdentifier) {
			return registeredIdentifier.getType();
		}

		@Override
		public RegisteredIdentifierType defaultType() {
			// Persons start with no type, so entering text forces a type choice; non-persons
			// default to registration number.
			return isPerson ? null : RegisteredIdentifierType.REGISTRATION_NUMBER;
		}

		@Override
		public String getText(RegisteredIdentifier registeredIdentifier) {
			return registeredIdentifier.getIdentifier();
		}
		
		private void checkIfTypeIsChosen(RegisteredIdentifierType type, String text){
			// A null type passes when the text is null or empty but throws for text such as 123;
			// the text is passed as the message argument.
			if(type == null && text != null && !text.isEmpty())
				throw new UserException(I18n.i18n("RegisteredIdentifiersPanel.TypeShouldNotBeNull",
						"Izbira tipa je obvezna!",
						new Object[]{text}));
		}
	}
}
