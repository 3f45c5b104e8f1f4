/*
 * Caches all non-deleted persons at construction, keyed by registration number. Persons without a
 * number are never stored, and a later person with the same number replaces the earlier one.
 * Callers keep the cache current through addPerson and removePerson.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.person.Person;

class CachedPersonProvider {

    private Map<String, Person> cache = new HashMap<>();

    public CachedPersonProvider(Session session) {
        loadPersons(session);
    }

    private void loadPersons(Session session) {
        for(Person person : PartyDAO.getInstance(session).findAllPersons()) {
            if(person.isDeleted()) {
                continue;
            }
            addPerson(person);
        }
    }

    public Person getPerson(String identifier) {
        // Returns null for an unknown identifier, including persons that were skipped because they
        // had no registration number.
        return cache.get(identifier);
    }

    public void addPerson(Person person) {
        String identifier = getIdentifier(person);
        if(identifier != null) {
            cache.put(identifier, person);
        }
    }

    private String getIdentifier(Person person) {
        return person.getRegistrationNumber();
    }

    public void removePerson(Person person) {
        String identifier = getIdentifier(person);
        if(identifier != null) {
            cache.remove(identifier);
        }
    }
}
