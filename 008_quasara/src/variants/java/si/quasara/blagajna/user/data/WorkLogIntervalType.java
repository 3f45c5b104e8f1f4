/*
 * Kinds of absence interval; each label comes from I18n under WorkLogIntervalType. plus the
 * constant name, e.g. WorkLogIntervalType.SICKDAY.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkLogIntervalType implements Localized {
	
	LEAVE,
	LEAVE_WITHOUT_PAY,
	LEAVE_EXTRA,
	LEAVE_BY_HOURS,
	BABY_CARE,
	SICKDAY,
	BUSINESS_TRIP,
	PAYED_NONATTENDANCE,
	HOLIDAY;
	
	public String toLocalizedString() {
		return I18n.i18n("WorkLogIntervalType." + this.name());
	}
}
