/*
 * Attendance states, including the absence kinds of WorkLogIntervalType plus presence states and
 * UNDEFINED; labels use the key WorkLogStateType. plus the constant name.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkLogStateType implements Localized {
	AT_WORK,
	AT_LUNCH,
	OUT,
	PRIVATE_AT_WORK,
	BUSINESS_OUT,
	LEAVE,
	LEAVE_WITHOUT_PAY,
	LEAVE_EXTRA,
	LEAVE_BY_HOURS,
	BABY_CARE,
	SICKDAY,
	BUSINESS_TRIP,
	PAYED_NONATTENDANCE,
	HOLIDAY,
	UNDEFINED;

	public String toLocalizedString() {
		return I18n.i18n("WorkLogStateType." + this.name());
	}
}
