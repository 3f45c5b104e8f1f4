/*
 * Base for importers that match persons by registration number and maintain each person's payer
 * relationship. init must run first with a Hibernate session: it finds the PAYER relationship
 * type, failing with a UserException if none exists, and then indexes existing persons by
 * registration number. Subclasses then call getExistingPerson to find a match and
 * updatePayerRelationship to replace the payer link. Payer parties are looked up by code through a
 * cache that lasts as long as the importer.
 */
package si.quasara.blagajna.externalservices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public abstract class AbstractWorkerImporter {

    /**
     * Rebuilt on each init from persons that are not deleted and have a registration number; a
     * later person with a duplicate number overwrites an earlier one.
     */
    private Map<String, Person> personsByRegistrationNumber;
    /**
     * Created lazily and never cleared by init; codes that were not found are not cached, so they
     * are queried again on every call.
     */
    private Map<String, Party> partyByCode;

    /**
     * Set by init and attached to every relationship addPayerRelationship creates, so init must
     * run before updatePayerRelationship.
     */
    PartyRelationshipType payerRelationshipType;

    protected void init(Session session) {
        initPartyRelationshipType(session);
        initPersonsMap(session);
    }

    private void initPartyRelationshipType(Session session) {
        List<PartyRelationshipType> partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        for (PartyRelationshipType partyRelationshipType : partyRelationshipTypes) {
            // There is no break, so if several types are PAYER the last one in findAll order wins.
            if (partyRelationshipType.getType().equals(PartyRelationshipTypeType.PAYER)) {
                payerRelationshipType = partyRelationshipType;
            }
        }
        if (payerRelationshipType == null) {
            throw new UserException(I18n.i18n("WorkerImporter.PayerRelationshipTypeMissing", "Before import PAYER type relationship has to exist."));
        }
    }

    private void initPersonsMap(Session session) {
        personsByRegistrationNumber = new HashMap<String, Person>();

        List<Person> persons = PartyDAO.getInstance(session).findAllPersons();
        for (Person person : persons) {
            if (!person.isDeleted() && !StringUtils.isEmptyOrNull(person.getRegistrationNumber())) {
                personsByRegistrationNumber.put(person.getRegistrationNumber(), person);
            }
        }

    }

    /**
     * The current payer link is removed first, so a payer code that matches no party leaves the
     * person with no payer at all.
     */
    protected void updatePayerRelationship(Session session, Person person, String payerCode) {
        removePayerRelationShip(session, person);
        Party payer = getPayer(session, payerCode);
        if (payer != null) {
            addPayerRelationship(session, person, payer);
        }
    }

   private void addPayerRelationship(Session session, Person person, Party payerParty) {
        PartyRelationship payerRelationship = new PartyRelationship("", "", person, payerParty, payerRelationshipType);
        // The new relationship is only added to the person's collection here; it is not passed to
        // the session.
        person.getRelationships().add(payerRelationship);
    }

    private void removePayerRelationShip(Session session, Person person) {
        PartyRelationship payerRelationship = null;
        // Only the first PAYER relationship found is removed, and it is matched by its type enum,
        // not by identity with payerRelationshipType.
        for (PartyRelationship relationship : person.getRelationships()) {
            if (relationship.getType().getType().equals(PartyRelationshipTypeType.PAYER)) {
                payerRelationship = relationship;
                break;
            }
        }
        if (payerRelationship != null) {
            person.getRelationships().remove(payerRelationship);
            // It is taken out of the collection before it is deleted through the session.
            payerRelationship.delete(session);
        }
    }

    private Party getPayer(Session session, String partyCode) {
        if (partyByCode == null) {
            partyByCode = new HashMap<String, Party>();
        }
        if (partyByCode.containsKey(partyCode)) {
            return partyByCode.get(partyCode);
        }
        Party payer = PartyDAO.getInstance(session).findByCode(partyCode);
        if (payer != null) {
            partyByCode.put(partyCode, payer);
        }
        return payer;
    }

    /**
     * Returns null before init, or when no non-deleted person has this registration number.
     */
    protected Person getExistingPerson(String registrationNumber) {
        if (personsByRegistrationNumber != null && personsByRegistrationNumber.containsKey(registrationNumber)) { 
            return personsByRegistrationNumber.get(registrationNumber);
        }
        return null;
    }

}
