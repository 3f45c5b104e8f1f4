/*
 * Names a Boolean-valued setting by its string key. Two keys are equal only when both are
 * BooleanComponentKey with equal strings, so another key class with the same string differs.
 */
package si.quasara.blagajna.common.util;

/**
 * The key of a setting whose value is a Boolean.
 */
public class BooleanComponentKey implements ComponentKey {

    private final String key;

    public BooleanComponentKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Class getValueClazz() {
        return Boolean.class;
    }

    @Override
    public boolean equals(Object o) {
        // A null key string makes equals and hashCode throw NullPointerException.
        return o instanceof BooleanComponentKey && key.equals(((BooleanComponentKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
