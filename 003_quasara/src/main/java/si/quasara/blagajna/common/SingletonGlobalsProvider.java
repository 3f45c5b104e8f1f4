/*
 * Lazily creates one Globals and keeps it in a static field shared by every instance of this
 * provider. Whichever provider first calls getGlobals decides whether that Globals listens to
 * broadcasts, and later providers get the same object whatever flag they were built with.
 */
package si.quasara.blagajna.common;

import org.apache.log4j.Logger;

public class SingletonGlobalsProvider implements GlobalsProvider {

    public static final Logger LOG = Logger.getLogger(SingletonGlobalsProvider.class);

    /**
     * Static, so isInstantiated reports true for any provider once one of them has created the
     * instance.
     */
    private static Globals globals;
    private Thread creationThread;
    private Throwable creationStackTrace;
    private final boolean listenToBroadcasts;

    public SingletonGlobalsProvider() {
        this(true);
    }

    public SingletonGlobalsProvider(boolean listenToBroadcasts) {
        this.listenToBroadcasts = listenToBroadcasts;
    }

    @Override
    public Globals getGlobals() {
        if (globals == null) {
            globals = new Globals(listenToBroadcasts);
            creationThread = Thread.currentThread();
            creationStackTrace = new Throwable("creation stack trace");
        }

        return globals;
    }

    @Override
    public boolean isInstantiated() {
        return globals != null;
    }

}
