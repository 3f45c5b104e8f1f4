package si.quasara.blagajna.common.util.csvimport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.util.StringUtils;

/**
 * Caches non-deleted persons by their registration number to find out if a person already exists.
 * Persons without a registration number are not cached.
 */
class CachedPersonProvider {

    private Map<String, Person> cache;

    /**
     * All persons are loaded once at construction, so persons saved later in the same session are
     * found only if passed to addPerson.
     */
    public CachedPersonProvider(Session session) {
        this.cache = new HashMap<String, Person>();

        loadPersons(session);
    }

    private void loadPersons(Session session) {
        List<Person> persons = PartyDAO.getInstance(session).findAllPersons();
        for (Person person: persons) {
        	if(person.isDeleted()) {
        		continue;  // deleted persons are not cached
        	}
            addPerson(person);
        }
    }

    /**
     * @return if person does not exists, null. Otherwise. ref to existing user.
     */
    public Person getPerson(String identifier) {
        return cache.get(identifier);
    }

    /**
     * If two persons share a registration number, the one added last wins. Keys are compared
     * exactly, without trimming or case folding.
     */
    public void addPerson(Person person) {
    	String identifier = getIdentifier(person);
    	if(identifier != null) {
    		cache.put(identifier, person);
    	}
    }
    
    private String getIdentifier (Person person)  {
    	RegisteredIdentifier registeredIdentifier = person.getRegisteredIdentifier(RegisteredIdentifierType.REGISTRATION_NUMBER);
    	if (registeredIdentifier != null &&
    			!StringUtils.isEmptyOrNull(registeredIdentifier.getIdentifier())) {
    		return registeredIdentifier.getIdentifier();
    	}
    	return null;
    }
    
    public void removePerson(Person person) {
    	String identifier = getIdentifier(person);
    	if(identifier != null) {
    		cache.remove(identifier);
    	}
    }
}
