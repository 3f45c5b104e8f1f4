/*
 * Global, replaceable source of event persisters. getInstance returns whatever setInstance last
 * stored and stays null until it is first called. The nested disk factory gives a file-backed
 * persister for the given file.
 */
package si.quasara.roomster.persistance;

import java.io.File;

public abstract class EventPersisterFactory {

	private static EventPersisterFactory instance;

	public abstract EventPersister createEventPersister(File file);

	public static EventPersisterFactory getInstance() {
		return instance;
	}
	
	public static void setInstance(EventPersisterFactory instance) {
		EventPersisterFactory.instance = instance;
	}

	public static class DiskEventPersisterFactory extends EventPersisterFactory {

		@Override
		public DiskEventPersister createEventPersister(File file) {
			return new DiskEventPersister(file);
		}
	}
}
