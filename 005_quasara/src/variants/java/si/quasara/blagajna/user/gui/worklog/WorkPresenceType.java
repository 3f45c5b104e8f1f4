/*
 * Categories of work presence time, each shown through an i18n key built from its name.
 */
package si.quasara.blagajna.user.gui.worklog;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkPresenceType implements Localized {
	REGULAR, NIGHT, HOLIDAYS_AND_SUNDAYS;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("WorkPresenceType." + name());
	}
}
