/*
 * Creates and caches one fiscalisation manager per workstation, always for the current
 * workstation.
 */
package si.quasara.fiscalisation;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.fiscalisation.aut.AutFiscalisationManager;
import si.quasara.fiscalisation.slo.SloFiscalisationManager;

public class FiscalisationManagerFactory {

	private static Map<Workstation, FiscalisationManager> instances = new HashMap<>();

	/**
	 * Synchronized, so the first concurrent calls for a workstation create only one manager.
	 */
	public static synchronized FiscalisationManager getInstance() {
		Workstation workstation = Workstation.currentWorkstation();
		if (!instances.containsKey(workstation)) {
			FiscalisationManager manager = createNewManager(workstation);
			instances.put(workstation, manager);
		}
		return instances.get(workstation);
	}

	private static FiscalisationManager createNewManager(Workstation workstation) {
		// The module setting is read only when a manager is first created, and a cached manager is
		// never replaced.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
			return new AutFiscalisationManager(workstation);
		}
		return new SloFiscalisationManager(workstation);
	}

}
