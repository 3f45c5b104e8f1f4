/*
 * Gives each thread its own Globals, created on first request without a broadcast listener. The
 * ThreadLocal is static, so every provider object sees the same per-thread instances.
 */
package si.quasara.blagajna.common;

public class ThreadLocalGlobalsProvider
implements GlobalsProvider
{
	private static ThreadLocal<Globals> threadLocalGlobals = new ThreadLocal<Globals>();

	@Override
	public Globals getGlobals()
	{
		if (threadLocalGlobals.get() == null) {
			threadLocalGlobals.set(new Globals(false));
		}
		return threadLocalGlobals.get();
	}

	@Override
	public boolean isInstantiated()
	{
		// Checks without creating, unlike getGlobals.
		return threadLocalGlobals.get() != null;
	}

	public void clear()
	{
		// Drops this thread's instance; the next getGlobals makes a fresh one.
		threadLocalGlobals.remove();
	}
}
