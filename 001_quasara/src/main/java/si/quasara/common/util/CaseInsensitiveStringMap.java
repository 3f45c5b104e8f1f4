package si.quasara.common.util;

import java.util.HashMap;

/**
 * A map with string keys that ignores the case of the keys, so "Kg" finds what was put under "KG".
 */
public class CaseInsensitiveStringMap<V> extends HashMap<String, V> {

    @Override
    public V put(String key, V value) {
        return super.put(normalize(key), value);
    }

    @Override
    public V get(Object key) {
        return super.get(normalize(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(normalize(key));
    }

    private static String normalize(Object key) {
        return key == null ? null : key.toString().toLowerCase();
    }
}
