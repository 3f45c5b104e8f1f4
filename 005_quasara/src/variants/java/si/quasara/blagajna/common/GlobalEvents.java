/*
 * Static broadcast of named events to listeners kept in a WeakHashSet. fire iterates a snapshot,
 * so a listener added during delivery is only called from the next fire on.
 */
package si.quasara.blagajna.common;

import java.util.HashSet;
import java.util.Set;

import si.quasara.common.collection.WeakHashSet;

public class GlobalEvents {

	private static Set<GlobalEventListener> listeners = new WeakHashSet<GlobalEventListener>();
	
	public static void addListener(GlobalEventListener listener) {
		listeners.add(listener);
	}
	
	public static void fire(String eventName) {
		for (GlobalEventListener listener : new HashSet<GlobalEventListener>(listeners)) {
			listener.eventFired(eventName);
		}
	}
	
}
