/*
 * Decides once, when the singleton is first created, whether the revision service uses production
 * or staging. Production needs both non-development mode and a default party that is not a demo
 * fiscalisation party; any other combination yields STAGING.
 */
package si.quasara.blagajna.inventory.service;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.cloud.inventory.revision.Environment;

public class InventoryRevisionServiceEnvironmentProvider {
	
	private static InventoryRevisionServiceEnvironmentProvider instance;
	
	/**
	 * Computed at construction only, so isProduction and getEnvironment always agree for the life
	 * of the instance.
	 */
	private final boolean production = !Application.isDevelopmentMode() && !Party.defaultParty().isDemoFiscalisationParty();
	
	public static InventoryRevisionServiceEnvironmentProvider getInstance() {
		if (instance == null) {
			instance = new InventoryRevisionServiceEnvironmentProvider();
		}
		return instance;
	}
	
	private InventoryRevisionServiceEnvironmentProvider() {
	}
	
	public boolean isProduction() {
		return production;
	}
	
	public Environment getEnvironment() {
		return production ? Environment.PRODUCTION : Environment.STAGING;
	}
}
