/*
 * Lists the kinds of work-log interval. Only OVERTIME_PAYOUT and SPECIAL_OVERTIME_PAYOUT set the
 * negate flag. Each constant's display text is looked up under an I18n key made from the enum's
 * simple name and the constant's name, for example "WorkLogIntervalType.SICKDAY".
 */
package si.quasara.blagajna.user.data;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.i18n.Localized;

public enum WorkLogIntervalType implements Localized {

	LEAVE, LEAVE_WITHOUT_PAY, LEAVE_EXTRA, BABY_CARE, SICKDAY, BUSINESS_TRIP, PAYED_NONATTENDANCE, PAYED_BLOOD_DONATION,

	OVERTIME_PAYOUT(true),
	SPECIAL_OVERTIME_PAYOUT(true),
	INITIAL_BALANCE, BALANCE_CORRECTION, BREAK_USED,

	COVER_MINUS_WITH_LEAVE,
	INITIAL_LEAVE;

	private final boolean negate;

	WorkLogIntervalType() {
		this(false);
	}

	WorkLogIntervalType(boolean negate) {
		this.negate = negate;
	}

	public boolean isNegate() {
		return this.negate;
	}

	/**
	 * Builds a new list on each call with every constant in declaration order.
	 * SPECIAL_OVERTIME_PAYOUT is left out unless the organization unit settings report
	 * special-work log types as in use.
	 */
	public static List<WorkLogIntervalType> getValuesInUse() {
		List<WorkLogIntervalType> values = new ArrayList<>();

		for (WorkLogIntervalType workLogIntervalType : values()) {
			if (workLogIntervalType.equals(SPECIAL_OVERTIME_PAYOUT)) {
				if (OrganizationUnitSettings.getInstance().isWorkLogTypeAtSpecialWorkInUse()) {
					values.add(workLogIntervalType);
				}
			} else {
				values.add(workLogIntervalType);
			}
		}

		return values;
	}

	@Override
	public String toLocalizedString() {
		return I18n.i18n(WorkLogIntervalType.class.getSimpleName() + "." + name());
	}
}
