/*
 * Exporter that does nothing with the party it is given, kept as one lazily created instance; the
 * ERP factory returns it when the Opal ERP setting is off.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.party.data.common.Party;

public class DummyExternelERPServicePartyExporter implements ExternalERPServicePartyExporter {

	private DummyExternelERPServicePartyExporter() {
	}
	
	private static class InstanceHolder {
		public static final DummyExternelERPServicePartyExporter instance = new DummyExternelERPServicePartyExporter();
	}
	
	public static DummyExternelERPServicePartyExporter getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Empty on purpose: callers can always call exportParty without checking whether an ERP is
	 * configured.
	 */
	@Override
	public void exportParty(Party party) {
	}

}
