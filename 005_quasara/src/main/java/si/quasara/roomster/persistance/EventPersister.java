/*
 * Contract for storing card events one at a time and getting back every stored event as a list.
 */
package si.quasara.roomster.persistance;

import java.util.List;

import si.quasara.roomster.model.event.CardEvent;

public interface EventPersister {

	void addEvent(CardEvent event);

	List<CardEvent> getEvents();

}
