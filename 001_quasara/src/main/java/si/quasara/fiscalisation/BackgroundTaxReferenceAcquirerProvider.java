/*
 * Lazily picks a single acquirer and caches it. A default party in Slovenia gets
 * BackgroundEorAcquirer; otherwise an enabled Croatian fiscalisation module gets
 * BackgroundJirAcquirer; otherwise the dummy is used. The choice is fixed after the first call,
 * even if the settings change later.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.fiscalisation.cro.BackgroundJirAcquirer;
import si.quasara.fiscalisation.slo.BackgroundEorAcquirer;

public class BackgroundTaxReferenceAcquirerProvider {
	
	private static BackgroundTaxReferenceAcquirer instance;
	
	public static BackgroundTaxReferenceAcquirer getInstance() {
		if (instance == null) {
			if (Party.isDefaultPartyInSlovenia()) {
				instance = new BackgroundEorAcquirer();
			} else if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_CRO)) {
				instance = new BackgroundJirAcquirer();
			} else {
				instance = new DummyBackgroundAcquirer();
			}
		}
		return instance;
	}

}
