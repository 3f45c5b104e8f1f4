/*
 * Hands out one fiscalisation manager per workstation, creating it on first request for the
 * current workstation and caching it in a static map. The concrete type comes from the enabled
 * modules: Croatian wins over Austrian, and Slovenian is used when neither is enabled.
 */
package si.quasara.fiscalisation;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.fiscalisation.aut.AutFiscalisationManager;
import si.quasara.fiscalisation.cro.CroFiscalisationManager;
import si.quasara.fiscalisation.slo.SloFiscalisationManager;

public class FiscalisationManagerFactory {

	private static Map<Workstation, FiscalisationManager> instances = new HashMap<>();

	/**
	 * Synchronized so two threads cannot both miss the cache and build separate managers for one
	 * workstation. Modules are checked only on the first request, so later module changes leave
	 * cached managers as they are.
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
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
			return new CroFiscalisationManager(workstation);
		} else if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
			return new AutFiscalisationManager(workstation);
		} else {
			return new SloFiscalisationManager(workstation);
		}
	}
}
