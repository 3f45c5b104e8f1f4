/*
 * Hands out lazily created single-thread executors: one shared scheduled executor, plus one plain
 * and one scheduled executor per name, each created on the first request and reused afterwards.
 * The methods are synchronized, so concurrent first calls for a name get the same instance. A name
 * used with both named methods maps to two separate executors.
 */
package si.quasara.blagajna.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorServiceFactory {

	private static ScheduledExecutorService scheduledExecutorService;
	/**
	 * Nothing here removes or shuts down entries, so each name keeps its executor for the life of
	 * the process.
	 */
	private static Map<String, ScheduledExecutorService> scheduledExecutorServicesByName = new ConcurrentHashMap<String, ScheduledExecutorService>();
	
	private static Map<String, ExecutorService> executorServicesByName = new ConcurrentHashMap<String, ExecutorService>();

	public static synchronized ScheduledExecutorService getScheduledExecutorService() {
		if (scheduledExecutorService == null) {
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		}
		return scheduledExecutorService;
	}

    public static synchronized ExecutorService getExecutorService(String name) {
        if (!executorServicesByName.containsKey(name)) {
            executorServicesByName.put(name, Executors.newSingleThreadExecutor());
        }

        return executorServicesByName.get(name);
    }
	
	public static synchronized ScheduledExecutorService getSingleThreadScheduledExecutor(String name) {
		if (!scheduledExecutorServicesByName.containsKey(name)) {
			scheduledExecutorServicesByName.put(name, Executors.newSingleThreadScheduledExecutor());
		}
		
		return scheduledExecutorServicesByName.get(name);
	}
}
