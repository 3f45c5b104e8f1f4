/*
 * Keeps received management events in a map keyed by event id and mirrors the whole map as JSON in
 * one additional property of the global settings. The constructor loads that JSON once. addEvents,
 * deleteEvents and removeAllUpgradeEvents change the map and then write all of it back. The first
 * two write through the caller's session and leave committing to the caller, while
 * removeAllUpgradeEvents opens, commits and closes its own session.
 */
package si.quasara.blagajna.common.cashregister.inframanagement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.cloud.service.infra.ecr.v1.EcrAction;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Store of received management events, persisted in the global settings.
 */
public class ManagementEventsStore {

	private static final Logger LOG = Logger.getLogger(ManagementEventsStore.class);

	private static final String MANAGEMENT_EVENTS_PROPERTY_KEY = "managementEventsStorage";
	private static final SerDer serDer = new SerDer();

	private static ManagementEventsStore instance;
	/**
	 * The in-memory copy is the source for every read after construction; reads never go back to
	 * the settings.
	 */
	private Map<String, ManagementEvent> events;

	public static ManagementEventsStore getInstance() {
		if (instance == null) {
			instance = new ManagementEventsStore();
		}
		return instance;
	}

	private ManagementEventsStore() {
		events = new HashMap<>();

		Session session = HibernateUtils.createSession();
		try {
			// A missing or empty property leaves the empty map; a parse failure is logged and also
			// leaves the store empty.
			String value = GlobalSettings.getInstance(session).getAdditionalProperties().getProperty(MANAGEMENT_EVENTS_PROPERTY_KEY);
			if (value != null && !value.isEmpty()) {
				events = serDer.deserialize(value);
			}
		} catch (IOException e) {
			LOG.error("Error loading management events from global settings", e);
		} finally {
			// The load session is closed whether parsing succeeded or failed.
			session.close();
		}
	}

	public void addEvents(List<ManagementEvent> managementEvents, Session session) {

		for (ManagementEvent event : managementEvents) {
			// Keyed by id, so adding an event whose id is already stored replaces it instead of
			// adding a duplicate.
			events.put(event.getId(), event);
		}

		persist(session);
	}

	private void persist(Session session) {
		try {
			// A serialization failure is only logged: the in-memory map keeps the change, while
			// the stored property keeps its previous value.
			GlobalSettings.getInstance(session).getAdditionalProperties().setProperty(MANAGEMENT_EVENTS_PROPERTY_KEY, serDer.serialize(events));
		} catch (JsonProcessingException e) {
			LOG.error("Error serializing management events", e);
		}
	}

	public List<ManagementEvent> getEvents() {
		// Returns a new list, so callers may change it without touching the store; the order
		// follows the HashMap and is unspecified.
		return new ArrayList<>(events.values());
	}

	public boolean isEmpty() {
		return events.isEmpty();
	}

	public void deleteEvents(List<ManagementEvent> events, Session session) {
		for (ManagementEvent event : events) {
			// Removal goes by id only; events whose id is not stored are skipped silently.
			this.events.remove(event.getId());
		}
		persist(session);
	}

	/**
	 * Removes all upgrade events from the store and persists it.
	 */
	public void removeAllUpgradeEvents() {
		// Keys are gathered first and removed after the loop, because removing from the map while
		// iterating its entry set would throw ConcurrentModificationException.
		List<String> keysToRemove = new ArrayList<>();
		for (Map.Entry<String, ManagementEvent> entry : events.entrySet()) {
			final ManagementEvent event = entry.getValue();
			if (event.getAction() == EcrAction.UPGRADE) {
				// schedule this upgrade event to be deleted
				keysToRemove.add(entry.getKey());
			}
		}

		for (String key : keysToRemove) {
			events.remove(key);
		}

		// The map is written back even when no upgrade event was found.
		Session session = HibernateUtils.createSession();
		try {
			session.beginTransaction();
			persist(session);
			session.getTransaction().commit();
		} finally {
			session.close();
		}
	}

	protected static class SerDer {

		private final ObjectMapper mapper = new ObjectMapper();

		public SerDer() {
			mapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
			mapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
		}

		protected HashMap<String, ManagementEvent> deserialize(String value) throws JsonProcessingException {

			// The anonymous TypeReference subclass keeps the generic type, so Jackson builds
			// ManagementEvent values instead of plain maps.
			TypeReference<HashMap<String, ManagementEvent>> typeRef = new TypeReference<HashMap<String, ManagementEvent>>() {
			};
			return mapper.readValue(value, typeRef);
		}

		protected String serialize(Map<String, ManagementEvent> events) throws JsonProcessingException {
			return mapper.writeValueAsString(events);
		}

	}
}
