/*
 * Derives the key WORKSTATION_SC_PIN_ plus the workstation's number prefix, e.g. prefix 3 gives
 * WORKSTATION_SC_PIN_3, so workstations sharing a number prefix share one key.
 */
package si.quasara.blagajna.common.workstation.data;

public class WorkstationSmartCardPinKey extends GlobalSettingAdditionalPropertiesKey {

    private static final String PREFIX = "WORKSTATION_SC_PIN_";

    public WorkstationSmartCardPinKey(Workstation workstation) {
        super(workstation);
    }

    @Override
    protected String getPrefix() {
        return PREFIX;
    }

    @Override
    protected String getSuffix(Workstation workstation) {
        return String.valueOf(workstation.getNumberPrefix());
    }
}
