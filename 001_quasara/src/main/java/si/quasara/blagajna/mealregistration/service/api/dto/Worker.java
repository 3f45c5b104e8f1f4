/*
 * Jackson XML mapping for one worker element of the consumers import. Each field binds to the
 * named child element, and ConsumerImporter reads these values to create or update a person.
 */
package si.quasara.blagajna.mealregistration.service.api.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class Worker {

    @JacksonXmlProperty(localName = "MaticnaStevilka")
    private String registrationNumber;

    @JacksonXmlProperty(localName = "Ime")
    private String name;

    @JacksonXmlProperty(localName = "Priimek")
    private String surname;

    @JacksonXmlProperty(localName = "StevilkaKartice")
    private String cardNumber;

    /**
     * Kept as raw text. ConsumerImporter turns it into the delayed-payment flag by comparing it
     * with "da" in any letter case.
     */
    @JacksonXmlProperty(localName = "Kredit")
    private String credit;

    @JacksonXmlProperty(localName = "Podjetje")
    private String party;

    /**
     * ConsumerImporter passes this code, not the party name, when it sets the payer relationship.
     */
    @JacksonXmlProperty(localName = "PodjetjeSifra")
    private String partyCode;

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCredit() {
        return credit;
    }

    public String getParty() {
        return party;
    }

    public String getPartyCode() {
        return partyCode;
    }
}
