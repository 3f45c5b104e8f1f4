/*
 * Holds the values of a dBASE table file header: the format version byte, the date split into
 * year, month and day, the record count, and the byte lengths of the header and of each record.
 * All values are fixed by the constructor and only read back through getters, and toString renders
 * them on one line.
 */
package si.quasara.common.dbfreader;

public class DBFFileHeader {
    
    /**
     * Known values of the version byte; nothing in this class checks the stored version against
     * them.
     */
    public static final int VERSION_DBASE3 = 0x03;
    public static final int VERSION_DBASE3_WITH_DBT_FILE = 0x83;
    
    private int version;
    /**
     * Date parts are stored exactly as passed, with no range check or century adjustment here.
     */
    private int year, month, day;
    private int numRecords;
    /**
     * In the dBASE layout records follow the header, so record n starts at headerLength + n *
     * recordLength; for example, header 97 and record length 20 put record 2 at byte 137.
     */
    private int headerLength;
    private int recordLength;
    
    public DBFFileHeader(int version, int year, int month, int day, int numRecords, int headerLength, int recordLength) {
        this.version   = version;
        this.year      = year;
        this.month     = month;
        this.day       = day;
        this.numRecords  = numRecords;
        this.headerLength = headerLength;
        this.recordLength = recordLength;
    }
    
    public int getVersion() {
        return this.version;
    }

    public int getYear() {
        return this.year;
    }

    public int getMonth() {
        return this.month;
    }

    public int getDay() {
        return this.day;
    }

    public int getNumRecords() {
        return this.numRecords;
    }

    public int getHeaderLength() {
        return this.headerLength;
    }

    public int getRecordLength() {
        return this.recordLength;
    }

    @Override
    public String toString() {
        // Date parts are not padded, so month 1 prints as 1, not 01.
        return new StringBuilder()
            .append("DBFFileHeader: (version: ").append(getVersion()).append(", ")
                                                .append("year/month/day: ").append(getYear())
                                                .append("/")
                                                .append(getMonth())
                                                .append("/")
                                                .append(getDay())
                                                .append(", ")
                                                .append("numRecords: ").append(getNumRecords())
                                                .append(", ")
                                                .append("headerLength: ").append(getHeaderLength())
                                                .append(", ")
                                                .append("recordLength: ").append(getRecordLength())
            .toString();
        
    }
    
}
