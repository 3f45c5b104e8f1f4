package si.quasara.common.gui;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * Event queue that passes every exception thrown while dispatching an event to the default uncaught exception
 * handler.
 */
public class ExceptionCatchingEventQueue extends EventQueue {

	@Override
	protected void dispatchEvent(AWTEvent event) {
		// The default handler must be set; getDefaultUncaughtExceptionHandler otherwise returns
		// null.
		try {
			super.dispatchEvent(event);
		} catch (Throwable t) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
		}
	}

}
