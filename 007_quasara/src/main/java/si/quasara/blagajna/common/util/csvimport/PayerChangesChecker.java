/*
 * Collects, in the order they are added, the persons whose payer is about to change together with
 * their old and new payer names, and hands these changes out through iteration.
 * LunchPersonCsvImporter fills this list during an import and reads it afterwards to show one
 * dialog per change.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.party.data.person.Person;

public class PayerChangesChecker implements Iterable<PayerChangesChecker.PersonPayerChange> {

    private final List<PersonPayerChange> changes = new ArrayList<>();

    public void addPayerChange(Person person, String oldPayerName, String newPayerName) {
        changes.add(new PersonPayerChange(person, oldPayerName, newPayerName));
    }

    @Override
    @NotNull
    public Iterator<PersonPayerChange> iterator() {
        return changes.iterator();
    }

    /**
     * An immutable record of a single change. Its constructor is private, so only the enclosing
     * class creates instances, through addPayerChange.
     */
    static class PersonPayerChange {
        private final Person person;
        private final String oldPayerName;
        private final String newPayerName;

        private PersonPayerChange(Person person, String oldPayerName, String newPayerName) {
            this.person = person;
            this.oldPayerName = oldPayerName;
            this.newPayerName = newPayerName;
        }

        public Person getPerson() {
            return person;
        }

        public String getOldPayerName() {
            return oldPayerName;
        }

        public String getNewPayerName() {
            return newPayerName;
        }
    }
}
