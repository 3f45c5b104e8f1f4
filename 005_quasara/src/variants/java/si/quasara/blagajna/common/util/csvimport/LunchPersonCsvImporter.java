/*
 * Imports persons from a CSV file, matched to stored persons by registration number, optionally
 * tied to a payer. Each row is parsed by the supplied RowParser. An unknown person is created with
 * the identifier, a customer role and a payer relationship if a payer is given, while a known
 * person is updated when its data differ. Every handled person and every card number is recorded
 * during the rows. After the last row, onImportFinished uses these records to mark persons missing
 * from the file as deleted and to warn about shared card numbers.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.person.CsvParsedPersonData;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class LunchPersonCsvImporter extends AbstractPersonCsvImporter {

    private PartySummary payerPartySummary;
    private Party payerParty;
    private RowParser<CsvParsedPersonData> rowParser;
    private boolean deleteOthers;
    /**
     * Collects each person created or matched in this run; handleDeleting uses it to spare them.
     */
    private List<Person> handledPersons = new ArrayList<Person>();
    /**
     * Maps each card number to the first row that used it, and duplicates holds every later row
     * with the same number.
     */
    private Map<String, CsvParsedPersonData> uniques = new HashMap<String, CsvParsedPersonData>();
    private List<CsvParsedPersonData> duplicates = new ArrayList<CsvParsedPersonData>();

    /**
     * @param csvFile
     * @param rowParser
     * @param payerPartySummary optional payer (the one who pays for this user)
     * @param deleteOthers mark persons as deleted that designate the same payer but are not present in the file
     *                     If person is customer and doesn't exists, and someone wants... He will be mark as delete.
     */
    public LunchPersonCsvImporter(String csvFile, RowParser<CsvParsedPersonData> rowParser, PartySummary payerPartySummary, boolean deleteOthers, Charset filesCharset) {
        super(csvFile, filesCharset);
        this.payerPartySummary = payerPartySummary;
        this.rowParser = rowParser;
        this.deleteOthers = deleteOthers;
    }

    @Override
    protected void preImport(Session session) {
        if (payerPartySummary != null) {
            // The payer is loaded into the import session before each row, so the relationship
            // refers to a party of that session.
            payerParty = (Party) HibernateUtils.loadInSession(session, payerPartySummary.getParty());
        }
    }

    @Override
    protected void importPerson(Session session, String[] row) {

        CsvParsedPersonData data = rowParser.getRowData(row);

        // Matching is by registration number only, and persons already marked deleted are never
        // matched, so such a row creates a new person.
        Person existingPerson = existingPerson(session, data);
        checkDuplicates(data);

        if (existingPerson == null) {

            Person person = createPerson(data.getFirstName(), data.getLastName());

            // person identifier
            addRegisteredIdentifier(person, data.getIdentifier());

            // customer role
            createCustomer(person, data.getCardData());

            // optional payer relation (who pays for this person)
            if (payerPartySummary != null) {
                // The payer relationship is added only to new persons, not to matched ones.
                addPayerRelationship(session, person, payerParty);
            }

            LOG.info("Oseba bo dodana: " + person.getName() + " / kartica: " + data.getCardData());

            person.save(session);

            handledPersons.add(person);

        } else {

            // Only first name, last name, full name and card number are updated; the full name is
            // the first and last name joined by one space.
            if (!data.isSame(existingPerson)) {
                LOG.info("Oseba (" + existingPerson.getName() + ") s to matično številko že obstaja, vendar ima drugačne podatke. Podatki bodo posodobljeni.");
                existingPerson.setFirstName(data.getFirstName());
                existingPerson.setLastName(data.getLastName());
                existingPerson.setName(data.getFirstName() + " " + data.getLastName());

                Customer customer = existingPerson.getCustomer();
                String cardNumber = data.getCardData();

                // A matched person without a customer role is not given one here, so its card
                // number is dropped.
                if (customer != null && isDefined(cardNumber)) {
                    customer.setCardNumber(cardNumber);
                }

                existingPerson.save(session);
            }
            handledPersons.add(existingPerson);
        }
    }

    private void checkDuplicates(CsvParsedPersonData data) {
        // rows without a card number can not collide
        if (!isDefined(data.getCardData())) {
            // A blank card number is neither recorded nor compared.
            return;
        }

        // Example: three rows with card 123 leave the first in uniques and the other two in
        // duplicates; all three are still saved.
        if (uniques.containsKey(data.getCardData())) {

            duplicates.add(data);
        } else {

            uniques.put(data.getCardData(), data);
        }
    }

    private boolean containDuplicates() {
        return !duplicates.isEmpty();
    }


    private void addPayerRelationship(Session session, Person person, Party payerParty) {

        List<PartyRelationshipType> partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        PartyRelationshipType partyRelationshipType = null;

        // The loop does not stop at a match, so with several PAYER types the last one found is
        // used.
        for (PartyRelationshipType candidate : partyRelationshipTypes) {
            if (candidate.getType().equals(PartyRelationshipTypeType.PAYER)) {
                partyRelationshipType = candidate;
            }
        }

        if (partyRelationshipType == null) {
            // This UserException stops the whole import, and doImport rolls back every row already
            // saved.
            throw new UserException(I18n.i18n("CSVImport.PersonImportPayerRelError", "Before import PAYER type relationship has to exist."));
        }

        person.getRelationships().add(new PartyRelationship("", "", person, payerParty, partyRelationshipType));
    }

    private void createCustomer(Person person, String cardNumber) {
        Customer customer = new Customer(person);
        customer.setCanBeIssuedDispatchDocument(true);

        if (isDefined(cardNumber)) {
            customer.setCardNumber(cardNumber);
        }

        person.addRole(customer);
    }

    private void addRegisteredIdentifier(Person person, String regNumber) {
        Set<RegisteredIdentifier> registeredIdentifiers = person.getRegisteredIdentifiers();
        RegisteredIdentifier identifier = new RegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER, regNumber);
        registeredIdentifiers.add(identifier);
    }

    private Person existingPerson(Session session, CsvParsedPersonData data) {

        // All persons are loaded and scanned for each row, and the first undeleted match wins.
        List<Person> allPersons = PartyDAO.getInstance(session).findAllPersons();
        for (Person person : allPersons) {
            RegisteredIdentifier personIdentifier = person.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER);
            boolean identifierEqual =
                    personIdentifier != null &&
                    personIdentifier.getIdentifier().equals(data.getIdentifier());
            if (!person.isDeleted() && identifierEqual) {
                LOG.info("Oseba že obstaja: " + person.getName());
                return person;
            }
        }

        return null;
    }

    @Override
    protected void onImportFinished(Session session) {
        super.onImportFinished(session);

        // Deleting happens after the last row, before doImport commits, so it shares the rows'
        // transaction.
        if (deleteOthers) {
            handleDeleting(session);
        }

        if (containDuplicates()) {
            String fewDuplicatesString = "\n" + getDuplicatesString();
            MgOptionPane.showConfirmDialog(null,
                    I18n.i18n("CSVImport.PersonImport.DuplicateCardNumber.Dialog.Message", "Some persons have same card numbers. Update these numbers manually on Persons.") + fewDuplicatesString,
                    I18n.i18n("CSVImport.PersonImport.DuplicateCardNumber.Dialog.Title", "Card number duplicates"),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.WARNING_MESSAGE);
        }
    }

    private String getDuplicatesString() {

        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (CsvParsedPersonData duplicate : duplicates) {
            // Each line pairs a later row with the first row that used the same card number.
            CsvParsedPersonData duplicateWith = uniques.get(duplicate.getCardData());

            if (!first) {
                builder.append("\n");
            }

            builder.append(StringUtils.build(", ", duplicateWith, duplicate));

            first = false;
        }

        return builder.toString();
    }

    private void handleDeleting(Session session) {
        List<Person> allPersons = PartyDAO.getInstance(session).findAllPersons();

        for (Person person : allPersons) {

            if (person.isDeleted()) {
                continue;
            }

            // With no payer given, isSamePayer is false for everyone, so nobody is deleted;
            // otherwise only customers of this payer that were absent from the file are marked
            // deleted.
            if (isSamePayer(person) && isCustomer(person) && !handledPersons.contains(person)) {
                LOG.info("Oseba " + person.getName() + " ne obstaja v datoteki. Oseba bo izbrisana.");
                person.setDeleted(true);
                person.save(session);
            }
        }
    }

    private boolean isCustomer(Person person) {
        return person.hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER);
    }

    private boolean isSamePayer(Person person) {
        Party payer = person.getPayer();
        return payer != null && payer.equals(payerParty);
    }
}
