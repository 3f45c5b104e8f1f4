/*
 * Lazily creates one Globals that listens for broadcast events and returns it on each call. The
 * field is static, so all provider objects share it.
 */
package si.quasara.blagajna.common;

import org.apache.log4j.Logger;

public class SingletonGlobalsProvider implements GlobalsProvider
{
	public static final Logger LOG = Logger.getLogger(SingletonGlobalsProvider.class);
	private static Globals globals;
	private Thread creationThread;
	private Throwable creationStackTrace;

	@Override
	public Globals getGlobals()
	{
		// The first call creates the instance; later calls return it.
		if (globals == null) {
			globals = new Globals(true);

			/* Diagnostics */
			creationThread = Thread.currentThread();
			creationStackTrace = new Throwable("creation stack trace");
		}
		return globals;
	}

	@Override
	public boolean isInstantiated()
	{
		return globals != null;
	}
}
