/*
 * Five work-log states, each localized under "WorkLogStateType." plus its constant name.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkLogStateType implements Localized {

	AT_WORK, AT_LUNCH, OUT, PRIVATE_AT_WORK,BUSINESS_OUT;

	public String toLocalizedString() {
		return I18n.i18n("WorkLogStateType." + name());

	}

}
