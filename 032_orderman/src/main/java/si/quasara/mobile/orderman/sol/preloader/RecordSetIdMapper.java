/*
 * Hands out stable integer ids for record set keys through one shared instance. The first call
 * with a key assigns the next number in sequence, and later calls with that key return the same
 * number.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.HashMap;
import java.util.Map;

public class RecordSetIdMapper {

    private static final RecordSetIdMapper INSTANCE = new RecordSetIdMapper();

    private int idSeq;

    private Map<String, Integer> recordSetKeyToIdMap = new HashMap<>();

    /**
     * Ids start at 0 and grow by one for each new key. For example, asking for "Users" and then
     * "ServiceArea.5" gives 0 and then 1, and asking for "Users" again gives 0.
     */
    public int getId(String key) {
        Integer id = recordSetKeyToIdMap.get(key);
        if (id == null) {
            id = idSeq++;
            recordSetKeyToIdMap.put(key, id);
        }
        return id;
    }

    public static RecordSetIdMapper getInstance() {
        return INSTANCE;
    }

}
