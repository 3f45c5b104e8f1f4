/*
 * Keeps card events in one file as an append-only log and reads the whole file back on each
 * getEvents call. Each record is the event's class name in modified UTF-8, followed by the bytes
 * the event writes itself. On reading, an instance of that class is created by reflection and
 * reads its own fields, so each event class's writeTo and initFrom must use the same layout. I/O
 * errors are rethrown as unchecked exceptions.
 */
package si.quasara.roomster.persistance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.quasara.roomster.model.event.CardEvent;

public class DiskEventPersister implements EventPersister {

	private File file;

	public DiskEventPersister(File file) {
		this.file = file;
	}

	@Override
	public void addEvent(CardEvent event) {
		try {
			tryAddEvent(event);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void tryAddEvent(CardEvent event) throws IOException {
		// The true flag opens the file in append mode, so earlier records are kept; every call
		// opens and closes the file once.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true));
		try {
			writeEventTo(event, out);
		} finally {
			out.close();
		}
	}

	private void writeEventTo(CardEvent event, DataOutputStream out) throws IOException {
		out.writeUTF(event.getClass().getName());
		event.writeTo(out);
	}

	@Override
	public List<CardEvent> getEvents() {
		try {
			return tryGetEvents();
		} catch (FileNotFoundException e) {
			// If no event has been written yet, the file is missing and an empty list is returned.
			return Collections.emptyList();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private List<CardEvent> tryGetEvents() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			return readEventsFrom(in);
		} finally {
			in.close();
		}
	}

	private List<CardEvent> readEventsFrom(DataInputStream in) throws IOException {
		List<CardEvent> list = new ArrayList<CardEvent>();
		while (true) {
			String className;
			try {
				// A clean end of file where a class name would begin ends the list. An EOF inside
				// an event's own fields passes up as an IOException and becomes a
				// RuntimeException.
				className = in.readUTF();
			} catch (EOFException e) {
				return list;
			}
			CardEvent event = createEventObject(className);
			event.initFrom(in);
			list.add(event);
		}
	}

	private CardEvent createEventObject(String className) {
		try {
			return (CardEvent) Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
