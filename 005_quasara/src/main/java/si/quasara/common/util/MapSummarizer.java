/*
 * Groups a collection by the value that ReflectionUtils reads through a getter path and returns
 * one E per distinct value. Subclasses supply newInstance to create each group from its first
 * member. The result order follows the HashMap and is unspecified.
 */
package si.quasara.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MapSummarizer<E extends GroupedData, D> {

    public List<E> summarize(Collection<D> data, String groupByproperyPath) {
        Map<Object,E> map = new HashMap<Object, E>();
        for (D object : data) {
            Object key = ReflectionUtils.getValueFromGetter(object, groupByproperyPath);
            // The first item only seeds its group; it is then added like every other item.
            if(!map.containsKey(key)) {
                map.put(key,newInstance(object));
            }
            map.get(key).add(object);
        }
        return new ArrayList<E>(map.values());
    }

    protected abstract E  newInstance(D item);
}
