/*
 * Builds a row header whose labels are the names of the given persons, one row per person, in the
 * collection's iteration order.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import si.quasara.blagajna.party.data.person.Person;

public class PersonsRowHeaderView extends RowHeaderView {

	public PersonsRowHeaderView(ReservationsGraphForm reservationsGraphForm, Collection<Person> persons) {
		super(reservationsGraphForm, extractRowNames(persons));
	}

	private static List<String> extractRowNames(Collection<Person> persons) {
		List<String> list = new ArrayList<String>();
		for (Person person : persons) {
			list.add(person.getName());
		}
		return list;
	}

}
