/*
 * Keeps card events only in a list held by this object, so they are lost when the object is
 * discarded.
 */
package si.quasara.roomster.persistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.quasara.roomster.model.event.CardEvent;

public class InMemoryEventPersister implements EventPersister {

	private List<CardEvent> events = new ArrayList<CardEvent>();

	@Override
	public void addEvent(CardEvent event) {
		events.add(event);
	}

	@Override
	public List<CardEvent> getEvents() {
		// Callers get a read-only view that still shows events added after the call.
		return Collections.unmodifiableList(events);
	}
}
