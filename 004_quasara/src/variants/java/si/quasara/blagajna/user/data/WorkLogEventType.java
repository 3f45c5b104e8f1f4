/*
 * Lists the kinds of work-log event, each flagged as advanced or not, with localized names looked
 * up by key.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkLogEventType implements Localized {

	// NAMES WITH TRANSLATION
	CLOCK_IN(false), CLOCK_OUT(false), LUNCH_BEGIN, LUNCH_END, BUSINESS_OUT, BUSINESS_IN, PRIVATE_OUT, BACK_FROM_PRIVATE_OUT, PRIVATE_CLOCK_IN, PRIVATE_CLOCK_OUT, BUSINESS_TRIP_OUT, OUT_BECAUSE_OF_SICKNESS;

	private boolean advanced;

	// constructors //////////////////////////////////////
	WorkLogEventType() {
		// CLOCK_IN and CLOCK_OUT pass false; the other ten constants use this constructor and get
		// true.
		this(true);
	}

	WorkLogEventType(boolean advanced) {
		this.advanced = advanced;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public String toLocalizedString() {
		// The key is the prefix plus the constant name, e.g. "WorkLogEventType.LUNCH_BEGIN".
		return I18n.i18n("WorkLogEventType." + name());

	}

}
