/*
 * Single shared set of auto-saved properties at version "1". The file name is built on each call
 * from the Mediator's database name and workstation code, so database "shop" and code "K1" give
 * "shop__K1.properties".
 */
package si.quasara.blagajna.common.workstation;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.AutoSavedProperties;

public class InternalWorkstationProperties extends AutoSavedProperties {

	public static final String VERSION = "1";

	private static final InternalWorkstationProperties instance = new InternalWorkstationProperties();

	protected String getVersion() {
		return VERSION;
	}

	protected String getPropertiesFileName() {
		Mediator mediator = Mediator.getInstance();
		return mediator.getDatabaseName() + "__" + mediator.getWorkstationCode() + ".properties";
	}

	public static InternalWorkstationProperties getInstance() {
		return instance;
	}
}
