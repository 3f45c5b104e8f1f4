/*
 * Contract for sending one party to an external ERP.
 */
package si.quasara.blagajna.externalservices;

import si.quasara.blagajna.party.data.common.Party;

public interface ExternalERPServicePartyExporter {

	void exportParty(Party party);
	
}
