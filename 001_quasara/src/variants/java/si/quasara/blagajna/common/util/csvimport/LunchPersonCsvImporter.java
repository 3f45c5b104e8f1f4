/*
 * Imports lunch customers from CSV rows parsed by a RowParser. preImport builds the payer cache,
 * the person cache and the list of relationship types; importPerson uses all three, so preImport
 * must run first. Each row either creates a person with a customer role and a PAYER relationship,
 * or updates the existing person with the same registration number. Card numbers, identifiers and
 * payer changes are collected along the way. When the import finishes, persons missing from the
 * file can be soft-deleted, and warning dialogs list duplicates and payer changes.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.csvimport.parsers.RowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.person.CsvParsedPersonData;
import si.quasara.blagajna.common.util.csvimport.parsers.person.PersonRowParserWithPredefinedValues;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class LunchPersonCsvImporter extends AbstractPersonCsvImporter {

    private PartySummary payerPartySummary;
    private RowParser<CsvParsedPersonData> rowParser;
    /**
     * When true, onImportFinished soft-deletes customers of the same payer that no row matched.
     */
    private boolean deleteOthers;
    /**
     * Every person created or matched by a row, including unchanged ones; handleDeleting spares
     * exactly these.
     */
    private List<Person> handledPersons = new ArrayList<>();
    private CachedPayerProvider payerProvider;
    private DuplicatesChecker cardDuplicatesChecker = new DuplicatesChecker();
    private DuplicatesChecker personIdDuplicatesChecker = new DuplicatesChecker();
    private PayerChangesChecker payerChangesChecker = new PayerChangesChecker();
    private CachedPersonProvider personProvider;
    /**
     * Loaded once in preImport and searched by addPayerRelationship for the PAYER type.
     */
    List<PartyRelationshipType> partyRelationshipTypes;

    public LunchPersonCsvImporter(String csvFile, PersonRowParserWithPredefinedValues<CsvParsedPersonData> rowParser, PartySummary payerPartySummary, boolean deleteOthers) {
        this(csvFile, rowParser, payerPartySummary, deleteOthers, Charset.forName(rowParser.getPredefinedFileEncoding()));
    }

    public LunchPersonCsvImporter(String csvFile, RowParser<CsvParsedPersonData> rowParser, PartySummary payerPartySummary, boolean deleteOthers, Charset filesCharset) {
        super(csvFile, filesCharset);
        this.payerPartySummary = payerPartySummary;
        this.rowParser = rowParser;
        this.deleteOthers = deleteOthers;
    }

    @Override
    protected boolean expectsHeader() {
        return rowParser.expectsHeader();
    }

    @Override
    protected boolean hasQuotedRows() {
        return rowParser.hasQuotedRows();
    }

    @Override
    protected void preImport(Session session) {
        // A summary not attached to a session is reloaded into this one before its party is handed
        // to the payer cache.
        if(payerPartySummary != null && payerPartySummary.getSession() == null) {
            payerPartySummary = (PartySummary) HibernateUtils.loadInSession(session, payerPartySummary);
        }
        partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        payerProvider = new CachedPayerProvider(session, payerPartySummary);
        personProvider = new CachedPersonProvider(session);
    }

    @Override
    protected void importPerson(Session session, String[] row) {
        CsvParsedPersonData data = rowParser.getRowData(row);

        // A row with identifier, card, first name and last name all blank is skipped before any
        // checker sees it.
        if(StringUtils.isEmptyOrNull(data.getIdentifier()) && StringUtils.isEmptyOrNull(data.getCardData()) && StringUtils.isEmptyOrNull(data.getFirstName()) &&
                StringUtils.isEmptyOrNull(data.getLastName())) {
            LOG.info("Prazna vrstica!");
            return;
        }

        Person existingPerson = personProvider.getPerson(data.getIdentifier());
        String payerProviderPartyName = getPayerProviderPartyName(data);
        // With a payer-code column, a code that resolves to no party aborts the row with a
        // UserException. An empty code falls through to the name or default payer instead.
        if(rowParser.hasPayerCode() && StringUtils.isEmptyOrNull(payerProviderPartyName)) {
            throw new UserException(
                    I18n.i18n("CSVImport.PersonImport.CompanyNotFound", "Cannot find company with code: \\n{0}", new Object[] { data.getPayerCode() }));
        }
        // Registered before the create or update branch, so unchanged existing persons also count
        // toward duplicate detection.
        cardDuplicatesChecker.registerItem(data.getCardData(), data);
        personIdDuplicatesChecker.registerItem(data.getIdentifier(), data);

        if(existingPerson == null) {
            Person person = createPerson(data.getFirstName(), data.getLastName());
            person.setRegistrationNumber(data.getIdentifier());
            person.setCode(data.getCode()); // Setting person's code from CSV
            createCustomer(person, data.getCardData());
            setPersonName(person, data);
            if(payerProviderPartyName != null) {
                // getPayer creates the payer organization if its name is unknown, so a new payer
                // name in the CSV adds a company.
                addPayerRelationship(session, person, payerProvider.getPayer(payerProviderPartyName));
            }
            LOG.info("Oseba bo dodana: " + person.getName() + " / kartica: " + data.getCardData());
            person.save(session);
            handledPersons.add(person);
            personProvider.addPerson(person);
        } else {
            // Only a person whose data differs is modified and saved; either way the person is
            // added to handledPersons below.
            if(!data.isSame(existingPerson, payerProviderPartyName)) {
                LOG.info("Oseba (" + existingPerson.getName() + ") s to matično številko že obstaja, vendar ima drugačne podatke. Podatki bodo posodobljeni.");
                existingPerson.setFirstName(data.getFirstName());
                existingPerson.setLastName(data.getLastName());
                setPersonName(existingPerson, data);
                if(payerProviderPartyName != null) {
                    // The change is recorded for the dialog only when the payer really differs.
                    // The relationship below is replaced whenever a payer name is present.
                    if(!data.isPayerEqual(existingPerson, payerProviderPartyName)) {
                        String currentPayerName = existingPerson.getPayer() != null ? existingPerson.getPayer().getName() : "-";
                        payerChangesChecker.addPayerChange(existingPerson, currentPayerName, payerProviderPartyName);
                    }
                    updatePayerRelationship(session, existingPerson, payerProvider.getPayer(payerProviderPartyName));
                }

                Customer customer = existingPerson.getCustomer();
                String cardNumber = data.getCardData();
                // An existing card number is overwritten only when the row supplies one that
                // isDefined accepts.
                if(customer != null && isDefined(cardNumber)) {
                    customer.setCardNumber(cardNumber);
                }
                existingPerson.save(session);
            }
            handledPersons.add(existingPerson);
        }
    }

    /**
     * Order of precedence: payer code (resolved to a lower-cased cache key), then the payer name
     * from the CSV, then the default payer's name, else null.
     */
    private String getPayerProviderPartyName(CsvParsedPersonData data) {
        if(!StringUtils.isEmptyOrNull(data.getPayerCode())) {
            return payerProvider.getPayerName(data.getPayerCode());
        } else if(!StringUtils.isEmptyOrNull(data.getPayerName())) {
            return data.getPayerName();
        } else if(payerPartySummary != null) {
            return payerPartySummary.getName();
        }
        return null;
    }

    private void setPersonName(Person person, CsvParsedPersonData data) {
        // optionally append the registration number to the name
        String personName = data.getFirstName() + " " + data.getLastName();
        // Example: first name "Ana", last name "Novak", identifier "123" gives "Ana Novak - 123".
        if(rowParser.shouldNameIncludeRegistrationNumber()) {
            personName += " - " + data.getIdentifier();
        }
        // setName is skipped when the name is unchanged, leaving the person's name untouched.
        if(!personName.equals(person.getName())) {
            person.setName(personName);
        }
    }

    private void updatePayerRelationship(Session session, Person person, Party payer) {
        removePayerRelationShip(session, person);
        addPayerRelationship(session, person, payer);
    }

    private void addPayerRelationship(Session session, Person person, Party payerParty) {
        PartyRelationshipType partyRelationshipType = null;
        // The loop does not break, so if several types are PAYER the last one is used.
        for(PartyRelationshipType partyRelationshipType2 : partyRelationshipTypes) {
            if(partyRelationshipType2.getType().equals(PartyRelationshipTypeType.PAYER)) {
                partyRelationshipType = partyRelationshipType2;
            }
        }
        if(partyRelationshipType == null) {
            throw new UserException(
                    I18n.i18n("CSVImport.PersonImportPayerRelError", "Before import PAYER type relationship has to exist."));
        }
        person.getRelationships().add(new PartyRelationship("", "", person, payerParty, partyRelationshipType));
    }

    private void removePayerRelationShip(Session session, Person person) {
        PartyRelationship payerRelationship = null;
        // Only the first PAYER relationship found is removed; any further ones stay on the person.
        for(PartyRelationship relationship : person.getRelationships()) {
            if(relationship.getType().getType().equals(PartyRelationshipTypeType.PAYER)) {
                payerRelationship = relationship;
                break;
            }
        }

        if(payerRelationship != null) {
            person.getRelationships().remove(payerRelationship);
            payerRelationship.delete(session);
        }
    }

    private void createCustomer(Person person, String cardNumber) {
        Customer customer = new Customer(person);
        customer.setCanBeIssuedDispatchDocument(true);
        if(isDefined(cardNumber)) {
            customer.setCardNumber(cardNumber);
        }
        person.addRole(customer);
    }

    @Override
    protected void onImportFinished(Session session) {
        // Deleting runs after the base class's finishing step, and the dialogs come last so they
        // report on the finished import.
        super.onImportFinished(session);
        if(deleteOthers) {
            handleDeleting(session);
        }

        showMessages();
    }

    private void showMessages() {
        showDuplicatesMessage(cardDuplicatesChecker,
                I18n.i18n("CSVImport.PersonImport.DuplicateCardNumber.Dialog.Message",
                        "Some persons have same card numbers. Update these numbers manually on Persons."),
                I18n.i18n("CSVImport.PersonImport.DuplicateCardNumber.Dialog.Title", "Card number duplicates"));
        showDuplicatesMessage(personIdDuplicatesChecker,
                I18n.i18n("CSVImport.PersonImport.DuplicateIdNumber.Dialog.Message",
                        "Some persons have same ID numbers. Update these numbers manually on Persons."),
                I18n.i18n("CSVImport.PersonImport.DuplicateIdNumber.Dialog.Title", "Duplicate IDs"));
        showPayerChanges();
    }

    private void showDuplicatesMessage(DuplicatesChecker duplicatesChecker, String message, String title) {
        if(duplicatesChecker.containsDuplicates()) {
            String fewDuplicatesString = "\n" + duplicatesChecker.getDuplicatesString();
            MgOptionPane.showMessageDialog(null, message + fewDuplicatesString, title, MgOptionPane.MessageType.WARNING_MESSAGE);
        }
    }

    private void showPayerChanges() {
        String title = I18n.i18n("CSVImport.PersonImport.PayerChanged.Dialog.Title", "Payer changed");
        // reset rememberedAnswer
        User.currentUser().getInternalProperties().removeProperty("MgOptionPane.RememberedAnswer." + title);
        for(PayerChangesChecker.PersonPayerChange change : payerChangesChecker) {
            MgOptionPane.showConfirmDialog(null, I18n.i18n("CSVImport.PersonImport.PayerChanged.Dialog.Message",
                    "Person: {0}\nhas payer changed from: {1}\nto: {2}",
                    new Object[] { change.getPerson().getName(), change.getOldPayerName(), change.getNewPayerName() }), title, MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.WARNING_MESSAGE, MgOptionPaneAnswer.OK, true);
            LOG.info("Oseba: " + change.getPerson().getName() + " ima plačnika spremenjenega iz: " + change.getOldPayerName() + " v: " + change.getNewPayerName());
        }
    }

    private void handleDeleting(Session session) {
        // Persons are soft-deleted by flag and also dropped from the person cache, so a later
        // lookup by their number returns null.
        List<Person> allPersons = PartyDAO.getInstance(session).findAllPersons();
        for(Person person : allPersons) {
            if(person.isDeleted()) {
                continue;
            }
            // Checked first: persons of other payers and persons without a payer are never
            // deleted.
            if(!isSamePayer(person)) {
                continue;
            }
            if(!isCustomer(person)) {
                continue;
            }
            if(!handledPersons.contains(person)) {
                LOG.info("Oseba " + person.getName() + " ne obstaja v datoteki. Oseba bo izbrisana.");
                person.setDeleted(true);
                person.save(session);
                personProvider.removePerson(person);
            }
        }
    }

    private boolean isCustomer(Person person) {
        return person.hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER);
    }

    private boolean isSamePayer(Person person) {
        Party payer = person.getPayer();
        // A person qualifies when their payer is the cached party of the same name, looked up
        // without loading. With no default payer, any person who has a payer qualifies. With a
        // default payer, only payers already in the cache (the default and those met during this
        // import) match.
        return payer != null && (payer.equals(payerProvider.getPayer(payer.getName(), false)) || payerPartySummary == null);
    }
}
