/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common.dbflib), which no registry serves: a
 * small reader and in-place record updater for dBase III files, with the calls the program makes.
 */
package nl.knaw.dans.common.dbflib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of a table: its values by field name, and whether it is marked deleted.
 */
public class Record {

    private final Map<String, Value> values;
    private final Map<String, byte[]> rawValues;
    private final boolean markedDeleted;

    public Record(Map<String, Value> values) {
        this.values = new HashMap<String, Value>(values);
        this.rawValues = Collections.emptyMap();
        this.markedDeleted = false;
    }

    Record(Map<String, byte[]> rawValues, boolean markedDeleted) {
        this.values = Collections.emptyMap();
        this.rawValues = rawValues;
        this.markedDeleted = markedDeleted;
    }

    public boolean isMarkedDeleted() {
        return markedDeleted;
    }

    /**
     * The field's number, or null when the field is blank or the table has no such field.
     */
    public Number getNumberValue(String fieldName) {
        if (values.containsKey(fieldName)) {
            return (Number) values.get(fieldName).getTypedValue();
        }
        return NumberValue.parse(rawValues.get(fieldName));
    }

    public byte[] getRawValue(Field field) {
        return rawValues.get(field.getName());
    }

    Value getValue(String fieldName) {
        return values.get(fieldName);
    }
}
