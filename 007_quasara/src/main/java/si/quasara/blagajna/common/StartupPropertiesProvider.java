/*
 * Picks startup properties: file-backed when the properties file exists, otherwise an inactive
 * placeholder.
 */
package si.quasara.blagajna.common;

public class StartupPropertiesProvider {

	public static StartupProperties getStartupProperties() {
		if (ApplicationStartupProperties.PROPERTIES_FILE.exists()) {
			return new ApplicationStartupProperties();
		} else {
			return new DummyStartupProperties();
		}
	}
}
