/*
 * Names an Integer-valued setting by its string key. Two keys are equal only when both are
 * IntegerComponentKey with equal strings, so another key class with the same string differs.
 */
package si.quasara.blagajna.common.util;

/**
 * The key of a setting whose value is a Integer.
 */
public class IntegerComponentKey implements ComponentKey {

    private final String key;

    public IntegerComponentKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Class getValueClazz() {
        return Integer.class;
    }

    @Override
    public boolean equals(Object o) {
        // A null key string makes equals and hashCode throw NullPointerException.
        return o instanceof IntegerComponentKey && key.equals(((IntegerComponentKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
