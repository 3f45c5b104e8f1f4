/*
 * Exports a Google Contacts CSV, written as UTF-8, of the operating customers whose program in use
 * is flagged as Quasara software. Each customer yields a row for the organization, rows for its
 * related persons and rows for each parent unit and that unit's persons. One set of person ids and
 * one map of digit-only phone numbers are shared across the whole loop. As a result, a person or
 * number that appears under several customers is written only once, by the first customer that
 * reaches it.
 */
package si.quasara.blagajna.common.util.export.parties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.export.Exporter;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.excel.GoogleContactsExporter;
import si.quasara.importexport.excel.data.GoogleContact;

/**
 * Builds a Google Contacts CSV of operating customers that use a program flagged as Quasara
 * software, together with their parent units and the related persons of both.
 */
public class ExcelMgContactsGoogleExporter extends GoogleContactsExporter implements Exporter {

    /**
     * The locale handed to the superclass is the application's default locale from the mediator.
     */
    public ExcelMgContactsGoogleExporter() {
        super(MyMediator.getInstance().getDefaultLocale());
    }

    @Override
    public void export(File file, Session session) throws IOException {
        List<GoogleContact> contacts = new ArrayList<>();
        // The IN list holds only quoted enum constant names from getQuasaraProgramsInList,
        // never user input.
        Query query = session.createQuery("SELECT mc FROM QuasaraCustomer mc JOIN FETCH mc.party p WHERE mc.programInUse IN (" + getQuasaraProgramsInList() + ")");
        // Holds ids of related persons already handled, so a person linked to several
        // organizations is written once and carries the first organization's name.
        Set<Long> seenPartyIds = new HashSet<>();
        // Keyed by the digits-only form of a number; whichever contact claims a number first keeps
        // it, and every later contact skips it.
        Map<String, GoogleContact> seenPhoneNumbers = new HashMap<>();
        // JOIN FETCH loads each customer's party in the same query, so getParty below reads an
        // already loaded object.
        List<QuasaraCustomer> quasaraCustomers = query.list();
        for (QuasaraCustomer quasaraCustomer : quasaraCustomers) {
            Party organization = quasaraCustomer.getParty();
            // A non-operating organization is skipped together with its related persons and parent
            // units.
            if (!organization.isOperating()) {
                continue;
            }
            addContact(contacts, seenPhoneNumbers, organization.getName(), null, null, organization.getPhoneNumbers());
            addRelatedPersons(contacts, seenPartyIds, seenPhoneNumbers, organization, organization.getRelatedPersons(true));
            for (Party parentUnit : organization.getParentUnits()) {
                // Only addRelatedPersons adds ids, so this skips a parent unit only if it was
                // already written as a related person. A unit shared by several customers is
                // visited again, but its numbers are already claimed, so no second row appears.
                if (seenPartyIds.contains(parentUnit.getId())) {
                    continue;
                }
                addContact(contacts, seenPhoneNumbers, parentUnit.getName(), null, null, parentUnit.getPhoneNumbers());
                // The parent unit's persons are labelled with the customer organization's name,
                // not the parent unit's.
                addRelatedPersons(contacts, seenPartyIds, seenPhoneNumbers, organization, parentUnit.getRelatedPersons(true));
            }
        }
        exportToCsvFile(file, contacts, "UTF-8");
    }

    private void addRelatedPersons(List<GoogleContact> contacts, Set<Long> seenPartyIds, Map<String, GoogleContact> seenPhoneNumbers, Party organization, Set<Party> relatedPersons) {
        for (Party relatedPerson : relatedPersons) {
            if (seenPartyIds.contains(relatedPerson.getId())) {
                continue;
            }
            addContact(contacts, seenPhoneNumbers, relatedPerson.getName() + " - " + organization.getName(), relatedPerson.getName(), organization.getName(), relatedPerson.getPhoneNumbers());
            // The id is recorded even when addContact dropped the person for lacking unclaimed
            // numbers, so the person is not retried under another organization.
            seenPartyIds.add(relatedPerson.getId());
        }
    }

    /**
     * A contact is added only if at least one of its numbers is still unclaimed. At most three
     * numbers are written. For four new numbers A, B, C and D, Phone1 to Phone3 get A, B and C,
     * while D is claimed but left out of the file.
     */
    private void addContact(List<GoogleContact> contacts, Map<String, GoogleContact> seenPhoneNumbers, String name, String personName, String organizationName, Set<PhoneNumber> phoneNumbers) {
        GoogleContact contact = new GoogleContact();
        contact.setName(name);
        contact.setGivenName(personName);
        contact.setFamilyName(organizationName);

        List<String> numbersToAdd = new ArrayList<>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            String number = StringUtils.extractDigits(phoneNumber.getNumber());
            if (seenPhoneNumbers.containsKey(number)) {
                continue;
            }
            numbersToAdd.add(number);
            // The number is claimed at once, so a second number of the same party with the same
            // digits is also skipped.
            seenPhoneNumbers.put(number, contact);
        }
        if (!numbersToAdd.isEmpty()) {
            contact.setPhone1(numbersToAdd.get(0));
            if (numbersToAdd.size() > 1) {
                contact.setPhone2(numbersToAdd.get(1));
            }
            if (numbersToAdd.size() > 2) {
                contact.setPhone3(numbersToAdd.get(2));
            }
            contacts.add(contact);
        }
    }

    @NotNull
    private String getQuasaraProgramsInList() {
        List<String> quasaraPrograms = new ArrayList<>();
        for (ProgramInUse value : ProgramInUse.values()) {
            if (value.isQuasaraSoftware()) {
                quasaraPrograms.add("'" + value.name() + "'");
            }
        }
        return StringUtils.build(quasaraPrograms, ",");
    }

}
