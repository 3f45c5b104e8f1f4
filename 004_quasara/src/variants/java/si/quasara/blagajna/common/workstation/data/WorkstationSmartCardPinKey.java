/*
 * Key with prefix WORKSTATION_SC_PIN_, a static constant, so the superclass constructor can read
 * it through getPrefix.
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
}
