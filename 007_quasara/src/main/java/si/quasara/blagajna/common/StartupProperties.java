/*
 * Startup settings: a default configuration filename, a timeout, and an active flag.
 */
package si.quasara.blagajna.common;

public interface StartupProperties {

	String getDefaultConfFilename();

	int getConfigTimeout();

	boolean isActive();
}
