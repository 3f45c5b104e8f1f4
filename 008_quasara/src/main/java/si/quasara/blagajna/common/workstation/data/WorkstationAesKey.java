/*
 * Derives the key WORKSTATION_AES_ plus the workstation's number prefix, e.g. prefix 3 gives
 * WORKSTATION_AES_3; the smart-card PIN key uses the same suffix.
 */
package si.quasara.blagajna.common.workstation.data;

public class WorkstationAesKey extends GlobalSettingAdditionalPropertiesKey {

    private static final String PREFIX = "WORKSTATION_AES_";

    public WorkstationAesKey(Workstation workstation) {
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
