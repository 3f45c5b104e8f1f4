/*
 * Runs every registered Runnable once per second on the Swing event thread. A java.util.Timer
 * thread only queues each tick with invokeLater, and the shared list is guarded by its own
 * monitor, so add, remove and the tick never touch it at the same time.
 */
package si.quasara.blagajna.common;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EverySecondTimer {
	
	private static EverySecondTimer instance;
	
	private final List<Runnable> runnables = new ArrayList<Runnable>();
	
	public EverySecondTimer() {
		// The timer is a daemon, so it does not keep the JVM alive. The zero delay queues the
		// first tick at once, and later ticks follow every 1000 ms.
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						synchronized (runnables) {
							for (Runnable runnable : runnables) {
								runnable.run();
							}
						}
					}
				});
			}
		}, 0, 1000);
	}
	
	public void addRunnable(Runnable runnable) {
		synchronized (runnables) {
			runnables.add(runnable);
		}
	}
	
	public void removeRunnable(Runnable runnable) {
		synchronized (runnables) {
			runnables.remove(runnable);
		}
	}
	
	public static EverySecondTimer getInstance() {
		if (instance == null) {
			instance = new EverySecondTimer();
		}
		return instance;
	}
	
}
