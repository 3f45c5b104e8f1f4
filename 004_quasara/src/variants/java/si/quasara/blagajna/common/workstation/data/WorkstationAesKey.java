package si.quasara.blagajna.common.workstation.data;

/**
 * Key with prefix WORKSTATION_AES_, held in a static constant so it is ready when the superclass
 * constructor calls getPrefix.
 */
public class WorkstationAesKey extends GlobalSettingAdditionalPropertiesKey {

    private static final String PREFIX = "WORKSTATION_AES_";

    public WorkstationAesKey(Workstation workstation) {
        super(workstation);
    }

    @Override
    protected String getPrefix() {
        return PREFIX;
    }

}
