/*
 * Collects entity ids into a HashSet, so entities sharing an id give one entry and an empty
 * collection gives an empty set.
 */
package si.quasara.common.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import si.quasara.common.data.Entity;

/**
 * Helpers for collections of entities.
 */
public class EntityUtils {

    public static Set<Long> extractIds(Collection<? extends Entity> entities) {
        Set<Long> ids = new HashSet<Long>();
        for (Entity entity : entities) {
            ids.add(entity.getId());
        }
        return ids;
    }
}
