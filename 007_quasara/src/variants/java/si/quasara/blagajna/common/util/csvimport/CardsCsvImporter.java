/*
 * Imports cards from CSV rows holding balance, customer name and card number, in that column
 * order. For each card number not yet stored, it finds the first Person with that name or creates
 * one as a customer, saves a Card linked to that Person, and records the balance as a CardEvent.
 * Card numbers that already exist are skipped.
 */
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
import si.quasara.common.UserException;

public class CardsCsvImporter extends CsvImporter {
    
	private static final Logger LOG = Logger.getLogger(CardsCsvImporter.class);
	
	private static final int COLUMN_BALANCE = 0;
	private static final int COLUMN_CUSTOMER = 1;
	private static final int COLUMN_CARD_NUMBER = 2;


	public CardsCsvImporter(String csvFile, Charset filesCharset) {
		super(csvFile, filesCharset);
	}

	@Override
	protected void importRow(Session session, String[] row) {
		String cardNumber = getCardNumber(row);
		// The balance is parsed before the existence check, so a malformed balance aborts the
		// import even for a card that already exists.
		Money balance = getBalance(row);
		
		LOG.info("Uvažam kartico " + cardNumber + " s stanjem " + I18n.i18n(balance));
		
		// An existing card gets no new balance event, so re-importing the same file does not add
		// the balance twice.
		if(cardExists(session, cardNumber)) {
			LOG.info("Kartica " + cardNumber + " že obstaja.");
			return;
		}
		Party party = getParty(session, row);
		Card card = createCard(session, cardNumber, party);
		addBalance(session, card, balance);
	}

	private boolean cardExists(Session session, String cardNumber) {
		CardDAO dao = CardDAO.getInstance(session);
		// The card number is used directly as the Card's id.
		Card card = dao.findById(cardNumber);
		return card != null;
	}

	private void addBalance(Session session, Card card, Money balance) {
		CardEvent event = new CardEvent(card, balance);
		event.save(session);
	}

	private Card createCard(Session session, String cardNumber, Party party) {
		Card card = new Card(cardNumber);
		card.setParty(party);
		card.save(session);
		return card;
	}

	private Party getParty(Session session, String[] row) {
		// Only the first Person among parties with exactly this name is used; non-person parties
		// with the same name are ignored.
		String customer = row[COLUMN_CUSTOMER];
		Person person = findPerson(session, customer);
		if(person == null) {
			person = createPerson(session, customer);
		}
		return person;
	}

	private Person createPerson(Session session, String name) {
		// The whole customer column is passed as the first constructor argument, with an empty
		// second argument and NOTSPECIFIED gender.
		Person person = new Person(name, "", Gender.NOTSPECIFIED);
		Customer customer = new Customer(person);
        // A newly created customer is marked as one that may be issued dispatch documents.
        customer.setCanBeIssuedDispatchDocument(true);
        person.addRole(customer);
		person.save(session);
		return person;
	}

	private Person findPerson(Session session, String name) {
		List<Party> parties = PartyDAO.getInstance(session).findByName(name);
		for (Party party : parties) {
			if(party.isPerson()) {
				return (Person) party;
			}
		}
		return null;
	}

	private String getCardNumber(String[] row) {
		return row[COLUMN_CARD_NUMBER];
	}

	private Money getBalance(String[] row) {
		try {
			return new Money(row[COLUMN_BALANCE]);
		} catch (NumberFormatException e) {
			// Raised as a UserException so that parseAndImportRows shows this message unchanged.
			throw new UserException("Stanje na kartici ni v pravem formatu! Preveri vejice in pike.");
		}
	}

}
