/*
 * Holds the values parsed from one person CSV row and decides whether an existing Person already
 * matches them by first name, last name, customer card number and payer.
 */
package si.quasara.blagajna.common.util.csvimport.parsers.person;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.util.StringUtils;

public class CsvParsedPersonData {

    private String identifier;
    private String firstName;
    private String lastName;
    private String cardData;
    private String code;

    private String payerName;
    private String payerCode;

    /**
     * Arguments are stored without checks, and the code and payer fields stay null unless the
     * parser overrides the matching hooks.
     */
    public CsvParsedPersonData(String identifier, String firstName, String lastName, String cardData, String code, String payerName, String payerCode) {
        this.identifier = identifier;
        this.firstName = firstName;
        this.lastName = lastName;
        this.cardData = cardData;

        this.payerName = payerName;
        this.payerCode = payerCode;
        this.code = code;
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

    public String getCardData() {
        return cardData;
    }

    public String getCode() {
        return code;
    }

    public String getPayerName() {
        return payerName;
    }

    public String getPayerCode() {
        return payerCode;
    }

    /**
     * Returns false for a missing person or one without a customer role. Names and card number
     * must match exactly through String.equals, so case matters, while the payer check ignores
     * case.
     */
    public boolean isSame(Person person, String payerProviderPartyName) {
        if (person == null || person.getCustomer() == null) {
            return false;
        }
        boolean isFirstNameEqual = person.getFirstName().equals(firstName);
        boolean isLastNameEqual = person.getLastName().equals(lastName);
        boolean isCardNumberEqual = person.getCustomer().getCardNumber().equals(cardData);

        return isFirstNameEqual
                && isLastNameEqual
                && isCardNumberEqual
                && isPayerEqual(person, payerProviderPartyName);
    }

    public boolean isPayerEqual(Person person, String payerProviderPartyName) {
        Party payer = person.getPayer();
        // A payer name from the row wins, and otherwise the provider's name is used. For example,
        // an empty row payer with provider "Acme" gives "Acme", which is then compared with "" for
        // a person who has no payer.
        String newPayerName = !StringUtils.isEmptyOrNull(payerName) ? payerName : payerProviderPartyName;
        String currentPayerName = payer != null ? payer.getName() : "";

        if (!StringUtils.isEmptyOrNull(newPayerName)) {
            return StringUtils.compare(currentPayerName.toLowerCase(), newPayerName.toLowerCase()) == 0;
        }

        // With no payer name from either source, the payer is not checked and counts as equal.
        return true;
    }

    @Override
    public String toString() {
        return firstName + " " + lastName;
    }
}
