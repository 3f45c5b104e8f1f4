/*
 * Derives the key WORKSTATION_SERVICE_POINT_ plus the workstation id, so id 12 gives
 * WORKSTATION_SERVICE_POINT_12; unlike the AES and PIN keys it follows the id.
 */
package si.quasara.blagajna.common.workstation.data;

public class WorkstationServicePointKey extends GlobalSettingAdditionalPropertiesKey  {

    private static final String PREFIX = "WORKSTATION_SERVICE_POINT_";

    public WorkstationServicePointKey(Workstation workstation) {
        super(workstation);
    }

    @Override
    protected String getPrefix() {
        return PREFIX;
    }

    @Override
    protected String getSuffix(Workstation workstation) {
        return String.valueOf(workstation.getId());
    }
}
