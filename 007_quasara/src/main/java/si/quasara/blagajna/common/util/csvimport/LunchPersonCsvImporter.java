/*
 * Imports persons from CSV rows, creating or updating each Person along with a registration-number
 * identifier, a customer role carrying a card number, and a PAYER relationship. preImport must run
 * before any row: it loads the relationship types and builds the payer and person caches that
 * importPerson reads. Each row is also registered with two duplicate checkers, one keyed by card
 * and one by identifier, and payer moves are collected in a PayerChangesChecker. onImportFinished
 * can soft-delete customers of the known payers who were absent from the file, then shows warning
 * dialogs for everything collected during the import.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.StringUtils;

public class LunchPersonCsvImporter extends AbstractPersonCsvImporter {

    private PartySummary payerPartySummary;
    private RowParser<CsvParsedPersonData> rowParser;
    /**
     * When true, onImportFinished runs handleDeleting after all rows have been imported.
     */
    private boolean deleteOthers;
    /**
     * Every person created or matched by a row, including persons left unchanged. handleDeleting
     * deletes only those customers that are not in this list.
     */
    private List<Person> handledPersons = new ArrayList<>();
    private CachedPayerProvider payerProvider;
    /**
     * Keyed by the row's card data and by its identifier respectively. Their contents are only
     * reported in dialogs at the end; they never stop a row from being imported.
     */
    private DuplicatesChecker cardDuplicatesChecker = new DuplicatesChecker();
    private DuplicatesChecker personIdDuplicatesChecker = new DuplicatesChecker();
    private PayerChangesChecker payerChangesChecker = new PayerChangesChecker();
    private CachedPersonProvider personProvider;
    /**
     * Set in preImport and searched by addPayerRelationship, so the lookup needs no query per row.
     */
    List<PartyRelationshipType> partyRelationshipTypes;

    public LunchPersonCsvImporter(String csvFile, PersonRowParserWithPredefinedValues<CsvParsedPersonData> rowParser,
                                  PartySummary payerPartySummary, boolean deleteOthers) {
        // The charset name comes from the parser's predefined encoding; Charset.forName throws if
        // that name is illegal or unsupported.
        this(csvFile, rowParser, payerPartySummary, deleteOthers,
             Charset.forName(rowParser.getPredefinedFileEncoding()));
    }

    public LunchPersonCsvImporter(String csvFile, RowParser<CsvParsedPersonData> rowParser, PartySummary payerPartySummary,
                                  boolean deleteOthers, Charset filesCharset) {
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
        // importPerson relies on all three of these fields, so rows must not be imported before
        // preImport has run.
        partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        payerProvider = new CachedPayerProvider(session, payerPartySummary);
        personProvider = new CachedPersonProvider(session);
    }

    @Override
    protected void importPerson(Session session, String[] row) {
        CsvParsedPersonData data = rowParser.getRowData(row);
        // The person is looked up by identifier before anything else, and that result selects
        // between the create path and the update path below.
        Person existingPerson = personProvider.getPerson(data.getIdentifier());
        String payerProviderPartyName = getPayerProviderPartyName(data);
        // If the parser works with payer codes and none of the fallbacks in
        // getPayerProviderPartyName produce a name, the whole import is aborted with a user error.
        // This happens before the row is registered with any checker.
        if (rowParser.hasPayerCode() && StringUtils.isEmptyOrNull(payerProviderPartyName)) {
            throw new UserException(I18n.i18n("CSVImport.PersonImport.CompanyNotFound",
                                              "Cannot find company with code: \\n{0}", data.getPayerCode()));
        }
        // preverim podvojene številke kartic
        cardDuplicatesChecker.registerItem(data.getCardData(), data);
        // pri podvojenih identifikatorjih prikaži opozorilo na koncu
        personIdDuplicatesChecker.registerItem(data.getIdentifier(), data);
        if (existingPerson == null) {
            Person person = createPerson(data.getFirstName(),
                                         data.getLastName());
            addRegisteredIdentifier(person, data.getIdentifier());
            createCustomer(person, data.getCardData());
            setPersonName(person, data);
            // The name is null only when the row has no payer code or name and no
            // payerPartySummary was given; such a person is created without a PAYER relationship.
            if (payerProviderPartyName != null) {
                addPayerRelationship(session, person, payerProvider.getPayer(payerProviderPartyName));
            }
            LOG.info("Oseba bo dodana: " + person.getName() + " / kartica: " + data.getCardData());
            person.save(session);
            handledPersons.add(person);
            // The new person is added to personProvider, whose getPerson performs the lookup at
            // the start of every row.
            personProvider.addPerson(person);
        } else {
            // Persons whose data already matches the row are not saved again, but they still count
            // as handled at the end of this method.
            if (!data.isSame(existingPerson, payerProviderPartyName)) {
                LOG.info("Oseba (" + existingPerson.getName() + ") s to matično številko že obstaja, vendar ima drugačne podatke. Podatki bodo posodobljeni.");
                existingPerson.setFirstName(data.getFirstName());
                existingPerson.setLastName(data.getLastName());
                setPersonName(existingPerson, data);
                if (payerProviderPartyName != null) {
                    // The change is recorded before the relationship is replaced, so getPayer
                    // still returns the old payer. A person without a payer is reported as "-".
                    if (!data.isPayerEqual(existingPerson, payerProviderPartyName)) {
                        String currentPayerName = existingPerson.getPayer() != null ? existingPerson.getPayer().getName() : "-";
                        payerChangesChecker.addPayerChange(existingPerson, currentPayerName, payerProviderPartyName);
                    }
                    // Whenever the data differs and a payer name is known, the PAYER relationship
                    // is removed and re-added, even if the payer itself is unchanged.
                    updatePayerRelationship(session, existingPerson, payerProvider.getPayer(payerProviderPartyName));
                }
                Customer customer = existingPerson.getCustomer();
                String cardNumber = data.getCardData();
                // An existing card number is overwritten only when the row's card value passes
                // isDefined, so an undefined card value keeps the stored number.
                if (customer != null && isDefined(cardNumber)) {
                    customer.setCardNumber(cardNumber);
                }
                existingPerson.save(session);
            }
            handledPersons.add(existingPerson);
        }

    }

    /**
     * Precedence is the row's payer code (resolved to a name through payerProvider), then the
     * row's payer name, then the import-wide payer summary, and otherwise null. For example, a row
     * with an empty code and the name "X" yields "X".
     */
    private String getPayerProviderPartyName(CsvParsedPersonData data) {
        if (!StringUtils.isEmptyOrNull(data.getPayerCode())) {
            return payerProvider.getPayerName(data.getPayerCode());
        } else if (!StringUtils.isEmptyOrNull(data.getPayerName())) {
            return data.getPayerName();
        } else if (payerPartySummary != null) {
            return payerPartySummary.getName();
        }
        return null;
    }

    private void setPersonName(Person person, CsvParsedPersonData data) {
        String personName = data.getFirstName() + " " + data.getLastName();
        // For example, "Ana", "Novak" and identifier "123" produce "Ana Novak - 123" when the
        // parser asks for the number, and "Ana Novak" otherwise.
        if (rowParser.shouldNameIncludeRegistrationNumber()) {
            personName += " - " + data.getIdentifier();
        }
        if (!personName.equals(person.getName())) {
            person.setName(personName);
        }
    }

    /**
     * Removes the first PAYER relationship found, then adds one to the given payer.
     */
    private void updatePayerRelationship(Session session, Person person, Party payer) {
        removePayerRelationShip(session, person);
        addPayerRelationship(session, person, payer);
    }

    private void addPayerRelationship(Session session, Person person, Party payerParty) {
        PartyRelationshipType partyRelationshipType = null;

        // The loop has no break, so if several types are PAYER, the last one in the list is used.
        for (PartyRelationshipType partyRelationshipType1 : partyRelationshipTypes) {
            if (partyRelationshipType1.getType().equals(PartyRelationshipTypeType.PAYER)) {
                partyRelationshipType = partyRelationshipType1;
            }
        }
        if (partyRelationshipType == null) {
            throw new UserException(I18n.i18n("CSVImport.PersonImportPayerRelError", "Before import PAYER " +
                    "type relationship has to exist."));
        }

        // The relationship is only added to the person's collection here; it is persisted when the
        // caller saves the person.
        person.getRelationships().add(new PartyRelationship("", "", person, payerParty,
                                                            partyRelationshipType));
    }

    private void removePayerRelationShip(Session session, Person person) {
        PartyRelationship payerRelationship = null;
        for (PartyRelationship relationship : person.getRelationships()) {
            if (relationship.getType().getType().equals(PartyRelationshipTypeType.PAYER)) {
                payerRelationship = relationship;
                break;
            }
        }
        if (payerRelationship != null) {
            person.getRelationships().remove(payerRelationship);
            // The relationship is both taken out of the collection and deleted through the
            // session.
            payerRelationship.delete(session);
        }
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
        RegisteredIdentifier identifier = new RegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER,
                                                                   regNumber);
        registeredIdentifiers.add(identifier);
    }

    @Override
    protected void onImportFinished(Session session) {
        // The base class finishes first, then deletion runs, and the dialogs come last so they
        // appear after every save.
        super.onImportFinished(session);
        if (deleteOthers) {
            handleDeleting(session);
        }
        showMessages();
    }

    private void showMessages() {
        showDuplicatesMessage(cardDuplicatesChecker,
                              I18n.i18n("CSVImport.PersonImport.DuplicateCardNumber.Dialog.Message", "Some persons have " +
                                      "same card numbers. Update these numbers manually on Persons."),
                              I18n.i18n("CSVImport.PersonImport.DuplicateCardNumber.Dialog.Title", "Card number " +
                                      "duplicates"));
        showDuplicatesMessage(personIdDuplicatesChecker,
                              I18n.i18n("CSVImport.PersonImport.DuplicateIdNumber.Dialog.Message", "Some persons " +
                                      "have same ID numbers. Update these numbers manually on Persons."),
                              I18n.i18n("CSVImport.PersonImport.DuplicateIdNumber.Dialog.Title", "Duplicate IDs"));
        showPayerChanges();
    }

    private void showDuplicatesMessage(DuplicatesChecker duplicatesChecker, String message, String title) {
        if (duplicatesChecker.containsDuplicates()) {
            // The listing is prefixed with a newline so that it starts below the message text.
            String fewDuplicatesString = "\n" + duplicatesChecker.getDuplicatesString();
            MgOptionPane.showMessageDialog(null, message + fewDuplicatesString,
                                           title, MgOptionPane.MessageType.WARNING_MESSAGE);
        }
    }

    private void showPayerChanges() {
        String title = I18n.i18n("CSVImport.PersonImport.PayerChanged.Dialog.Title", "Payer changed");
        // Removes the current user's internal property keyed by this dialog's title before any
        // confirmation is shown, so a value stored by an earlier import does not carry over to
        // this one.
        User.currentUser().getInternalProperties().removeProperty("MgOptionPane.RememberedAnswer." + title);
        for (PayerChangesChecker.PersonPayerChange change : payerChangesChecker) {
            MgOptionPane.showConfirmDialog(null,
                                           I18n.i18n("CSVImport.PersonImport.PayerChanged.Dialog.Message", "Person: " +
                                                             "{0}\nhas payer changed from: {1}\nto: {2}", change.getPerson().getName(), change.getOldPayerName(), change.getNewPayerName()),
                                           title, MgOptionPane.OptionType.OK_OPTION,
                                           MgOptionPane.MessageType.WARNING_MESSAGE, MgOptionPaneAnswer.OK, true);
            LOG.info("Oseba: " + change.getPerson().getName() + " ima plačnika spremenjenega iz: " + change.getOldPayerName() + " v: " + change.getNewPayerName());
        }
    }

    /**
     * Loads all persons and soft-deletes each one that is not yet deleted, whose payer is one
     * payerProvider knows, that has the CUSTOMER role, and that no row handled. Each deleted
     * person is also removed from the person cache.
     */
    private void handleDeleting(Session session) {
        List<Person> allPersons = PartyDAO.getInstance(session).findAllPersons();
        for (Person person : allPersons) {
            if (!person.isDeleted()) {
                if (isSamePayer(person)) {
                    if (isCustomer(person) && !handledPersons
                            .contains(person)) {
                        LOG.info("Oseba " + person.getName() + " ne obstaja v datoteki. Oseba bo izbrisana.");
                        person.setDeleted(true);
                        person.save(session);
                        personProvider.removePerson(person);
                    }
                }
            }
        }
    }


    private boolean isCustomer(Person person) {
        return person.hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER);
    }

    /**
     * A person without a payer is never deleted. Otherwise the payer must equal the party that
     * payerProvider returns for the same name.
     */
    private boolean isSamePayer(Person person) {
        Party payer = person.getPayer();
        return payer != null && payer.equals(payerProvider.getPayer(payer.getName(), false));
    }
}
