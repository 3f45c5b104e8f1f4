/*
 * Declares one callback that receives an error message and a throwable.
 */
package si.quasara.integration;

public interface ErrorHandler {
	public void handleError(String msg, Throwable e);
}
