/*
 * Lists the supported bank statement file formats, each carrying one display label.
 */
package si.quasara.blagajna.till.data;

import si.quasara.common.data.HasName;
import si.quasara.common.i18n.Localized;

public enum BankStatementFileFormat implements HasName, Localized {

	PROKLIK("Proklik"), 
	PBS("PBSnet, Volksbank"),
	SKB("SKB.net"),
	ZBS_XML("ZbsXML"),
	SEPA_XML("SEPA XML");

	/**
	 * One label serves as both getName and toLocalizedString.
	 */
	private String name;

	BankStatementFileFormat(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the fixed label unchanged, so no translation is applied.
	 */
	@Override
	public String toLocalizedString() {
		return name;
	}

}
