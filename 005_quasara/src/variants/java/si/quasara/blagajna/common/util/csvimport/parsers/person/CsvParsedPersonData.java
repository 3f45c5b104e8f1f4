/*
 * Holds the person values read from one import row, offers no setters, and compares them against
 * an existing Person.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import si.quasara.blagajna.party.data.person.Person;

public class CsvParsedPersonData {
	private String identifier;
	private String firstName;
	private String lastName;
	private String cardIdentifier;
	private String cardData;

	public CsvParsedPersonData(String identifier, String firstName, String lastName, String cardIdentifier, String cardData) {
		this.identifier = identifier;
		this.firstName = firstName;
		this.lastName = lastName;
		this.cardIdentifier = cardIdentifier;
		this.cardData = cardData;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCardIdentifier() {
		return cardIdentifier;
	}

	public String getCardData() {
		return cardData;
	}

	/**
	 * A match needs an equal first name, last name and customer card number. The card number is
	 * compared with cardData, not cardIdentifier, and the identifier is ignored. A null person, or
	 * one without a customer, never matches.
	 */
	public boolean isSame(Person person) {
		if (person == null || person.getCustomer() == null) return false;
		boolean firstNameEqual = person.getFirstName().equals(firstName);
		boolean lastNameEqual = person.getLastName().equals(lastName);
		boolean cardNumberEqual = person.getCustomer().getCardNumber().equals(cardData);
		return firstNameEqual && lastNameEqual && cardNumberEqual;
	}

	@Override
	public String toString() {
		return firstName + " " + lastName;
	}
}
