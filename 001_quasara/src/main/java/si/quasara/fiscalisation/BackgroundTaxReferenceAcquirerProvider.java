package si.quasara.fiscalisation;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.fiscalisation.slo.BackgroundEorAcquirer;

public class BackgroundTaxReferenceAcquirerProvider {
	
	private static BackgroundTaxReferenceAcquirer instance;
	
	public static BackgroundTaxReferenceAcquirer getInstance() {
		if (instance == null) {
			if (Party.isDefaultPartyInSlovenia()) {
				instance = new BackgroundEorAcquirer();
			} else {
				instance = new DummyBackgroundAcquirer();
			}
		}
		return instance;
	}

}
