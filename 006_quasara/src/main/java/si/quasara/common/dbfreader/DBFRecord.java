/*
 * One row of a dBASE table: its deletion flag and its field values in field order, with name
 * lookups resolved through the shared table descriptor.
 */
package si.quasara.common.dbfreader;

public class DBFRecord {

    private DBFTableDescriptor tableDescriptor;
    private boolean isDeleted;
    /**
     * Indexed in the descriptor's field order; an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    private Object[] attributes;
    
    public DBFRecord(DBFTableDescriptor tableDescriptor, boolean isDeleted, Object[] attributes) {
        this.isDeleted       = isDeleted;
        this.tableDescriptor = tableDescriptor;
        this.attributes      = attributes;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public Object getAttribute(int fieldIndex) {
        return this.attributes[fieldIndex];
    }

    /**
     * The descriptor throws IllegalArgumentException for a null or unknown name, and the catch
     * rethrows it unchanged.
     */
    public Object getAttribute(String fieldName) throws IllegalArgumentException {
        try {
        return this.attributes[this.tableDescriptor.getIndexOfFieldByName(fieldName)];
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

}
