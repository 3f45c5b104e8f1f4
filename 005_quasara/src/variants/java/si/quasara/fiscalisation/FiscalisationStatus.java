/*
 * Lists the fiscalisation health states, each with two icon names; getIconName returns the
 * Slovenian name when the default party is in Slovenia and the Croatian name otherwise.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.party.data.common.Party;

public enum FiscalisationStatus {
	OK("JIR-Check", "EOR-Check"),
	INVOICES_PENDING("JIR-Error", "EOR-Error"),
	BACKGROUND_PROCESS_NOT_RUNNING_INVOICES_PENDING("JIR-Error", "EOR-Error");

	private String croIconName;
	private String sloIconName;

	FiscalisationStatus(String croIconName, String sloIconName) {
		this.croIconName = croIconName;
		this.sloIconName = sloIconName;
	}

	public String getIconName() {
		if (Party.isDefaultPartyInSlovenia()) {
			return sloIconName;
		} else {
			return croIconName;
		}
	}

}
