package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.card.dao.CardDAO;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;

/**
 * Import card number and balance for a card number. 
 */
public class CardsCsvImporter extends CsvImporter {
    
    private static final Logger LOG = Logger.getLogger(CardsCsvImporter.class);
    
    private static final int COLUMN_BALANCE     = 0;
    private static final int COLUMN_CUSTOMER    = 1;
    private static final int COLUMN_CARD_NUMBER = 2;

    
    public CardsCsvImporter(String csvFile, Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    // ==================================================================================================

    @Override
    protected void importRow(Session session, String[] row) {
        
        String cardNumber = getCardNumber(row);
        Money balance = getBalance(row);

        LOG.info("Uvažam kartico " + cardNumber + " s stanjem " + I18n.i18n(balance));

        // should we additionally validate card number?
        if (cardExists(session, cardNumber)) {
            LOG.info("Kartica " + cardNumber + " že obstaja.");
            return;
        }
        
        Party party = getParty(session, row);
        // The card is saved before the event that refers to it, so the event points at a card
        // already in the session.
        Card card = createCard(session, cardNumber, party);
        addBalance(session, card, balance);
    }

    // ==================================================================================================

    private boolean cardExists(Session session, String cardNumber) {
        CardDAO dao = CardDAO.getInstance(session);
        Card card = dao.findById(cardNumber);
        return card != null;
    }

    /**
     * Add balance to a card by creating a new card event. 
     * 
     * @param session database session
     * @param card
     * @param balance
     */
    private void addBalance(Session session, Card card, Money balance) {
        CardEvent event = new CardEvent(card, balance);
        event.save(session);
    }

    /**
     * Create a card for a customer.
     * 
     * @param session database session
     * @param cardNumber
     * @param party
     * @return created card
     */
    private Card createCard(Session session, String cardNumber, Party party) {
        Card card = new Card(cardNumber);
        card.setParty(party);
        card.save(session);
        return card;
    }

    /**
     * Get party for a card (existing or a new one) which should be attached to
     * a card.
     * 
     *
     * @param session
     * @param row
     * @return found or created person
     */
    private Party getParty(Session session, String[] row) {
        
        // prepare customer name and try to find it
        String name = row[COLUMN_CUSTOMER];
        Person person = findPerson(session, name);
        
        // create a new person with customer role if person does not exist
        if (person == null) {
            person = createPerson(session, name);
        }

        return person;
    }

    /**
     * Create a person with customer role.
     * 
     * @param session database session
     * @param name
     * @return created person
     */
    private Person createPerson(Session session, String name) {
        
        Person person = new Person(name, "", Gender.NOTSPECIFIED);

        Customer customer = new Customer(person);
        customer.setCanBeIssuedDispatchDocument(true); 
        person.addRole(customer);
        
        person.save(session);
        
        return person;
    }

    /** 
     * Find person by name.
     * 
     * @param name
     * @return first person with this name, or null
     */
    private Person findPerson(Session session, String name) {

        PartyDAO dao = PartyDAO.getInstance(session);
        List<Party> parties = dao.findByName(name);
        
        for (Party party : parties) {
            if (party.isPerson()) {
                return (Person) party;
            }
        }
        
        // not found
        return null;
    }
    
    // ==================================================================================================
    
    /**
     * @param row
     * @return card number from row
     */
    private String getCardNumber(String[] row) {
        return row[COLUMN_CARD_NUMBER];
    }
    
    /**
     * @param row
     * @return card balance for this row
     */
    private Money getBalance(String[] row) {
        // Money parses the raw text of the first column; a format error aborts the whole import
        // through CsvImporter.
        return new Money(row[COLUMN_BALANCE]);
    }
    
}
