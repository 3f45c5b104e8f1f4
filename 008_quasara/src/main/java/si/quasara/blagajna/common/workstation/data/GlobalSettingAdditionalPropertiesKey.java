/*
 * Builds a per-workstation property key once, at construction, by joining a subclass prefix and a
 * suffix derived from the workstation.
 */
package si.quasara.blagajna.common.workstation.data;

public abstract class GlobalSettingAdditionalPropertiesKey {

    private String key;

    /**
     * getPrefix and getSuffix run inside this constructor before subclass instance fields are set,
     * so overrides may rely only on static data and the argument.
     */
    public GlobalSettingAdditionalPropertiesKey(Workstation workstation) {
        this.key = getPrefix() + getSuffix(workstation);
    }

    protected abstract String getPrefix();

    protected abstract String getSuffix(Workstation workstation);

    public String getKey() {
        return key;
    }
}
