/*
 * Builds a key once, in the constructor, as a prefix chosen by the subclass followed by the
 * workstation's number prefix.
 */
package si.quasara.blagajna.common.workstation.data;

public abstract class GlobalSettingAdditionalPropertiesKey {
    private String key;

    public GlobalSettingAdditionalPropertiesKey(Workstation workstation) {
        Integer numberPrefix = workstation.getNumberPrefix();
        // getPrefix runs inside this constructor, before subclass fields are set, so subclasses
        // return constants; prefix WORKSTATION_AES_ with number 3 gives WORKSTATION_AES_3.
        key = getPrefix()+numberPrefix;
    }

    protected abstract String getPrefix();

    public String getKey() {
        return key;
    }
}
