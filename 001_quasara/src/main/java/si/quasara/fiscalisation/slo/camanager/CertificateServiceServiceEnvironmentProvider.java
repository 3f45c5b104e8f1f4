/*
 * Decides once, on first use, whether the certificate service should target production or staging.
 * Production is chosen only when the application is not in development mode and the default party
 * is not a demo fiscalisation party.
 */
package si.quasara.fiscalisation.slo.camanager;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.cloud.certificate.Environment;

public class CertificateServiceServiceEnvironmentProvider {

	private static CertificateServiceServiceEnvironmentProvider instance;

	private final boolean production;

	public static CertificateServiceServiceEnvironmentProvider getInstance() {
		if (instance == null)
			instance = new CertificateServiceServiceEnvironmentProvider();
		return instance;
	}

	/**
	 * Both conditions are read only here, so later changes to development mode or the default
	 * party have no effect on this instance.
	 */
	private CertificateServiceServiceEnvironmentProvider() {
		production =
				!Application.isDevelopmentMode() &&
						!Party.defaultParty().isDemoFiscalisationParty();
	}

	public boolean isProduction() {
		return production;
	}


	public Environment getEnvironment() {
		return production ?
				Environment.PRODUCTION :
				Environment.STAGING;
	}


}
