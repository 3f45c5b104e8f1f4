/*
 * Kinds of work-log events, each with an at-work flag, an advanced flag and a display colour, and
 * each with a localized label. getValuesInUse filters the constants for selection. It drops
 * advanced ones on request, and drops the special-work and work-from-home pairs when the
 * organization-unit settings turn them off.
 */
package si.quasara.blagajna.user.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.i18n.Localized;

public enum WorkLogEventType implements Localized {

    CLOCK_IN(true, false, Color.white),
    CLOCK_OUT(false, false, Color.white),
    LUNCH_BEGIN(false, true, Color.white),
    LUNCH_END(true, true, Color.white),
    BUSINESS_OUT(true, true, Color.yellow),
    BUSINESS_IN(true, true, Color.white),
    SPECIAL_WORK_BEGIN(true, true, Color.yellow),
    SPECIAL_WORK_END(false, true, Color.white),
    START_WORKING_FROM_HOME(true, true, Color.green),
    END_WORKING_FROM_HOME(false, true, Color.white),
    OUT_BECAUSE_OF_SICKNESS(false, true, Color.white),
    EMPLOYMENT_END(false, true, Color.white);
    private boolean advanced;
    private boolean atWork;
    private Color color;

    /**
     * Arguments come in the order atWork, advanced, color, which differs from the field order. In
     * the table above, CLOCK_IN and CLOCK_OUT are the only non-advanced constants.
     */
    private WorkLogEventType(boolean atWork, boolean advanced, Color color) {
        this.atWork = atWork;
        this.advanced = advanced;
        this.color = color;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public boolean isAtWork() {
        return atWork;
    }

    public Color getColor() {
        return color;
    }

    public static List<WorkLogEventType> getValuesInUse() {
        return getValuesInUse(false);
    }

    /**
     * Keeps declaration order. With withoutAdvanced true, only CLOCK_IN and CLOCK_OUT can remain.
     * With false, every constant stays except a begin/end pair whose setting is off, and each pair
     * is kept or dropped together.
     */
    public static List<WorkLogEventType> getValuesInUse(boolean withoutAdvanced) {
        List<WorkLogEventType> values = new ArrayList<WorkLogEventType>();
        for (WorkLogEventType workLogEventType : WorkLogEventType.values()) {
            if (workLogEventType.isAdvanced() && withoutAdvanced) {
                continue;
            }
            if ((workLogEventType.equals(SPECIAL_WORK_BEGIN) || workLogEventType.equals(SPECIAL_WORK_END))
                    && !OrganizationUnitSettings.getInstance().isWorkLogTypeAtSpecialWorkInUse()) {
                continue;
            }
            if ((workLogEventType.equals(START_WORKING_FROM_HOME) || workLogEventType.equals(END_WORKING_FROM_HOME))
                    && !OrganizationUnitSettings.getInstance().isWorkLogTypeWorkFromHomeInUse()) {
                continue;
            }
            values.add(workLogEventType);
        }
        return values;
    }

    /**
     * Looks up the key "WorkLogEventType." plus the constant name, for example
     * WorkLogEventType.CLOCK_IN.
     */
    @Override
    public String toLocalizedString() {
        return I18n.i18n("WorkLogEventType." + this.name());
    }
}
