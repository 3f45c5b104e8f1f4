/*
 * Stops work from re-entering for the same object on one thread. Each thread has its own instance
 * holding the objects currently being processed, compared by equals and hashCode.
 * performWhenNoCycle marks the object, runs the task and unmarks it. If the object is already
 * marked, the task is skipped silently.
 */
package si.quasara.common.util;

import java.util.HashSet;
import java.util.Set;

public class CycleBreaker {
    private static ThreadLocal<CycleBreaker> threadLocal = new ThreadLocal<>();
    private Set<Object> seen = new HashSet<>();

    public static CycleBreaker getInstance() {
        CycleBreaker instance = threadLocal.get();
        if (instance == null) {
            instance = new CycleBreaker();
            threadLocal.set(instance);
        }
        return instance;
    }

    public void unmark(Object object) {
        this.seen.remove(object);
    }

    public void checkForCycleAndMark(Object object) throws CycleDetectedException {
        if (this.seen.contains(object)) {
            throw new CycleDetectedException();
        }
        this.seen.add(object);
    }

    public static void performWhenNoCycle(Object object, Runnable runnable) {
        CycleBreaker cycleBreaker = getInstance();
        try {
            cycleBreaker.checkForCycleAndMark(object);
            try {
                runnable.run();
            } finally {
                // Unmarking in finally keeps the set correct when the task throws; otherwise later
                // calls for that object on this thread would always be skipped.
                cycleBreaker.unmark(object);
            }
        } catch (CycleDetectedException ignore) {
        }
    }
}
