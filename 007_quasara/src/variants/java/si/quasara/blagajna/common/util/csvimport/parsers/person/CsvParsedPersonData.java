/*
 * Holds the values read from one import row and compares them with an existing Person. isSame
 * requires the first name, last name and customer card number to match, then defers to
 * isPayerEqual for the payer.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import lombok.Getter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.util.StringUtils;

/**
 * Data needed to recognise person when persons data is imported from CSV
 */
@Getter
public class CsvParsedPersonData {

	private String identifier;

	private String firstName;

	private String lastName;

	private String cardData;

	private String payerName;

	private String payerCode;

	public CsvParsedPersonData(String identifier, String firstName, String lastName, String cardData, String payerName,
							   String payerCode) {
		this.identifier = identifier;
		this.firstName = firstName;
		this.lastName = lastName;
		this.cardData = cardData;
		this.payerName = payerName;
		this.payerCode = payerCode;
	}


	public boolean isSame(Person person, String payerProviderPartyName) {
		if (person == null || person.getCustomer() == null) {
			return false;
		}

		// These use String.equals, so they are exact and case-sensitive, unlike the payer check.
		boolean firstNameEqual = person.getFirstName().equals(firstName);
		boolean lastNameEqual = person.getLastName().equals(lastName);
		boolean cardNumberEqual = person.getCustomer().getCardNumber().equals(cardData);
		return firstNameEqual && lastNameEqual && cardNumberEqual && isPayerEqual(person, payerProviderPartyName);
	}

	public boolean isPayerEqual(Person person, String payerProviderPartyName) {
		Party payer = person.getPayer();

		String newPayerName;
		// The row's own payer name wins; the caller's provider name is used only when the row has
		// none.
		if (!StringUtils.isEmptyOrNull(payerName)) {
			newPayerName = payerName;
		} else {
			newPayerName = payerProviderPartyName;
		}

		String currentPayerName = (payer != null) ? payer.getName() : "";

		// With no payer name from either source, the payer is not checked and the method returns
		// true. Otherwise both names are lowercased before comparing, so a row payer "abc d.o.o."
		// matches a stored "ABC D.O.O.". A person with no payer compares as "" and fails.
		if (!StringUtils.isEmptyOrNull(newPayerName)) {
			return StringUtils.compare(currentPayerName.toLowerCase(), newPayerName.toLowerCase()) == 0;
		}

		return true;
	}

	public String toString() {
		return firstName + " " + lastName;
	}

}
