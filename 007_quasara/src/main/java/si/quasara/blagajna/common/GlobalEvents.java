/*
 * Process-wide event dispatcher that holds its listeners in a weak set. fire iterates over a copy,
 * so listeners added during dispatch don't disturb the loop.
 */
package si.quasara.blagajna.common;

import java.util.HashSet;
import java.util.Set;

import si.quasara.common.collection.WeakHashSet;

public class GlobalEvents {

	private static Set<GlobalEventListener> listeners = new WeakHashSet<>();

	public static void addListener(GlobalEventListener listener) {
		listeners.add(listener);
	}

	public static void fire(GlobalEvent event) {
		for (GlobalEventListener listener : new HashSet<>(listeners)) {
			listener.eventFired(event);
		}
	}

}
