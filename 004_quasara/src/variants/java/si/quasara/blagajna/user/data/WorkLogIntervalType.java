/*
 * Lists the kinds of work-log interval, with localized names looked up by key.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkLogIntervalType implements Localized {

	// NAMES WITH TRANSLATION
	LEAVE, LEAVE_WITHOUT_PAY, LEAVE_EXTRA, LEAVE_BY_HOURS, BABY_CARE, SICKDAY, BUSINESS_TRIP, PAYED_NONATTENDANCE;

	public String toLocalizedString() {
		// For example, SICKDAY looks up "WorkLogIntervalType.SICKDAY".
		return I18n.i18n("WorkLogIntervalType." + name());

	}

}
