/*
 * Lists work-log states, each with a fixed inBalance flag. Each state is localized under the key
 * "WorkLogStateType.<constant name>", for example "WorkLogStateType.AT_WORK".
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkLogStateType implements Localized {
	AT_WORK(true),
	AT_LUNCH(false),
	OUT(false),
	PRIVATE_AT_WORK(false),
	BUSINESS_OUT(true),
	LEAVE(true),
	LEAVE_WITHOUT_PAY(true),
	LEAVE_EXTRA(true),
	BABY_CARE(true),
	SICKDAY(true),
	BUSINESS_TRIP(true),
	PAYED_NONATTENDANCE(true),
	PAYED_BLOOD_DONATION(true),
	HOLIDAY(false),
	OVERTIME_PAYOUT(true),
	SPECIAL_OVERTIME_PAYOUT(true),
	INITIAL_BALANCE(true),
	BALANCE_CORRECTION(true),
	AT_SPECIAL_WORK(true),
	LEAVE_CORRECTION(true),
	BREAK_USED(false),
	INITIAL_LEAVE(false),
	WORK_FROM_HOME(true),
	UNDEFINED(false),
	;

	/**
	 * Set once per constant. AT_WORK, LEAVE and WORK_FROM_HOME are true, while AT_LUNCH, OUT,
	 * HOLIDAY, BREAK_USED and UNDEFINED are false.
	 */
	private final boolean inBalance;

	WorkLogStateType(boolean inBalance) {
		this.inBalance = inBalance;
	}

	public boolean isInBalance() {
		return this.inBalance;
	}

	@Override
	public String toLocalizedString() {
		return I18n.i18n(WorkLogStateType.class.getSimpleName() + "." + name());
	}
}
