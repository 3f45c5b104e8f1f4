/*
 * Names a setting whose value is a constant of enumClass. Two keys are equal only when the key
 * string and the enum class both match.
 */
package si.quasara.blagajna.common.util;

/**
 * The key of a setting whose value is a constant of the given enum.
 */
public class EnumComponentKey implements ComponentKey {

    private final String key;
    private final Class<? extends Enum> enumClass;

    public EnumComponentKey(String key, Class<? extends Enum> enumClass) {
        this.key = key;
        this.enumClass = enumClass;
    }

    public String getKey() {
        return key;
    }

    public Class getValueClazz() {
        return enumClass;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnumComponentKey && key.equals(((EnumComponentKey) o).key)
                && enumClass.equals(((EnumComponentKey) o).enumClass);
    }

    @Override
    public int hashCode() {
        // Only the string is hashed. This still agrees with equals, since equal keys always share
        // their string. Keys that differ only in enum class land in the same bucket.
        return key.hashCode();
    }
}
