package si.quasara.blagajna.common.cashregister.inframanagement;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.cloud.service.infra.Environment;

/**
 * Decides once, when the singleton is first built, whether the infra services are reached in
 * production or staging, and exposes that choice both as a flag and as an Environment value.
 */
public class InfraManagementEnvironmentProvider {

	private static InfraManagementEnvironmentProvider instance;

	// use production or staging environment?
	private final boolean production = !Application.isDevelopmentMode() && !Party.defaultParty().isDemoFiscalisationParty();

	public static InfraManagementEnvironmentProvider getInstance() {
		if (instance == null) {
			instance = new InfraManagementEnvironmentProvider();
		}
		return instance;
	}

	private InfraManagementEnvironmentProvider() {
	}

	public boolean isProduction() {
		return production;
	}

	/**
	 * Production only when the application is not in development mode and the default party is not
	 * a demo fiscalisation party; in every other case STAGING.
	 */
	public Environment getEnvironment() {
		return production ? Environment.PRODUCTION : Environment.STAGING;
	}

}
