/*
 * Describes a table's columns as an ordered list of field descriptors plus a map from field name
 * to position in that list, which records use to turn names into value indexes.
 */
package si.quasara.common.dbfreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFTableDescriptor {
    
    private List<DBFFieldDescriptor> fields    = new ArrayList<>();
    /**
     * The constructor replaces both initial collections with the caller's, so the caller must keep
     * map values matching list positions.
     */
    private Map<String, Integer>  fieldsMap = new HashMap<>(); 

    public DBFTableDescriptor(List<DBFFieldDescriptor> fields, Map<String, Integer> fieldsMap) {
        this.fields    = fields;
        this.fieldsMap = fieldsMap;
    }

    public int getNumberOfFields() {
        return fields.size();
    }
    
    public DBFFieldDescriptor getField(int index) {
        return this.fields.get(index);
    }
    
    /**
     * Matching is exact HashMap key equality; for example, with {NAME=0, CITY=1}, CITY returns 1
     * but city throws.
     */
    public int getIndexOfFieldByName(String name) throws IllegalArgumentException {
        if (name == null)
            throw new IllegalArgumentException("Can not select index of null field name");
        Integer result = this.fieldsMap.get(name);
        if (result == null)
            throw new IllegalArgumentException("Key "+name+" does not exist in fieldsMap");
        return result;
    }
    
}
