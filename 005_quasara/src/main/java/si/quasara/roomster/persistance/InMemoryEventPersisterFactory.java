/*
 * Ignores the file and returns a new empty in-memory persister on every call.
 */
package si.quasara.roomster.persistance;

import java.io.File;

public class InMemoryEventPersisterFactory extends EventPersisterFactory {

	@Override
	public EventPersister createEventPersister(File file) {
		return new InMemoryEventPersister();
	}
	
}
