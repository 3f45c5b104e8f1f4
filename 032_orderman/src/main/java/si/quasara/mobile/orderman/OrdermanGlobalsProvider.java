/*
 * Gives each thread its own Globals: a thread that called setGlobalsForCurrentThread gets that
 * object. Every other thread shares one DefaultGlobals, built on first use with super(false).
 * isInstantiated reports only whether the current thread set its own Globals. Callers obtain the
 * provider through getInstance.
 */
package si.quasara.mobile.orderman;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.GlobalsProvider;

public class OrdermanGlobalsProvider implements GlobalsProvider {

  private static OrdermanGlobalsProvider instance;

  private static ThreadLocal<Globals> threadLocalGlobals = new ThreadLocal<Globals>();
  private DefaultGlobals defaultGlobals;

  private OrdermanGlobalsProvider() {

  }

  @Override
  public Globals getGlobals() {
    Globals globals = threadLocalGlobals.get();
    if (globals == null) {
      return getDefaultGlobals();
    }
    return globals;
  }

  /**
   * Synchronized so that threads without their own Globals share a single default instance.
   */
  private synchronized Globals getDefaultGlobals() {
    if (defaultGlobals == null) {
      defaultGlobals = new DefaultGlobals();
    }
    return defaultGlobals;
  }

  @Override
  public boolean isInstantiated() {
    // Returns false even when the default would be served.
    Globals globals = threadLocalGlobals.get();
    return globals != null;
  }

  public static OrdermanGlobalsProvider getInstance() {
    if (instance == null) {
      instance = new OrdermanGlobalsProvider();
    }
    return instance;
  }

  public void setGlobalsForCurrentThread(Globals globals) {
    threadLocalGlobals.set(globals);
  }

  private static class DefaultGlobals extends Globals {

    private DefaultGlobals() {
      super(false);
    }

  }

}
