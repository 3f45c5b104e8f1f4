/*
 * PostgreSQL release versions; each is shown through an I18n key built from "PostgresqlVersion."
 * and the constant name, such as "PostgresqlVersion.V_9_1".
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PostgresqlVersion implements Localized {

	V_8_3,
	V_8_4,
	V_9_0,
	V_9_1,
	V_9_2,
	V_9_3,
	V_9_4,
	V_9_5;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("PostgresqlVersion." + name());
	}
}
