package si.quasara.common.util;

import java.util.HashMap;
import java.util.Map;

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

    @Override
    public V remove(Object key) {
        return super.remove(normalize(key));
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> m) {
        for (Map.Entry<? extends String, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    private static String normalize(Object key) {
        return key == null ? null : key.toString().toLowerCase();
    }
}
