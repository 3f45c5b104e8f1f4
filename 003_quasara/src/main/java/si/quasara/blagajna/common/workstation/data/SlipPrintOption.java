/*
 * Gives two choices of which device prints slips, each labelled through a key such as
 * SlipPrintOption.BY_TERMINAL.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum SlipPrintOption implements Localized {

	BY_ECR,
	BY_TERMINAL;

	public String toLocalizedString() {
		return I18n.i18n("SlipPrintOption." + name());
	}

}
